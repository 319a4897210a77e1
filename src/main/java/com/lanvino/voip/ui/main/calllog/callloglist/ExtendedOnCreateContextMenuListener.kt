package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.ContextMenu

/**
 * Builds the context menu of a call log row; position is the row's adapter position.
 */
interface ExtendedOnCreateContextMenuListener {
    fun onCreateContextMenu(menu: ContextMenu, position: Int)
}
