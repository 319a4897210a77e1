/*
 * Converts contact data among the app's Contact model, SIP and XMPP buddies, buddy requests,
 * address book entries and FriendDataObject, with FriendDataObject as the hub every conversion
 * passes through. getFriendsContact builds a Contact from a FriendDataObject through the shared
 * getContact helper. The getDataObject overloads build a FriendDataObject from each other source,
 * and getAddressBookEntry turns one back into an entry. The object holds no state, so calls can
 * come in any order.
 */
package com.lanvino.common.controller.contacts.genband

import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.Contact.Type
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.SplittedAddress
import com.lanvino.common.util.genband.FriendUtils
import com.counterpath.sdk.pb.Genbandsopi

object GenbandContactDataConversion {
    @JvmStatic
    fun getFriendsContact(friendDataObject: FriendDataObject): Contact {
        // Directory friends never get presence or extension copied here. Only non-directory
        // friends that are subscribed to presence changes get them.
        return if (friendDataObject.isDirectoryFriend) {
            getContact(Type.GENBAND_DIRECTORY, friendDataObject)
        } else {
            val contact = getContact(Type.GENBAND_FRIEND, friendDataObject)
            if (friendDataObject.isSubscribeToListenPresenceChanges) {
                contact.presence = friendDataObject.presence
                // This overwrites the extension that getContact set to the split address part. A
                // subscribed friend's extension becomes the whole softphone string.
                contact.extension = friendDataObject.softphoneNumber
            }
            contact
        }
    }

    /**
     * Fills the fields that friends and directory entries share. Only non-empty names, avatar URL
     * and group are copied, so empty source values leave the Contact's defaults in place.
     */
    private fun getContact(type: Type, friendDataObject: FriendDataObject): Contact {
        val contact = Contact(type, "")
        contact.fromGenband = friendDataObject
        contact.friendKey = friendDataObject.uniqueIdentifier
        // -999 marks a Genband softphone number
        contact.softphones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, friendDataObject.softphoneNumber))

        val softphoneNumber = friendDataObject.softphoneNumber
        // An empty softphone number skips the split, so extension and domain keep their defaults.
        if (!TextUtils.isEmpty(softphoneNumber)) {
            val address = SplittedAddress(softphoneNumber)
            contact.extension = address.Address
            contact.domain = address.Domain
        }

        contact.nickname = friendDataObject.nickName
        if (!TextUtils.isEmpty(friendDataObject.displayName)) {
            contact.displayName = friendDataObject.displayName
        }
        if (!TextUtils.isEmpty(friendDataObject.firstName)) {
            contact.firstName = friendDataObject.firstName
        }
        if (!TextUtils.isEmpty(friendDataObject.lastName)) {
            contact.lastName = friendDataObject.lastName
        }
        // Phones carrying the softphone subtype go to softphones and all others go to phones. The
        // reverse conversion below reads each list separately.
        for (phoneNumber in friendDataObject.phones) {
            if (phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE)
                contact.softphones.add(phoneNumber)
            else
                contact.phones.add(phoneNumber)
        }
        // Exactly one email entry is added, even when the source email is empty.
        // getDataObject(Contact) reads back only the first entry.
        contact.emails.add(ContactEmailAddressData(friendDataObject.email))
        if (!TextUtils.isEmpty(friendDataObject.avatarUrl)) {
            contact.photoUri = friendDataObject.avatarUrl
        }
        contact.bitmapPhoto = friendDataObject.avatarBitmap
        if (!TextUtils.isEmpty(friendDataObject.group)) {
            contact.friendGroup = friendDataObject.group
        }
        return contact
    }

    fun getDataObject(contact: Contact): FriendDataObject {
        val friendData = FriendDataObject()
        // Any contact type other than these two leaves the FriendDataObject's default type
        // unchanged.
        if (contact.type == Type.GENBAND_FRIEND) {
            friendData.type = FriendDataObject.ContactType.ePab
        } else if (contact.type == Type.GENBAND_DIRECTORY) {
            friendData.type = FriendDataObject.ContactType.eGab
        }
        if (contact.friendKey != null) {
            friendData.uniqueIdentifier = contact.friendKey!!
        }

        friendData.nickName = contact.nickname
        // First and last name are force-unwrapped, so the Contact must have both set or this
        // throws.
        friendData.firstName = contact.firstName!!
        friendData.lastName = contact.lastName!!
        friendData.email = if (contact.emails.isEmpty()) "" else contact.emails[0].email
        // phone sub types: 1 home, 2 mobile, 3 work, 5 fax, 6 pager
        for (phone in contact.phones) {
            when (phone.subType) {
                1 -> friendData.homeNumber = phone.number
                2 -> friendData.mobileNumber = phone.number
                3 -> friendData.workNumber = phone.number
                5 -> friendData.faxNumber = phone.number
                6 -> friendData.pagerNumber = phone.number
                else -> {
                }
            }
        }
        // Only softphone-subtype entries count here, and the last one wins.
        for (phone in contact.softphones) {
            if (phone.subType == PhoneNumber.SOFTPHONE_CODE) {
                friendData.softphoneNumber = phone.number
            }
        }
        friendData.presence = contact.presence
        friendData.group = contact.friendGroup

        return friendData
    }

    /**
     * A null buddy, or a buddy that is neither SIP nor XMPP, yields an empty FriendDataObject.
     */
    fun getDataObject(buddy: Buddy?, xmppBuddyNameFormatter: XmppBuddyNameFormatter): FriendDataObject {
        var friendData = FriendDataObject()
        if (buddy != null) {
            if (buddy is SipBuddy) {
                friendData = getDataObject(buddy as SipBuddy)
            } else if (buddy is XmppBuddy) {
                friendData = getDataObject(buddy as XmppBuddy, xmppBuddyNameFormatter)
            }
        }
        return friendData
    }

    /**
     * SIP buddies are marked as subscribed and already subscribed. Their IM address serves both as
     * the nickname and as a softphone-subtype phone, placed ahead of the contact's own phones.
     */
    fun getDataObject(sipBuddy: SipBuddy): FriendDataObject {
        val friendData = FriendDataObject()
        friendData.type = FriendDataObject.ContactType.eSip

        friendData.uniqueIdentifier = sipBuddy.buddyKey

        friendData.isSubscribeToListenPresenceChanges = true
        // Null names become empty strings so the non-null name fields can take them.
        friendData.firstName = if (sipBuddy.contact.firstName != null) sipBuddy.contact.firstName!! else ""
        friendData.lastName = if (sipBuddy.contact.lastName != null) sipBuddy.contact.lastName!! else ""
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, sipBuddy.imAddress))
        friendData.phones.addAll(sipBuddy.contact.phones)
        friendData.presence = sipBuddy.presence
        friendData.isAlreadySubscribed = true
        friendData.nickName = sipBuddy.imAddress
        friendData.setAvatarUrl(sipBuddy.contact.photoUri)

        return friendData
    }

    fun getDataObject(xmppBuddy: XmppBuddy, xmppBuddyNameFormatter: XmppBuddyNameFormatter): FriendDataObject {
        val friendData = FriendDataObject()
        friendData.type = FriendDataObject.ContactType.eXmpp

        friendData.uniqueIdentifier = xmppBuddy.buddyKey

        friendData.isSubscribeToListenPresenceChanges = true

        friendData.firstName = if (xmppBuddy.vCard.givenName != null) xmppBuddy.vCard.givenName!! else ""
        friendData.lastName = if (xmppBuddy.vCard.familyName != null) xmppBuddy.vCard.familyName!! else ""
        // The formatter's display name is used as the first name only when both vCard names are
        // empty. For example, given "" and family "" gives firstName set to the formatted name and
        // lastName "".
        if (friendData.firstName.length == 0 && friendData.lastName.length == 0) {
            friendData.firstName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
        }
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, xmppBuddy.imAddress))
        friendData.presence = xmppBuddy.presence
        friendData.isAlreadySubscribed = true
        friendData.nickName = xmppBuddy.imAddress
        // With a null avatar icon, avatarBitmap keeps its default.
        val avatarIcon = xmppBuddy.avatarIcon
        if (avatarIcon != null)
            friendData.avatarBitmap = avatarIcon

        return friendData
    }


    /**
     * Every entry yields six phone objects, one per number field, whether or not that field is
     * empty. isAlreadySubscribed is false because these come from the address book rather than a
     * live buddy.
     */
    fun getDataObject(entry: Genbandsopi.AddressBookEntry, type: FriendDataObject.ContactType): FriendDataObject {
        val friendData = FriendDataObject()
        friendData.type = type
        friendData.nickName = entry.nickName
        friendData.isSubscribeToListenPresenceChanges = entry.buddy
        friendData.firstName = entry.firstName
        friendData.lastName = entry.lastName
        friendData.setEmail(entry.email)
        friendData.setAvatarUrl(entry.photoURL)
        friendData.isAlreadySubscribed = false
        friendData.group = entry.group
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, entry.primaryContact))
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, entry.home))
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, entry.fax))
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, entry.pager))
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, entry.mobile))
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, entry.business))
        // The key is computed last, after names, nickname and phones are filled in, so
        // FriendUtils.getFriendKey sees the finished object.
        friendData.uniqueIdentifier = FriendUtils.getFriendKey(friendData)
        return friendData
    }

    /**
     * A buddy request becomes a ePab friend keyed by its URI. The URI is also stored as the
     * softphone number.
     */
    fun getDataObject(request: BuddyRequest): FriendDataObject {
        val friendData = FriendDataObject()
        friendData.uniqueIdentifier = request.uri
        friendData.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, request.uri))
        // An empty display name falls back to the URI. For example, uri "100@host" with
        // displayName "" gives nickName "100@host".
        friendData.nickName = if (TextUtils.isEmpty(request.displayName)) request.uri else request.displayName
        friendData.type = FriendDataObject.ContactType.ePab
        friendData.isSubscribeToListenPresenceChanges = true
        return friendData
    }

    /**
     * Copies the single-number fields, not the phones list. The softphone number becomes the
     * entry's primary contact and workNumber maps to business.
     */
    fun getAddressBookEntry(dataObject: FriendDataObject): Genbandsopi.AddressBookEntry {
        val entry = Genbandsopi.AddressBookEntry()
        entry.firstName = dataObject.firstName
        entry.lastName = dataObject.lastName
        entry.nickName = dataObject.nickName
        entry.buddy = dataObject.isSubscribeToListenPresenceChanges
        entry.primaryContact = dataObject.softphoneNumber
        entry.email = dataObject.email
        entry.home = dataObject.homeNumber
        entry.business = dataObject.workNumber
        entry.mobile = dataObject.mobileNumber
        entry.pager = dataObject.pagerNumber
        entry.fax = dataObject.faxNumber
        entry.photoURL = dataObject.avatarUrl
        entry.group = dataObject.group
        return entry
    }
}
