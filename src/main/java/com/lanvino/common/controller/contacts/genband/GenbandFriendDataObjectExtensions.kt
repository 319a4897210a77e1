package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/**
 * Each of these checks compares a single type value, so a friend answers true to at most one of
 * them.
 */
val FriendDataObject.isBasicFriend: Boolean
    get() = type == FriendDataObject.ContactType.ePab

val FriendDataObject.isDirectoryFriend: Boolean
    get() = type == FriendDataObject.ContactType.eGab

val FriendDataObject.isXmppFriend: Boolean
    get() = type == FriendDataObject.ContactType.eXmpp

val FriendDataObject.isSipFriend: Boolean
    get() = type == FriendDataObject.ContactType.eSip

// Phone sub type -999 marks the softphone number
var FriendDataObject.softphoneNumber: String
    get() {
        // Only the first entry with this sub type is read; a missing entry gives "" rather than
        // null.
        val number = phones.find { it.subType == PhoneNumber.SOFTPHONE_CODE }
        return number?.number ?: ""
    }
    set(value) {
        var number = phones.find { it.subType == PhoneNumber.SOFTPHONE_CODE }
        // An entry with this sub type is overwritten in place even when its number is empty; a
        // new entry is appended only when none exists.
        if (number == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, value))
        } else {
            phones.first { it.subType == PhoneNumber.SOFTPHONE_CODE }.number = value
        }
    }

// Phone sub type 1 marks the home number
var FriendDataObject.homeNumber: String
    get() {
        val number = phones.find { it.subType == 1 }
        return number?.number ?: ""
    }
    set(value) {
        var number = phones.find { it.subType == 1 }
        // The sub type setters below all follow the softphone rule: only a missing entry
        // appends a new entry; an existing one is overwritten.
        if (number == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, value))
        } else {
            phones.first { it.subType == 1 }.number = value
        }
    }

// Phone sub type 5 marks the fax number
var FriendDataObject.faxNumber: String
    get() {
        val number = phones.find { it.subType == 5 }
        return number?.number ?: ""
    }
    set(value) {
        var number = phones.find { it.subType == 5 }
        if (number == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, value))
        } else {
            phones.first { it.subType == 5 }.number = value
        }
    }

// Phone sub type 6 marks the pager number
var FriendDataObject.pagerNumber: String
    get() {
        val number = phones.find { it.subType == 6 }
        return number?.number ?: ""
    }
    set(value) {
        var number = phones.find { it.subType == 6 }
        if (number == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, value))
        } else {
            phones.first { it.subType == 6 }.number = value
        }
    }

// Phone sub type 2 marks the mobile number
var FriendDataObject.mobileNumber: String
    get() {
        val number = phones.find { it.subType == 2 }
        return number?.number ?: ""
    }
    set(value) {
        var number = phones.find { it.subType == 2 }
        if (number == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, value))
        } else {
            phones.first { it.subType == 2 }.number = value
        }
    }

// Phone sub type 3 marks the work number
var FriendDataObject.workNumber: String
    get() {
        val number = phones.find { it.subType == 3 }
        return number?.number ?: ""
    }
    set(value) {
        var number = phones.find { it.subType == 3 }
        if (number == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, value))
        } else {
            phones.first { it.subType == 3 }.number = value
        }
    }

/**
 * Prefix match, not equality: "555" finds "5551234". The first phone in list order wins, and an
 * empty query matches any entry.
 */
fun FriendDataObject.getPhoneNumber(queryNumber: String): PhoneNumber? {
    return phones.find { it.number.startsWith(queryNumber) }
}
