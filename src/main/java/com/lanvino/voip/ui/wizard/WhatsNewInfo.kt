package com.lanvino.voip.ui.wizard

import androidx.annotation.DrawableRes

/**
 * One page of the what's-new pager: its picture, title and text; isHaveHyperLinkContent marks a
 * text in HTML with links.
 */
class WhatsNewInfo(
    @DrawableRes val logo: Int,
    val title: String,
    val info: String,
    val isHaveHyperLinkContent: Boolean
)
