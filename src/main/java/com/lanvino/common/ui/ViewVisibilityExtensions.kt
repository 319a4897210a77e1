package com.lanvino.common.ui

import android.view.View

/** Shows the view, or hides it with GONE. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** True when the view is VISIBLE; setting false hides it with GONE. */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("setVisibleOrGone")
    set(value) = setVisible(value)
