/*
 * Holds one contact's name, number, email, photo and address data in mutable fields, tagged with a
 * Type that marks which kind of contact it is. The copy constructor, the derived getters and
 * equals all work over this same set of fields. equals compares content rather than identity: it
 * treats null and empty strings as equal and compares photos by bitmap contents. allPhoneNumbers
 * merges phones, softphones and the SIP address into one list, and extensionWithDomain builds an
 * address only when both of its parts are present.
 */
package com.lanvino.common.controller.contacts.local

import android.graphics.Bitmap
import android.text.TextUtils
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.ui.Avatar

/**
 * Local and Genband contact
 * */
class Contact(
    /**
     * Contact type
     */
    var type: Type,

    contactId: String
) {
    /**
     * Local contact ID
     * */
    val id: String = contactId

    /**
     * Android Raw Contact ID
     */
    var rawId: Int = 0

    /**
     * Buddy key
     */
    var buddyKey: String? = null

    /**
     * Friend key
     */
    var friendKey: String? = null

    /**
     * Neither source object is carried over by the copy constructor, and equals ignores both.
     */
    var fromLdap: LdapContactDataObject? = null
    var fromGenband: FriendDataObject? = null

    // Name data
    var displayName: String? = null
    var prefixName: String? = null
    var suffixName: String? = null
    var firstName: String? = null
    var middleName: String? = null
    var lastName: String? = null
    var company: String? = null

    // Phone/email
    var sipAddress: String? = null
    /**
     * The list reference is fixed but its contents can change; element order matters, because
     * equals compares these lists index by index.
     */
    val phones = ArrayList<PhoneNumber>()
    val emails = ArrayList<ContactEmailAddressData>()
    var photoUri: String? = null
    /**
     * Defaults to an empty string rather than null, and plays no part in equals.
     */
    var ringToneUri: String = ""
    @Deprecated("")
    var presence: BuddyPresence? = null
    var extension: String? = null
    var domain: String? = null
    val softphones = ArrayList<PhoneNumber>()
    var nickname: String? = null
    var bitmapPhoto: Bitmap? = null
    var friendGroup: String? = null
    /**
     * Not carried over by the copy constructor and not compared in equals.
     */
    var contactPhotoToSave: ContactManager.ContactPhotoToSave? = null

    /*
     * Creates a copy of the given contact
     * */
    constructor(contact: Contact) : this(contact.type, contact.id) {
        rawId = contact.rawId
        buddyKey = contact.buddyKey
        friendKey = contact.friendKey
        displayName = contact.displayName
        prefixName = contact.prefixName
        suffixName = contact.suffixName
        firstName = contact.firstName
        middleName = contact.middleName
        lastName = contact.lastName
        company = contact.company
        sipAddress = contact.sipAddress
        // addAll copies references, so the copy shares the same PhoneNumber objects as the source,
        // while each email is passed through copy().
        phones.addAll(contact.phones)
        emails.addAll(contact.emails.map { it.copy() })
        photoUri = contact.photoUri
        ringToneUri = contact.ringToneUri
        presence = contact.presence
        extension = contact.extension
        domain = contact.domain
        softphones.addAll(contact.softphones)
        nickname = contact.nickname
        // The copy holds the same Bitmap instance as the source, not a duplicate of its pixels.
        bitmapPhoto = contact.bitmapPhoto
        friendGroup = contact.friendGroup
    }

    /**
     * An empty id yields -1; any other id goes through toInt, which throws NumberFormatException
     * for a non-numeric id.
     */
    @Deprecated("")
    val intId: Int
        get() = if (id.isEmpty()) {
            -1
        } else {
            id.toInt()
        }

    /**
     * Only BUDDY and LOCAL_AND_BUDDY count as buddies; LOCAL, LDAP and the other types return
     * false.
     */
    val isBuddy: Boolean
        get() = type == Type.BUDDY || type == Type.LOCAL_AND_BUDDY

    /**
     * An in-memory bitmap takes priority over photoUri; with no bitmap, photoUri is passed on even
     * when it is null.
     */
    val avatarObj: Avatar
        get() = if (bitmapPhoto != null) {
            Avatar.of(bitmapPhoto!!)
        } else {
            Avatar.of(photoUri)
        }

    fun hasPhoto(): Boolean {
        return bitmapPhoto != null || !TextUtils.isEmpty(photoUri)
    }

    /**
     * Extension combined with the domain, or an empty string if either is missing
     */
    val extensionWithDomain: String
        get() {
            var extension = ""
            if (!TextUtils.isEmpty(this.extension) && !TextUtils.isEmpty(domain)) {
                // Both parts must be non-empty; with extension set but domain null, the getter
                // returns "" and never calls ImpsUtils.
                extension = ImpsUtils.getAddressWithDomain(this.extension!!, domain!!)
            }

            return extension
        }

    val allPhoneNumbers: List<PhoneNumber>
        get() {
            // A new list is built on each call, so adding to the result leaves the contact's own
            // lists unchanged.
            val result = mutableListOf<PhoneNumber>()
            result.addAll(phones)
            result.addAll(softphones)
            if (!TextUtils.isEmpty(sipAddress)) {
                // The SIP address is always appended last, as a synthetic PhoneNumber, after every
                // phone and softphone entry.
                result.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, PhoneNumber.SIP_ADDRESS_CODE, sipAddress!!))
            }
            return result
        }

    enum class Type {
        LOCAL,
        BUDDY,
        LOCAL_AND_BUDDY,
        VOICE_MAIL,
        LDAP,
        GENBAND_FRIEND,
        GENBAND_DIRECTORY
    }

    /**
     * id, type, rawId, both keys, displayName, nickname, domain, ringToneUri and presence are
     * never compared, so two contacts with different ids but matching names, numbers and photos
     * are equal.
     */
    override fun equals(another: Any?): Boolean {
        if (another == null) {
            return false
        }
        if (another === this) {
            return true
        }
        if (another !is Contact) {
            return false
        }
        if (!custEquals(firstName, another.firstName)) {
            return false
        }
        if (!custEquals(lastName, another.lastName)) {
            return false
        }
        if (!custEquals(middleName, another.middleName)) {
            return false
        }
        if (!custEquals(prefixName, another.prefixName)) {
            return false
        }
        if (!custEquals(suffixName, another.suffixName)) {
            return false
        }
        if (!custEquals(company, another.company)) {
            return false
        }
        if (!custEquals(extension, another.extension)) {
            return false
        }
        if (!custEquals(sipAddress, another.sipAddress)) {
            return false
        }
        // Catches the case of one side having only a bitmap and null photoUri while the other has
        // no photo; the photoUri check alone would see null and null as equal.
        if (hasPhoto() != another.hasPhoto()) {
            return false
        }
        if (!custEquals(photoUri, another.photoUri)) {
            return false
        }

        // The reference check comes first; only two distinct, non-null bitmaps reach sameAs, which
        // compares their dimensions, configuration and pixels.
        if (bitmapPhoto != another.bitmapPhoto) {
            //one of photos or both is null
            if (bitmapPhoto == null || another.bitmapPhoto == null) {
                return false
            }
            //otherwise compare the bitmap contents
            if (!bitmapPhoto!!.sameAs(another.bitmapPhoto)) {
                return false
            }
        }
        if (!phoneNumberListEquals(phones, another.phones)) {
            return false
        }
        if (!phoneNumberListEquals(softphones, another.softphones)) {
            return false
        }

        // Uses plain list equality, so it relies on ContactEmailAddressData's own equals and on
        // the same order; null and empty values are not merged here as custEquals does.
        if (emails != another.emails) {
            return false
        }

        // Plain comparison, so a null group and an empty group count as different, unlike the name
        // fields.
        return if (friendGroup != another.friendGroup) {
            false
        } else {
            true
        }
    }

    /**
     * Emails, id and type are left out; the extension is printed already joined with the domain.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("\nContact:")
        sb.append("\n DisplayName: ")
        sb.append(displayName)
        sb.append("\n PrefixName: ")
        sb.append(prefixName)
        sb.append("\n FirstName: ")
        sb.append(firstName)
        sb.append("\n MiddleName: ")
        sb.append(middleName)
        sb.append("\n LastName: ")
        sb.append(lastName)
        sb.append("\n SuffixName: ")
        sb.append(suffixName)
        sb.append("\n PhotoUri: ")
        sb.append(photoUri)
        sb.append("\n Company: ")
        sb.append(company)
        sb.append("\n ExtensionWithDomain: ")
        sb.append(extensionWithDomain)
        sb.append("\n SipAddress: ")
        sb.append(sipAddress)
        sb.append("\n Phones: ")
        for (number in phones) {
            sb.append("\n  Type: ")
            sb.append(number.subType)
            sb.append(", Number: ")
            sb.append(number.number)
        }
        sb.append("\n Softphones: ")
        for (number in softphones) {
            sb.append("\n  Type: ")
            sb.append(number.subType)
            sb.append(", Number: ")
            sb.append(number.number)
        }
        sb.append("\n Friend group: ")
        sb.append(friendGroup)
        return sb.toString()
    }

    companion object {
        private fun phoneNumberListEquals(
            first: List<PhoneNumber>,
            another: List<PhoneNumber>
        ): Boolean {
            // The comparison depends on order: [home A, work B] against [work B, home A] fails at
            // index 0 even though the sets match.
            if (first.size != another.size) {
                return false
            }
            for (index in first.indices) {
                val firstPhone = first[index]
                val anotherPhone = another[index]
                if (firstPhone.mainType != anotherPhone.mainType || firstPhone.subType != anotherPhone.subType) {
                    return false
                }
                if (!custEquals(firstPhone.number, anotherPhone.number)) {
                    return false
                }
                // The label is compared only when both numbers are custom; if only one is custom,
                // matching types and numbers are enough.
                if (firstPhone.isCustom && anotherPhone.isCustom) {
                    if (!custEquals(firstPhone.subtypeLabel, anotherPhone.subtypeLabel)) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Null and "" count as equal, while "a" and "A" differ, since TextUtils.equals is
         * case-sensitive.
         */
        private fun custEquals(first: String?, second: String?): Boolean {
            return TextUtils.isEmpty(first) && TextUtils.isEmpty(second) || TextUtils.equals(
                first, second
            )
        }
    }

}
