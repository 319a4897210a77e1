/*
 * Converts an LdapContactDataObject into a local Contact of type LDAP and keeps the source object
 * on the contact. The names, nickname and department are copied across. Each non-empty phone field
 * becomes a PhoneNumber in phones, softphone and jabber go into softphones, and the email goes
 * into emails. Empty fields are skipped, so each list holds only values that are present, in the
 * fixed order of the checks below.
 */
package com.lanvino.common.controller.contacts.ldap

import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.Contact.Type
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

object LdapContactDataConversion {
    /**
     * This public entry point fixes the contact type to LDAP.
     */
    fun getDirectoryContact(ldapContactDataObject: LdapContactDataObject): Contact {
        return getContact(Type.LDAP, ldapContactDataObject)
    }

    private fun getContact(type: Type, ldapContactDataObject: LdapContactDataObject): Contact {
        // The LDAP id, converted to a string, becomes the contact's identifier.
        val contact = Contact(type, ldapContactDataObject.id.toString())
        contact.fromLdap = ldapContactDataObject
        contact.nickname = ldapContactDataObject.nickName
        // fall back to the nickname when there is no first or last name
        val displayName = (ldapContactDataObject.firstName + " " + ldapContactDataObject.lastName).trim { it <= ' ' }
        contact.displayName = if (TextUtils.isEmpty(displayName)) ldapContactDataObject.nickName else displayName
        // First and last names are assigned only when non-empty, so otherwise the Contact keeps
        // whatever values it was constructed with.
        if (!TextUtils.isEmpty(ldapContactDataObject.firstName)) {
            contact.firstName = ldapContactDataObject.firstName
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.lastName)) {
            contact.lastName = ldapContactDataObject.lastName
        }

        // 2 Mobile
        if (!TextUtils.isEmpty(ldapContactDataObject.mobile)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ldapContactDataObject.mobile!!))
        }

        // 1 Home
        if (!TextUtils.isEmpty(ldapContactDataObject.homePhoneNumber)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, ldapContactDataObject.homePhoneNumber!!))
        }

        // 3 Work
        if (!TextUtils.isEmpty(ldapContactDataObject.businessPhoneNumber)) {
            // Business and office numbers both use type 3, so a contact can hold two work numbers,
            // the business one first.
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ldapContactDataObject.businessPhoneNumber!!))
        }

        // 5 Fax
        if (!TextUtils.isEmpty(ldapContactDataObject.fax)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, ldapContactDataObject.fax!!))
        }

        // 6 Pager
        if (!TextUtils.isEmpty(ldapContactDataObject.pager)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, ldapContactDataObject.pager!!))
        }

        // 3 Work office
        if (!TextUtils.isEmpty(ldapContactDataObject.officePhoneNumber)) {
            contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ldapContactDataObject.officePhoneNumber!!))
        }

        // softphone
        if (!TextUtils.isEmpty(ldapContactDataObject.softphone)) {
            // The softphone number uses the PHONE_NUMBER main type but goes into softphones rather
            // than phones.
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, ldapContactDataObject.softphone!!))
        }

        // jabber
        if (!TextUtils.isEmpty(ldapContactDataObject.jabber)) {
            // Jabber is stored with the IM_CUSTOM main type, unlike the softphone entry, even
            // though both share the softphones list.
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.IM_CUSTOM, PhoneNumber.SIP_ADDRESS_TYPE_JABBER, ldapContactDataObject.jabber))
        }

        // email address
        if (!TextUtils.isEmpty(ldapContactDataObject.emailAddress)) {
            contact.emails.add(ContactEmailAddressData(ldapContactDataObject.emailAddress))
        }

        //Department
        contact.company = ldapContactDataObject.department
        // The department was assigned without an emptiness check, so company may be empty or null.
        return contact
    }
}
