package com.lanvino.common.controller.im.v2

/**
 * An XMPP address as written, user@domain with an optional "/resource"; text that is not one
 * gives an [InvalidJid].
 */
sealed class Jid {
    /** user@domain, without the resource. */
    abstract val userAtDomain: String

    /** The whole address, with the resource when there is one. */
    abstract val fullJid: String

    companion object {
        @JvmStatic
        fun fromString(value: String): Jid {
            val trimmed = value.trim()
            val slash = trimmed.indexOf('/')
            val bare = if (slash >= 0) trimmed.substring(0, slash) else trimmed
            val resource = if (slash >= 0) trimmed.substring(slash + 1) else ""
            val at = bare.indexOf('@')
            if (at <= 0 || at == bare.length - 1 || bare.indexOf('@', at + 1) >= 0) return InvalidJid(value)
            return ValidJid(bare.substring(0, at), bare.substring(at + 1).lowercase(), resource)
        }
    }
}

data class ValidJid(val user: String, val domain: String, val resource: String = "") : Jid() {
    override val userAtDomain: String get() = "$user@$domain"
    override val fullJid: String get() = if (resource.isEmpty()) userAtDomain else "$userAtDomain/$resource"
    override fun toString(): String = fullJid
}

/** Text that is not a JID; kept as it was given. */
data class InvalidJid(val rawValue: String) : Jid() {
    override val userAtDomain: String get() = rawValue
    override val fullJid: String get() = rawValue
    override fun toString(): String = rawValue
}
