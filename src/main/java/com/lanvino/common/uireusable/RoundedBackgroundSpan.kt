/*
 * Resolves both colours and the corner radius once, when the span is built. getSize reserves the
 * width of the measured text, and draw fills a rounded rectangle from the line's top to its
 * bottom, then writes the text over it with the caller's paint.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Draws its text on a rounded rectangle of the background colour (a "chip"), in the text colour.
 */
class RoundedBackgroundSpan(
        context: Context,
        @ColorRes backgroundColor: Int,
        @ColorRes textColor: Int
) : ReplacementSpan() {

    private val backgroundColor = ContextCompat.getColor(context, backgroundColor)
    private val textColor = ContextCompat.getColor(context, textColor)
    /**
     * The radius is in pixels, for example 8 dp × density 2.0 = 16 px.
     */
    private val cornerRadius = CORNER_RADIUS_DP * context.resources.displayMetrics.density

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Gives the line the paint's own font metrics, so the span keeps the plain text's height.
        if (fm != null) paint.getFontMetricsInt(fm)
        // The reserved width is rounded (41.6 becomes 42), while draw uses the unrounded width.
        return Math.round(paint.measureText(text, start, end))
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val width = paint.measureText(text, start, end)
        // The paint is shared with the text drawn after this span, so its colour is restored at
        // the end.
        val oldColor = paint.color
        paint.color = backgroundColor
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + width, bottom.toFloat()), cornerRadius, cornerRadius, paint)
        paint.color = textColor
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        paint.color = oldColor
    }

    private companion object {
        const val CORNER_RADIUS_DP = 8f
    }
}
