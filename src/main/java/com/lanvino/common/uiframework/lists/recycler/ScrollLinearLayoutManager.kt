/*
 * Smooth scrolls use a scroller timed by a changeable milliseconds-per-inch value. That value is
 * turned into milliseconds per pixel using the screen density.
 */
package com.lanvino.common.uiframework.lists.recycler

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A linear layout manager whose smooth scrolls run at a settable speed, in milliseconds per inch
 * (RecyclerView's own default is 25).
 */
class ScrollLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean)
    : LinearLayoutManager(context, orientation, reverseLayout) {

    private var millisecondsPerInch = DEFAULT_MILLISECONDS_PER_INCH

    /**
     * Larger values make smooth scrolls slower.
     */
    fun setSpeed(millisecondsPerInch: Float) {
        this.millisecondsPerInch = millisecondsPerInch
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // Example: at the default 25 and 480 dpi, each pixel takes about 0.052 ms, so 1000
            // pixels take about 52 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                    millisecondsPerInch / displayMetrics.densityDpi
        }
        // The target has to be set before the scroll starts, because the scroller needs it to know
        // where to stop.
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    private companion object {
        const val DEFAULT_MILLISECONDS_PER_INCH = 25f
    }
}
