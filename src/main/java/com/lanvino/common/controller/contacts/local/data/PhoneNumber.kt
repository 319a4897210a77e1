/*
 * Models one dialable entry of a contact: a phone number, a SIP address or a custom IM handle,
 * together with its Android type code and custom label. It builds localized labels from mainType
 * and subType, and can strip the domain or parameters from the number for display. It can be
 * passed through a Parcel; the reading constructor must consume fields in exactly the order
 * writeToParcel writes them.
 */
package com.lanvino.common.controller.contacts.local.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.provider.ContactsContract.CommonDataKinds
import android.text.TextUtils
import com.lanvino.common.R

class PhoneNumber : Parcelable {
	var subtypeLabel: String? = null
		private set
	var number: String
	/**
	 * The meaning of this code depends on mainType: a platform type code, or one of the negative
	 * companion codes. The default -1 counts as custom for IM_CUSTOM.
	 */
	var subType: Int = -1
	var mainType: MainType = MainType.PHONE_NUMBER
	var sipNumberStoredInAndroid = false

	@JvmOverloads
	constructor(mainType: MainType, subType: Int, number: String, subTypeLabel: String? = null) {
		this.mainType = mainType
		this.subType = subType
		this.number = number
		subtypeLabel = subTypeLabel
	}

	constructor(other: PhoneNumber) : this(other.mainType, other.subType, other.number, other.subtypeLabel)

	/**
	 * The fields are read as ordinal, subType, number, label, matching writeToParcel. A null
	 * number in the parcel throws here.
	 */
	protected constructor(`in`: Parcel) : this(MainType.values()[`in`.readInt()], `in`.readInt(), `in`.readString()!!, `in`.readString())

	fun setSubTypeLabel(subTypeLabel: String?) {
		this.subtypeLabel = subTypeLabel
	}

	fun getNumber(showDomain: Boolean): String {
		return getNumber(number, showDomain)
	}

	fun getCombinedNumberLabel(context: Context): String {
		// A null or empty subtype string becomes "" so it can be compared and concatenated below.
		val subTypeString = getSubTypeString(context).let { if (it.isNullOrEmpty()) "" else it }
		var strBaseType = ""

		if (mainType == MainType.PHONE_NUMBER) {
			// no base type label for plain phone numbers
		} else if (mainType == MainType.IM_CUSTOM) {
			strBaseType = context.getResources().getString(com.lanvino.common.R.string.tPhoneTypeCustom)
		} else {
			if (mainType == MainType.SIP_ADDRESS) {
				strBaseType = context.getResources().getString(com.lanvino.common.R.string.tPhoneTypeSoftphone)
			}
		}

		// This avoids a doubled label. For example, IM_CUSTOM with subType -1 gives the custom
		// label both as base and subtype, so that label is returned once.
		if (strBaseType == subTypeString) {
			return strBaseType
		}
		// For PHONE_NUMBER the base type is empty, so only the subtype label is returned. For
		// IM_CUSTOM with subType -555 the result is the custom label, a slash, and the Jabber
		// label.
		return if (strBaseType.isNotEmpty()) "$strBaseType/$subTypeString" else subTypeString
	}

	fun getSubTypeString(context: Context): String {
		val resources = context.getResources()

		if (mainType == MainType.PHONE_NUMBER) {
			return when {
				// The softphone code is tested before any platform type. Subtype 0, the platform
				// custom type, falls back to the platform label using subtypeLabel.
				subType == SOFTPHONE_CODE         -> resources.getString(R.string.tPhoneTypeSoftphone)
				subType == CommonDataKinds.Phone.TYPE_MAIN     -> resources.getString(R.string.tPhoneTypeMain)
				subType == 0                      -> CommonDataKinds.Phone.getTypeLabel(resources, subType, subtypeLabel).toString()
				subType == CommonDataKinds.Phone.TYPE_HOME     -> resources.getString(R.string.tPhoneTypeHome)
				subType == CommonDataKinds.Phone.TYPE_MOBILE   -> resources.getString(R.string.tPhoneTypeMobile)
				subType == CommonDataKinds.Phone.TYPE_WORK     -> resources.getString(R.string.tPhoneTypeWork)
				subType == CommonDataKinds.Phone.TYPE_FAX_WORK -> resources.getString(R.string.tWorkFax)
				subType == CommonDataKinds.Phone.TYPE_FAX_HOME -> resources.getString(R.string.tHomeFax)
				subType == CommonDataKinds.Phone.TYPE_PAGER    -> resources.getString(R.string.tPager)
				else                              -> resources.getString(R.string.tPhoneTypeOther)
			}
		} else if (mainType == MainType.IM_CUSTOM) {
			return when {
				subType == SOFTPHONE_CODE    -> resources.getString(R.string.tPhoneTypeSoftphone)
				subType == SIP_ADDRESS_TYPE_JABBER -> resources.getString(R.string.tPhoneTypeJabber)
				// Both the default -1 and 0 are treated as the custom IM type.
				subType == -1 || subType == 0 -> resources.getString(R.string.tPhoneTypeCustom)
				else                         -> resources.getString(R.string.tPhoneTypeOther)
			}
		} else if (mainType == MainType.SIP_ADDRESS) {
			// Only home, work and other get the platform label (with subtypeLabel for custom). Any
			// other code shows the generic SIP address label.
			return if (subType == CommonDataKinds.SipAddress.TYPE_HOME || subType == CommonDataKinds.SipAddress.TYPE_WORK || subType == CommonDataKinds.SipAddress.TYPE_OTHER) {
				CommonDataKinds.SipAddress.getTypeLabel(resources, subType, subtypeLabel).toString()
			} else {
				resources.getString(R.string.tSipAddressLabel)
			}
		}
		// This is reached only for a MainType that none of the branches above handle.
		return ""
	}

	/**
	 * These cases match the subtypes that getSubTypeString treats as custom, except that every SIP
	 * address counts as custom regardless of subType.
	 */
	val isCustom: Boolean
		get() {
			val isPhoneNumberCustomType = mainType == MainType.PHONE_NUMBER && subType == 0
			val isImCustomType = mainType == MainType.IM_CUSTOM && (subType == -1 || subType == 0)
			val isSipCustomType = mainType == MainType.SIP_ADDRESS

			return isPhoneNumberCustomType || isImCustomType || isSipCustomType
		}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// The ordinal is stored, so reordering the enum entries changes how existing parcels are
		// read back.
		dest.writeInt(mainType.ordinal)
		dest.writeInt(subType)
		dest.writeString(number)
		dest.writeString(subtypeLabel)
	}

	override fun describeContents(): Int {
		return 0
	}

	enum class MainType(private val mType: String) {
		/**
		 * toString returns the ContactsContract data MIME type string for each kind.
		 */
		PHONE_NUMBER("vnd.android.cursor.item/phone_v2"), SIP_ADDRESS("vnd.android.cursor.item/sip_address"), IM_CUSTOM("vnd.android.cursor.item/im");

		override fun toString(): String {
			return mType
		}
	}

	companion object {
		private const val TAG = "PhoneNumber"
		const val SOFTPHONE_CODE = -999
		const val SIP_ADDRESS_CODE = -888
		const val SIP_ADDRESS_TYPE_JABBER = -555
		@JvmField
		val CREATOR: Parcelable.Creator<PhoneNumber> = object : Parcelable.Creator<PhoneNumber> {
			override fun createFromParcel(source: Parcel): PhoneNumber {
				return PhoneNumber(source)
			}

			override fun newArray(size: Int): Array<PhoneNumber?> {
				return arrayOfNulls(size)
			}
		}

		/**
		 * Without the domain, the number is cut at the first '@'; with the domain, it is cut at
		 * the first ';'. For example, "100@host;x=y" gives "100" or "100@host". A separator at
		 * index 0 is kept, and an empty number is returned unchanged.
		 */
		fun getNumber(number: String, showDomain: Boolean): String {
			var number = number
			if (!TextUtils.isEmpty(number)) {
				if (!showDomain) {
					val atIndex = number.indexOf("@")
					if (atIndex > 0) number = number.substring(0, atIndex)
				} else {
					val colonIndex = number.indexOf(";")
					if (colonIndex > 0) number = number.substring(0, colonIndex)
				}
			}
			return number
		}
	}
}
