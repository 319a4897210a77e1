package com.lanvino.common.customelements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A column of the letters A to Z beside a list. The list's items are grouped in clusters by the
 * first letter of their key; touching a letter scrolls the list to the first item of that letter's
 * cluster (or of the next letter that has one). Letters without items are drawn faded.
 */
class IndexLettersAZ @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** The items of one letter start at [position] of the list. */
    data class Cluster(val letter: Char, val position: Int)

    private var layoutManager: LinearLayoutManager? = null

    private var clusters: List<Cluster> = emptyList()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11f, resources.displayMetrics)
    }

    fun setRecyclerLayoutManager(layoutManager: LinearLayoutManager) {
        this.layoutManager = layoutManager
    }

    fun updateClusters(clusters: List<Cluster>) {
        this.clusters = clusters
        invalidate()
    }

    /** Clusters from the items in their list order, by the first letter of [keyOf] each item. */
    fun <T> updateClusters(items: List<T>, keyOf: (T) -> String) {
        updateClusters(clustersOf(items, keyOf))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val letterHeight = (height - paddingTop - paddingBottom).toFloat() / LETTERS.length
        val x = width / 2f
        LETTERS.forEachIndexed { i, letter ->
            paint.color = if (clusters.any { it.letter == letter }) Color.DKGRAY else Color.LTGRAY
            val y = paddingTop + letterHeight * i + letterHeight / 2 - (paint.ascent() + paint.descent()) / 2
            canvas.drawText(letter.toString(), x, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val index = ((event.y - paddingTop) / (height - paddingTop - paddingBottom) * LETTERS.length)
                        .toInt().coerceIn(0, LETTERS.length - 1)
                jumpTo(LETTERS[index])
                return true
            }
            MotionEvent.ACTION_UP -> {
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    private fun jumpTo(letter: Char) {
        val cluster = clusters.firstOrNull { it.letter >= letter } ?: clusters.lastOrNull() ?: return
        layoutManager?.scrollToPositionWithOffset(cluster.position, 0)
    }

    companion object {
        private const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

        /**
         * One cluster per first letter (upper-cased) of the items' keys, at its first item; keys
         * that don't start with a letter A to Z join no cluster.
         */
        @JvmStatic
        fun <T> clustersOf(items: List<T>, keyOf: (T) -> String): List<Cluster> {
            val clusters = ArrayList<Cluster>()
            items.forEachIndexed { position, item ->
                val letter = keyOf(item).trimStart().firstOrNull()?.uppercaseChar()
                if (letter != null && letter in LETTERS && clusters.none { it.letter == letter }) {
                    clusters.add(Cluster(letter, position))
                }
            }
            return clusters
        }
    }
}
