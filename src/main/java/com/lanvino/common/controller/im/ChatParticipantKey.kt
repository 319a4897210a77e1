package com.lanvino.common.controller.im

import android.os.Bundle
import com.lanvino.common.xmpp.BareJid

/**
 * Who a one-on-one chat is with: an XMPP buddy (account and bare JID) or a SIP end (user and
 * server).
 */
sealed class ChatParticipantKey

/** An XMPP buddy of the account with the given identifier. */
data class XmppChatParticipantKey(val accountIdentifier: String, val jid: BareJid) : ChatParticipantKey() {

    companion object {
        /** The key of a stored buddy, from the account identifier and the bare JID text. */
        @JvmStatic
        fun fromRawComponents(accountIdentifier: String, bareJid: String): XmppChatParticipantKey =
            XmppChatParticipantKey(accountIdentifier, BareJid.from(bareJid)!!)
    }
}

/** A SIP end: the user part of its address and its server (domain, without a port). */
data class SipChatParticipantKey(val username: String, val server: Server) : ChatParticipantKey() {

    /** The address as user@server. */
    val formattedAsEmailAddress: String get() = "$username@${server.value}"

    companion object {
        /** From "user@server" (a "sip:" prefix and a port are dropped); null without a user or server. */
        @JvmStatic
        fun tryCreateFromString(address: String?): SipChatParticipantKey? {
            if (address == null) return null
            val withoutScheme = address.trim().removePrefix("sip:")
            val at = withoutScheme.indexOf('@')
            if (at <= 0) return null
            val server = Server.tryCreateFromString(withoutScheme.substring(at + 1))
            return tryCreateFromServerAndUsername(server, withoutScheme.substring(0, at))
        }

        /** Null when the server is null or the user is empty. */
        @JvmStatic
        fun tryCreateFromServerAndUsername(server: Server?, username: String?): SipChatParticipantKey? {
            if (server == null || username.isNullOrEmpty()) return null
            return SipChatParticipantKey(username, server)
        }
    }
}

/** A SIP server name, lower case and without a port. */
data class Server(val value: String) {
    companion object {
        /** Null for an empty name. */
        @JvmStatic
        fun tryCreateFromString(domain: String?): Server? {
            val name = domain?.trim()?.let { ImpsUtils.removePortFromDomain(it) }?.lowercase()
            return if (name.isNullOrEmpty()) null else Server(name)
        }
    }
}

private const val BUNDLE_TYPE = "TYPE"
private const val BUNDLE_ACCOUNT = "ACCOUNT"
private const val BUNDLE_JID = "JID"
private const val BUNDLE_USERNAME = "USERNAME"
private const val BUNDLE_SERVER = "SERVER"

/** The key in a bundle, read back by [ChatParticipantBundler]. */
fun ChatParticipantKey.toBundle(): Bundle = Bundle().also {
    when (this) {
        is XmppChatParticipantKey -> {
            it.putString(BUNDLE_TYPE, "XMPP")
            it.putString(BUNDLE_ACCOUNT, accountIdentifier)
            it.putString(BUNDLE_JID, jid.rawValue)
        }
        is SipChatParticipantKey -> {
            it.putString(BUNDLE_TYPE, "SIP")
            it.putString(BUNDLE_USERNAME, username)
            it.putString(BUNDLE_SERVER, server.value)
        }
    }
}

/** Reads the keys that [toBundle] wrote. */
object ChatParticipantBundler {
    @JvmStatic
    fun fromBundle(bundle: Bundle?): XmppChatParticipantKey? {
        val account = bundle?.getString(BUNDLE_ACCOUNT) ?: return null
        val jid = BareJid.from(bundle.getString(BUNDLE_JID)) ?: return null
        return XmppChatParticipantKey(account, jid)
    }

    @JvmStatic
    fun fromBundleSip(bundle: Bundle?): SipChatParticipantKey? {
        if (bundle == null) return null
        return SipChatParticipantKey.tryCreateFromServerAndUsername(
            Server.tryCreateFromString(bundle.getString(BUNDLE_SERVER)), bundle.getString(BUNDLE_USERNAME)
        )
    }
}
