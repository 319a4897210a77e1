/*
 * Holds one directory contact as a set of mutable string fields and orders contacts for display.
 * The constructor sets the id, names and mobile, and every other field stays empty until a caller
 * assigns it. Equality and hashing ignore id, department, jabber and softphone. Each comparison
 * reads the contact sort setting again.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph

/**
 * The constructor parameters share names with the properties, so init copies each one across with
 * an explicit this.
 */
class LdapContactDataObject(nickName: String, id: Int, firstName: String, lastName: String, mobile: String = "")
    : Comparable<LdapContactDataObject> {

    var nickName = ""
    var id = -1
    var businessPhoneNumber = ""
    var emailAddress = ""
    var fax = ""
    var firstName = ""
    var homePhoneNumber = ""
    var lastName = ""
    var mobile = ""
    var pager = ""
    var jobTitle = ""
    var city = ""
    var officePhoneNumber = ""
    var jabber = ""
    var softphone = ""
    var department = ""

    /**
     * The department, jabber, job title, city and office phone assignments repeat their declared
     * empty values.
     */
    init {
        this.id = id
        this.nickName = nickName
        this.firstName = firstName
        this.lastName = lastName
        this.mobile = mobile
        department = ""
        jabber = ""
        jobTitle = ""
        city = ""
        officePhoneNumber = ""
    }

    /**
     * Folds each field's hash into a running value that starts at 1 and is multiplied by 31 each
     * step, and Int overflow wraps. Every field hashed here is also checked in equals, so equal
     * contacts hash alike.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + businessPhoneNumber.hashCode()
        result = prime * result + emailAddress.hashCode()
        result = prime * result + fax.hashCode()
        result = prime * result + firstName.hashCode()
        result = prime * result + homePhoneNumber.hashCode()
        result = prime * result + lastName.hashCode()
        result = prime * result + mobile.hashCode()
        result = prime * result + nickName.hashCode()
        result = prime * result + pager.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null)
            return false
        // Because the runtime classes must match, a subclass instance never equals a base
        // instance.
        if (javaClass != other.javaClass)
            return false
        other as LdapContactDataObject
        if (businessPhoneNumber != other.businessPhoneNumber)
            return false
        if (officePhoneNumber != other.officePhoneNumber)
            return false
        if (emailAddress != other.emailAddress)
            return false
        if (fax != other.fax)
            return false
        if (firstName != other.firstName)
            return false
        if (homePhoneNumber != other.homePhoneNumber)
            return false
        if (lastName != other.lastName)
            return false
        if (mobile != other.mobile)
            return false
        if (nickName != other.nickName)
            return false
        if (pager != other.pager)
            return false
        if (jobTitle != other.jobTitle)
            return false
        if (city != other.city)
            return false
        return true
    }

    override fun toString(): String {
        return "LdapContactDataObject [nickName=$nickName, businessPhoneNumber=$businessPhoneNumber, officePhoneNumber= "+
                "$officePhoneNumber, emailAddress=$emailAddress, fax=$fax, firstName=$firstName, "+
                "homePhoneNumber=$homePhoneNumber, lastName=$lastName, mobile=$mobile, " +
                "pager=$pager, jobTitle=$jobTitle, city=$city]"
    }

    /**
     * Compares the nickname with the buddy's display name, ignoring case. For example, "alice"
     * against "Bob" gives a negative result.
     */
    fun compareTo(buddy: Buddy): Int {
        val buddyNickname = buddy.getDisplayName()
        return nickName.compareTo(buddyNickname, true)
    }

    override fun compareTo(other: LdapContactDataObject): Int {
        // Any setting other than LastName sorts by first name and then last name, ignoring case.
        if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) {
            var result = lastName.compareTo(other.lastName, true)
            if (result != 0)
                return result
            result = firstName.compareTo(other.firstName, true)
            if (result != 0)
                return result
        } else {
            var result = firstName.compareTo(other.firstName, true)
            if (result != 0)
                return result
            result = lastName.compareTo(other.lastName, true)
            if (result != 0)
                return result
        }
        // Breaks ties on the nickname, ignoring case. For example, two "Ann Lee" contacts with
        // nicknames "ann" and "Annie" put "ann" first.
        return nickName.compareTo(other.nickName, true)
    }
}
