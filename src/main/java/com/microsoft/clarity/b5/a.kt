package com.microsoft.clarity.b5

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Sets the text size, in pixels, of the text it spans (the bottom navigation's labels). */
class a(private val sizePx: Float) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        paint.textSize = sizePx
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.textSize = sizePx
    }
}
