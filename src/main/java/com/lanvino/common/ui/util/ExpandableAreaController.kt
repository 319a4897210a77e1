/*
 * Each click on the symbol toggles the area between VISIBLE and GONE, animates the symbol to 180
 * or 0 degrees, and passes the new state to the callback.
 */
package com.lanvino.common.ui.util

import android.view.View

class ExpandableAreaController(private val expandSymbol: View, private val expandedArea: View, callback: (expand: Boolean) -> Unit) {

    /**
     * Applies the state instantly, with no animation and no callback. Later clicks still toggle
     * correctly because the listener reads the area's current visibility.
     */
    fun setExpanded(isExpanded: Boolean) {
        if (isExpanded) {
            expandedArea.visibility = View.VISIBLE
            expandSymbol.rotation = 180f
        } else {
            expandedArea.visibility = View.GONE
            expandSymbol.rotation = 0f
        }
    }

    init {
        expandSymbol.setOnClickListener {
            if (expandedArea.visibility == View.VISIBLE) {
                expandedArea.visibility = View.GONE
                expandSymbol.animate().rotation(0f)
                callback(false)
            } else {
                expandedArea.visibility = View.VISIBLE
                expandSymbol.animate().rotation(180f)
                callback(true)
            }
        }
    }

}
