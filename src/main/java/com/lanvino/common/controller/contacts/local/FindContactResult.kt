/*
 * Wraps a contact lookup result as one of five variants: a device contact, an XMPP buddy, an LDAP
 * entry, a Genband friend, or a voicemail number. Callers branch on the variant, or ask any
 * variant for a display name and an avatar. Every variant also carries a legacy Contact for older
 * UI paths. Because the class is sealed with a private constructor, a `when` over the subclasses
 * can be exhaustive.
 */
package com.lanvino.common.controller.contacts.local

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.ldap.LdapContactDataObject
import com.lanvino.common.ui.Avatar

/**
 * The private constructor limits subclasses to the ones nested here, and each must supply the
 * legacy Contact. LocalContact passes its own contact as that value.
 */
sealed class FindContactResult private constructor(
    /**
     * @return internal representation for constructing legacy UI.
     */
    @Deprecated("Use specializations below.")
    val legacyContactResult: Contact
) {
    /**
     * Both lookups are passed in, but each variant uses at most one: VoiceMail uses only
     * getString, Xmpp uses only the formatter, and the rest use neither.
     */
    abstract fun getDisplayName(getString: (Int) -> String, xmppBuddyNameFormatter: XmppBuddyNameFormatter): String

    abstract val avatar: Avatar?

    /**
     * If found contact on device.
     */
    class LocalContact(val contact: Contact) : FindContactResult(contact) {
        // A contact with no display name yields an empty string rather than null.
        override fun getDisplayName(getString: (Int) -> String, xmppBuddyNameFormatter: XmppBuddyNameFormatter) = contact.displayName ?: ""

        override val avatar get() = contact.avatarObj
    }

    /**
     * If found user for xmpp enabled contact - favorite, friend.
     */
    class Xmpp(val buddy: XmppBuddy, legacyContactResult: Contact) : FindContactResult(legacyContactResult) {
        /**
         * The formatter returns a CharSequence, which is turned into a plain String here.
         */
        override fun getDisplayName(getString: (Int) -> String, xmppBuddyNameFormatter: XmppBuddyNameFormatter) = xmppBuddyNameFormatter.formatNameForDisplay(buddy).toString()

        override val avatar get() = Avatar.of(buddy)
    }

    /**
     * If found contact in LDAP directory.
     */
    class Ldap(val ldapContact: LdapContactDataObject, legacyContactResult: Contact) : FindContactResult(legacyContactResult) {
        override fun getDisplayName(getString: (Int) -> String, xmppBuddyNameFormatter: XmppBuddyNameFormatter) = ldapContact.nickName

        override val avatar: Avatar get() = Avatar.None
    }

    /**
     * If found Genband friend.
     */
    class Genband(val friendDataObject: FriendDataObject, legacyContactResult: Contact) : FindContactResult(legacyContactResult) {
        override fun getDisplayName(getString: (Int) -> String, xmppBuddyNameFormatter: XmppBuddyNameFormatter) = friendDataObject.displayName

        /**
         * A bitmap that is already loaded wins over the URL; the URL is used only when no bitmap
         * exists.
         */
        override val avatar get() = if (friendDataObject.avatarBitmap == null) Avatar.of(friendDataObject.avatarUrl) else Avatar.of(friendDataObject.avatarBitmap)
    }

    /**
     * If number is for Voice Mail.
     */
    class VoiceMail(legacyContactResult: Contact) : FindContactResult(legacyContactResult) {
        /**
         * The name comes only from the string resource and ignores the wrapped contact's own data.
         */
        override fun getDisplayName(getString: (Int) -> String, xmppBuddyNameFormatter: XmppBuddyNameFormatter) = getString(R.string.tVoiceMail)

        override val avatar: Avatar get() = Avatar.None
    }
}
