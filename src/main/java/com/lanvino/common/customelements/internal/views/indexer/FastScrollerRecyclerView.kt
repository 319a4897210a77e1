/*
 * Draws an alphabet index bar over the list and turns touches on it into jumps. draw() paints the
 * list first, then the bar with one equal slot per section of a SectionIndexer adapter, and a
 * preview box in the middle while a finger is on the bar. A down inside the bar is intercepted,
 * and onTouchEvent maps that down and each later move to a section, scrolls there and redraws,
 * until an up or cancel ends it. The sections and the bar rectangle are worked out again on each
 * use from the adapter and the view's current size, so each setter only has to invalidate.
 */
package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView with an alphabet index bar along its right edge, taken from its adapter when that
 * is a [SectionIndexer]. Touching a letter jumps to the first item of its section and shows the
 * letter in a preview box in the middle of the list.
 */
open class FastScrollerRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    /**
     * Off at first: nothing is drawn or intercepted until setAlphabetIndexerVisibility(true).
     */
    private var indexerVisible = false

    /** Width of the index bar, in pixels. */
    private var indexbarWidth = dp(24f)

    /** Space around the index bar, in pixels. */
    private var indexbarMargin = dp(4f)

    /** Corner radius of the index bar, in pixels. */
    private var indexBarCornerRadius = dp(4f)

    /**
     * Transparent at first, so only the letters show until setIndexBarColor is called.
     */
    private val indexBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }

    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
    }

    private val previewPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    private val previewTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = sp(50f)
    }

    /**
     * Set by a down inside the bar. While it is set, moves keep jumping even after the finger
     * leaves the bar, until an up or cancel.
     */
    private var touchingIndexer = false

    /** The section shown in the preview box while the index is touched; -1 for none. */
    private var previewSection = -1

    fun setAlphabetIndexerVisibility(visible: Boolean) {
        // Only a real change redraws.
        if (indexerVisible != visible) {
            indexerVisible = visible
            invalidate()
        }
    }

    /** Letter size of the index, in sp. */
    fun setIndexTextSize(sizeSp: Int) {
        letterPaint.textSize = sp(sizeSp.toFloat())
        invalidate()
    }

    fun setTypeface(typeface: Typeface) {
        letterPaint.typeface = typeface
        previewTextPaint.typeface = typeface
        invalidate()
    }

    fun setIndexBarColor(@ColorInt color: Int) {
        indexBarPaint.color = color
        invalidate()
    }

    /** In dp. */
    fun setIndexBarCornerRadius(radiusDp: Int) {
        indexBarCornerRadius = dp(radiusDp.toFloat())
        invalidate()
    }

    /** In pixels. */
    fun setIndexbarMargin(marginPx: Float) {
        indexbarMargin = marginPx
        invalidate()
    }

    /** In pixels. */
    fun setIndexbarWidth(widthPx: Float) {
        indexbarWidth = widthPx
        invalidate()
    }

    fun setIndexBarTextColor(@ColorInt color: Int) {
        letterPaint.color = color
        invalidate()
    }

    /** Letter size of the preview box, in sp. */
    fun setPreviewTextSize(sizeSp: Int) {
        previewTextPaint.textSize = sp(sizeSp.toFloat())
        invalidate()
    }

    fun setPreviewTextColor(@ColorInt color: Int) {
        previewTextPaint.color = color
        invalidate()
    }

    fun setPreviewColor(@ColorInt color: Int) {
        previewPaint.color = color
        invalidate()
    }

    /**
     * Null sections are dropped. An adapter that is not a SectionIndexer gives an empty array,
     * which hides the bar and lets touches go to the list.
     */
    private val sections: Array<Any>
        get() = (adapter as? SectionIndexer)?.sections?.filterNotNull()?.toTypedArray() ?: emptyArray()

    private val indexBarRect: RectF
        get() = RectF(width - indexbarWidth - indexbarMargin, indexbarMargin, width - indexbarMargin, height - indexbarMargin)

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val sections = sections
        if (!indexerVisible || sections.isEmpty()) return

        val bar = indexBarRect
        canvas.drawRoundRect(bar, indexBarCornerRadius, indexBarCornerRadius, indexBarPaint)
        // For example, a bar 400 px high with 26 sections gives slots of about 15.4 px. The ascent
        // and descent term below moves the baseline so that each letter is centred in its slot.
        val letterHeight = bar.height() / sections.size
        sections.forEachIndexed { i, section ->
            val y = bar.top + letterHeight * i + letterHeight / 2 - (letterPaint.ascent() + letterPaint.descent()) / 2
            canvas.drawText(section.toString(), bar.centerX(), y, letterPaint)
        }

        // The range check skips the preview when the sections have shrunk below previewSection.
        if (touchingIndexer && previewSection in sections.indices) {
            // The box side is 1.6 times the text size, so 50sp text gets an 80sp box, with corners
            // of a tenth of that.
            val size = previewTextPaint.textSize * 1.6f
            val box = RectF(width / 2f - size / 2, height / 2f - size / 2, width / 2f + size / 2, height / 2f + size / 2)
            canvas.drawRoundRect(box, size / 10, size / 10, previewPaint)
            val y = box.centerY() - (previewTextPaint.ascent() + previewTextPaint.descent()) / 2
            canvas.drawText(sections[previewSection].toString(), box.centerX(), y, previewTextPaint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Claiming the down here keeps the items from taking the touch, so the rest of the gesture
        // comes to onTouchEvent.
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
            // Resetting previewSection and redrawing removes the preview box.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (touchingIndexer) {
                touchingIndexer = false
                previewSection = -1
                invalidate()
                return true
            }
        }
        // Touches outside the bar, and the moves and ups of a gesture that began outside it,
        // scroll the list as usual.
        return super.onTouchEvent(e)
    }

    private fun isInIndexer(e: MotionEvent): Boolean =
            indexerVisible && sections.isNotEmpty() && indexBarRect.contains(e.x, e.y)

    private fun scrollToSectionAt(y: Float) {
        val indexer = adapter as? SectionIndexer ?: return
        val count = sections.size
        if (count == 0) return
        val bar = indexBarRect
        // y is mapped to a slot in proportion. With a bar top of 4, a height of 400 and 26
        // sections, y = 204 gives 200 / 400 × 26 = 13. coerceIn sends a finger dragged above or
        // below the bar to the first or last section.
        val section = ((y - bar.top) / bar.height() * count).toInt().coerceIn(0, count - 1)
        previewSection = section
        val position = indexer.getPositionForSection(section)
        val layoutManager = layoutManager
        if (layoutManager is LinearLayoutManager) {
            // An offset of 0 puts the section's first item at the top, whereas scrollToPosition
            // only brings it into view.
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            scrollToPosition(position)
        }
        invalidate()
    }

    private fun dp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    /**
     * Unlike dp, this also follows the user's font scale.
     */
    private fun sp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
}
