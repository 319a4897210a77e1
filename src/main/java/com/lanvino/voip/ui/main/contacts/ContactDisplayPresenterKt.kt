/*
 * Turns a directory contact from one of three sources (LDAP, BroadWorks or Genband friend data)
 * into the list of PhoneNumberHolder rows that the contact display uses. Every holder is filled
 * the same way: a PhoneNumber object built from the raw value, a label string, a display number
 * from PhoneNumber.getNumber and the untouched raw value. The LDAP and BroadWorks versions walk a
 * fixed list of fields. The Genband version maps the contact's own phone list. All three then drop
 * entries whose display number is empty and keep the remaining order.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.voip.R

private const val TAG = "ContactDisplayPresenter"

/**
 * Returns at most seven holders, in this fixed order: mobile, home, business, fax, pager, office
 * and softphone.
 */
internal fun getPhonesFromLdapContact(ldapPhone: LdapContactDataObject, showUriDomainsss: Boolean, context: Context): List<ContactDisplayPresenter.PhoneNumberHolder> {
    // Each entry is an anonymous function that is called at once with a subtype code, a field
    // value and a label resource id; the bodies are identical and only the arguments differ.
    return listOf(
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                // A null field becomes an empty string here and below, so the holder never stores
                // null and the filter can judge it.
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                // The display form depends on showUriDomainsss, while fullNumber keeps the raw
                // value, so two holders can show the same text yet dial different values.
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(2, ldapPhone.mobile, R.string.tPhoneTypeMobile),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(1, ldapPhone.homePhoneNumber, R.string.tHome),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(3, ldapPhone.businessPhoneNumber, R.string.tPhoneTypeWork),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(5, ldapPhone.fax, R.string.tHomeFax),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(6, ldapPhone.pager, R.string.tPager),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(3, ldapPhone.officePhoneNumber, R.string.tPhoneTypeWork),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            // The softphone entry takes PhoneNumber.SOFTPHONE_CODE as its subtype rather than a
            // literal code.
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(PhoneNumber.SOFTPHONE_CODE, ldapPhone.softphone, R.string.tPhoneTypeSoftphone),
    ).filter { it.number.isNotEmpty() }
}

/**
 * Returns at most four holders in the order userID, number, extension, mobileNumber; userID and
 * extension both use the softphone code and label.
 */
internal fun getPhonesFromBroadworksContact(
    contactBW: BWContactDataObject,
    showUriDomainsss: Boolean,
    context: Context
): List<ContactDisplayPresenter.PhoneNumberHolder> {
    return listOf(
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(PhoneNumber.SOFTPHONE_CODE, contactBW.userID, R.string.tPhoneTypeSoftphone),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            // This body sets the fields in a different order from its siblings; each assignment
            // stands alone, so the holder comes out the same.
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.fullNumber = number ?: ""
            }
        }(3,contactBW.number, R.string.tPhoneTypeWork),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(PhoneNumber.SOFTPHONE_CODE, contactBW.extension, R.string.tPhoneTypeSoftphone),
        fun (type: Int, number: String?, name: Int): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type = context.getString(name)
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomainsss)
                it.fullNumber = number ?: ""
            }
        }(2, contactBW.mobileNumber, R.string.tPhoneTypeMobile)

    ).filter { it.number.isNotEmpty() }
}

/**
 * Unlike the other two, the label comes from each phone's getSubTypeString(context) instead of a
 * fixed resource, and the output keeps the order of friendData.phones.
 */
internal fun getPhonesFromGenbandContact(
    friendData: FriendDataObject,
    showUriDomains: Boolean,
    context: Context
): List<ContactDisplayPresenter.PhoneNumberHolder>{
    // Maps phones one to one, then filters, so an input of three phones where one has an empty
    // display number yields two holders.
    return friendData.phones.map {
        (fun(type: Int, number: String?, title: String): ContactDisplayPresenter.PhoneNumberHolder {
            return ContactDisplayPresenter.PhoneNumberHolder().also {
                it.phoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,type, number ?: "")
                it.type =title
                it.number = PhoneNumber.getNumber(number ?: "", showUriDomains)
                it.fullNumber = number ?: ""
            }
        })(it.subType, it.number, it.getSubTypeString(context))

    }.filter { it.number.isNotEmpty() }
}
