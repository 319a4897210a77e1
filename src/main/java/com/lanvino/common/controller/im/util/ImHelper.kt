package com.lanvino.common.controller.im.util

import android.content.Context
import android.text.Html
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** Text handling of instant messages. */
object ImHelper {
    private val ROOM_INVITE = Regex("""xmpp:([^@\s?]+)@([^\s?]+)\?join""", RegexOption.IGNORE_CASE)

    /** The plain text of a message body: HTML is turned into text, other content is kept. */
    @JvmStatic
    fun processIncomingMessage(contents: String?, contentType: String?): String {
        if (contents == null) return ""
        return if (contentType == "text/html") Html.fromHtml(contents, Html.FROM_HTML_MODE_LEGACY).toString().trim() else contents
    }

    /** Whether [message] repeats [last]: same conversation, text, sender and external id. */
    @JvmStatic
    fun isDuplicate(message: InstantMessageData, last: InstantMessageData?): Boolean =
        last != null && last.conversationId == message.conversationId && last.message == message.message &&
                last.remoteAddress == message.remoteAddress && last.externalId == message.externalId

    /**
     * A room invitation written as an XMPP join link, "xmpp:room@service?join": the room JID and,
     * as its name, the room part; null for other text.
     */
    @JvmStatic
    fun parseRoomInvite(text: String): Pair<String, String>? {
        val match = ROOM_INVITE.find(text) ?: return null
        val (room, service) = match.destructured
        return Pair("$room@$service", room)
    }

    /** The text of a local (information) message, shown as it was stored. */
    @JvmStatic
    fun formatLocalMessage(context: Context, rawText: String): String = rawText
}
