/*
 * Represents one push-to-talk participant as a type (XMPP or SIP) plus a username, with a display
 * name carried alongside. It converts to and from the SDK's PushToTalk.PttIdentity and can also be
 * built from a local Account. When an XMPP display name is missing, it is filled from the buddy
 * list for remote identities or from the self infos for the own account, and otherwise falls back
 * to an empty string. Equality, hashing and ordering use only type and username, so identities
 * that differ only in display name are equal.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.getUserAtDomain
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.pb.PushToTalk

data class PttIdentity(
    val type: Type,
    val username: String
) : Comparable<PttIdentity> {
    /**
     * Declared in the body rather than the primary constructor, so the data-class equals,
     * hashCode, toString and copy ignore it; copy() resets it to empty.
     */
    var displayName = ""

    constructor(type: Type, username: String, displayName: String) : this(type, username) {
        this.displayName = displayName
    }

    enum class Type {
        Xmpp,
        Sip;

        /**
         * SDK integer codes are Sip 0 and Xmpp 1; fromSdkType is the inverse.
         */
        fun toSdkType(): Int =
            when (this) {
                Xmpp -> 1
                Sip -> 0
            }

        companion object {
            /**
             * Any other code, for example 2, is reported through CrashInDebug and then treated as
             * Xmpp rather than rejected.
             */
            fun fromSdkType(identityType: Int): Type =
                when (identityType) {
                    0 -> Sip
                    1 -> Xmpp
                    else -> {
                        // By default, assume that this is an XMPP address.
                        CrashInDebug.with("RemoteIdentity", "Unknown type: $identityType")
                        Xmpp
                    }
                }

            /**
             * Returns null for any account type other than Xmpp and Sip, which makes fromAccount
             * return null as well.
             */
            fun fromAccountType(accountType: EAccountType) =
                when (accountType) {
                    EAccountType.Xmpp -> Xmpp
                    EAccountType.Sip -> Sip
                    else -> null
                }
        }
    }

    companion object {
        fun fromSdkIdentity(
            sdkIdentity: PushToTalk.PttIdentity,
            xmppBuddies: XmppBuddies,
            xmppBuddyNameFormatter: XmppBuddyNameFormatter
        ): PttIdentity {
            val type = Type.fromSdkType(sdkIdentity.identityType)
            val userName = sdkIdentity.userName
            var displayName = sdkIdentity.displayName
            // This buddy lookup compares JIDs with exact case, unlike the case-insensitive match
            // in getPttContactData.
            if (displayName.isNullOrEmpty() && type == Type.Xmpp) {
                // Try to find the display name from the buddy list.
                xmppBuddies.allBuddies.firstOrNull { it.key.jid.rawValue == userName }
                    ?.let { xmppBuddy ->
                        displayName =
                            xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
                    }
            }
            // A null SDK display name with no matching buddy ends up as the empty string.
            return PttIdentity(type, userName, displayName ?: "")
        }

        /**
         * Computes a [PttIdentity] from an [Account], with the account's user@domain as username.
         * Returns null for account types other than SIP and XMPP.
         */
        fun fromAccount(
            account: Account,
            xmppBuddies: XmppBuddies,
            xmppBuddyNameFormatter: XmppBuddyNameFormatter
        ): PttIdentity? =
            Type.fromAccountType(account.type)?.let { type ->
                val username = account.getUserAtDomain()
                var displayName = account.getStr(EAccountSetting.DisplayName)

                // If display name is empty, try to infer it from the own XMPP self infos.
                if (displayName.isNullOrEmpty() && type == Type.Xmpp) {
                    // Searches selfInfos rather than allBuddies because this identity describes
                    // the user's own account.
                    xmppBuddies.selfInfos.firstOrNull { it.key.jid.rawValue == username }
                        ?.let { xmppBuddy ->
                            displayName = xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy)
                                .toString()
                        }
                }

                PttIdentity(type, username, displayName ?: "")
            }
    }

    /**
     * Orders by enum declaration order first, so every Xmpp identity sorts before every Sip one,
     * then by case-sensitive username. This agrees with equals, since both use only type and
     * username.
     */
    override fun compareTo(other: PttIdentity): Int =
        type.compareTo(
            other.type
        ).takeIf { it != 0 } ?: username.compareTo(other.username)

    fun toSdkIdentity(): PushToTalk.PttIdentity =
        PushToTalk.PttIdentity().apply {
            identityType = type.toSdkType()
            userName = username
            // The qualified this is required: inside apply, an unqualified displayName would
            // resolve to the SDK object's own property and assign it to itself.
            displayName = this@PttIdentity.displayName
        }
}
