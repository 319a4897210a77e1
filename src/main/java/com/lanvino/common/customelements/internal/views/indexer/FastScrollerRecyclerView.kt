package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView with an alphabet index along its right edge, taken from its adapter when that is
 * a [SectionIndexer]; touching a letter jumps to the first item of its section.
 */
open class FastScrollerRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var indexerVisible = false

    private val indexerWidth = dp(24f)

    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = dp(11f)
    }

    private var touchingIndexer = false

    fun setAlphabetIndexerVisibility(visible: Boolean) {
        if (indexerVisible != visible) {
            indexerVisible = visible
            invalidate()
        }
    }

    private val sections: Array<Any>
        get() = (adapter as? SectionIndexer)?.sections?.filterNotNull()?.toTypedArray() ?: emptyArray()

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val sections = sections
        if (!indexerVisible || sections.isEmpty()) return
        val letterHeight = (height - paddingTop - paddingBottom).toFloat() / sections.size
        val x = width - indexerWidth / 2
        sections.forEachIndexed { i, section ->
            val y = paddingTop + letterHeight * i + letterHeight / 2 - (letterPaint.ascent() + letterPaint.descent()) / 2
            canvas.drawText(section.toString(), x, y, letterPaint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && isInIndexer(e)) {
            return true
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (isInIndexer(e)) {
                touchingIndexer = true
                scrollToSectionAt(e.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> if (touchingIndexer) {
                scrollToSectionAt(e.y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (touchingIndexer) {
                touchingIndexer = false
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    private fun isInIndexer(e: MotionEvent): Boolean =
            indexerVisible && sections.isNotEmpty() && e.x >= width - indexerWidth

    private fun scrollToSectionAt(y: Float) {
        val indexer = adapter as? SectionIndexer ?: return
        val count = sections.size
        if (count == 0) return
        val section = ((y - paddingTop) / (height - paddingTop - paddingBottom) * count).toInt().coerceIn(0, count - 1)
        val position = indexer.getPositionForSection(section)
        val layoutManager = layoutManager
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            scrollToPosition(position)
        }
    }

    private fun dp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}
