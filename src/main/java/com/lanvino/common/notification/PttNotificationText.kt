package com.lanvino.common.notification

import com.lanvino.common.pushtotalk.PttConversations.PttSession

/**
 * The text of the push-to-talk notification: the channel of the session, or the peer's name
 * (its user name when it has no display name); empty without a session.
 */
internal fun getContentText(session: PttSession): String =
    when (session) {
        is PttSession.None -> ""
        is PttSession.Some -> when (val kind = session.sessionKind) {
            is PttSession.Some.SessionKind.Channel -> kind.channelId
            is PttSession.Some.SessionKind.OneToOne -> kind.identity.displayName.ifEmpty { kind.identity.username }
        }
    }
