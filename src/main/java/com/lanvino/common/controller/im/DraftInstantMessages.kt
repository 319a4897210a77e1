package com.lanvino.common.controller.im

import android.text.Editable
import java.util.concurrent.ConcurrentHashMap

/** The unsent text of each conversation, kept while the app runs. */
class DraftInstantMessages {
    private val drafts = ConcurrentHashMap<ConversationId, Editable>()

    /** Keeps the text as the conversation's draft; null or empty text removes the draft. */
    fun store(id: ConversationId, text: Editable?) {
        if (text.isNullOrEmpty()) drafts.remove(id) else drafts[id] = text
    }

    fun retrieve(id: ConversationId): Editable? = drafts[id]
}
