/*
 * Draws the bar first and then the text on top of it, so the progress fill never covers the text.
 * setText stores the text, with null turned into "", and asks for a redraw from any thread.
 */
package com.ixtebex.englishlisteningpractice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

// A progress bar that draws a text (for example "45 %") centred over it.
class TextProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    private var text: String = ""
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        // 12 sp in pixels: with a scaledDensity of 2, the text size is 24 px.
        textSize = 12f * context.resources.displayMetrics.scaledDensity
    }

    fun setText(text: String?) {
        this.text = text ?: ""
        postInvalidate()
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Subtracting the centre of the text bounds puts the glyphs' visual centre, not their
        // baseline, at the view's centre.
        canvas.drawText(text, width / 2f - bounds.centerX(), height / 2f - bounds.centerY(), textPaint)
    }
}
