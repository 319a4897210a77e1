package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/** A text cut into consecutive chunks, each with an optional tag. */
class ChunkedString<T>(val chunks: List<Chunk<T>>) : Iterable<ChunkedString.Chunk<T>> {
    class Chunk<T>(val text: String, val tag: T?)

    override fun iterator(): Iterator<Chunk<T>> = chunks.iterator()
}

/** A piece of a message: plain text, or a mention of the room, of a buddy, or of this user. */
sealed class PlainTextOrMentionChunk(val text: String) {
    class PlainText(text: String) : PlainTextOrMentionChunk(text)
    class HardcodedMention(text: String) : PlainTextOrMentionChunk(text)
    class BuddyNotSelfMention(text: String, val originalText: String, val buddy: XmppBuddy) : PlainTextOrMentionChunk(text)
    class SelfMention(text: String, val originalText: String, val buddy: XmppBuddy) : PlainTextOrMentionChunk(text)
}
