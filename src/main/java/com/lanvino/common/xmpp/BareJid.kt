package com.lanvino.common.xmpp

/**
 * A JID without its resource, "user@domain", in lower case. Made only through [from], so every
 * instance holds a local part and a domain.
 */
data class BareJid private constructor(val rawValue: String) {

    override fun toString() = rawValue

    companion object {
        /**
         * From a bare or full JID ("user@domain/resource" gives "user@domain"); an "xmpp:" prefix is
         * dropped. Null when the text has no local part or no domain.
         */
        @JvmStatic
        fun from(jid: String?): BareJid? {
            val value = jid?.trim()?.removePrefix("xmpp:")?.substringBefore('/')?.lowercase() ?: return null
            val at = value.indexOf('@')
            if (at <= 0 || at == value.length - 1 || value.indexOf('@', at + 1) >= 0) return null
            return BareJid(value)
        }
    }
}
