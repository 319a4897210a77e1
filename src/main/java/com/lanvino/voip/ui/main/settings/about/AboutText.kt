package com.lanvino.voip.ui.main.settings.about

import android.text.Spanned

/**
 * One row of the about screen: plain text, or a link (spanned text) that opens url.
 */
class AboutText(
    val text: String,
    val spanned: Spanned? = null,
    val alignStart: Boolean = false,
    val url: String? = null
)
