package com.lanvino.common.controller.im.articles

/** What a page linked from a message shows: its title, description and picture. */
data class ArticleResult(
    val messageId: String,
    val url: String,
    val isSuccess: Boolean,
    val title: String? = null,
    val details: String? = null,
    val photoUrl: String? = null,
)

/** Told when the page of a message's link has been read. */
interface OnArticleExtractedListener {
    fun onArticleExtracted(result: ArticleResult)
}
