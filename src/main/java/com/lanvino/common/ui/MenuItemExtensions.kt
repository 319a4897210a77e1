package com.lanvino.common.ui

import android.view.MenuItem

/**
 * Runs the handler when the menu item is clicked; the click counts as handled.
 */
fun MenuItem.onClick(handler: () -> Unit): MenuItem = setOnMenuItemClickListener {
    handler()
    true
}
