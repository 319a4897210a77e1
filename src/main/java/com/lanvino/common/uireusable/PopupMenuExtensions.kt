@file:JvmName("PopupMenuExtensionsKt")

package com.lanvino.common.uireusable

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.metrics.UiInteractions
import com.lanvino.common.util.CrashInDebug

/**
 * Handles the menu's item clicks; a failing handler is reported (a crash in debug builds) instead
 * of crashing the app. Every click counts as handled.
 */
fun PopupMenu.onMenuItemClickWithCatch(action: (MenuItem) -> Unit) {
    setOnMenuItemClickListener { item ->
        try {
            action(item)
            UiInteractions.logClick(this, item)
        } catch (e: Exception) {
            CrashInDebug.with("PopupMenuExtensions", e)
        }
        true
    }
}
