/*
 * Draws its text twice on every frame: first as a stroked outline in outlineColor with no shadow,
 * then filled in fillColor with the configured shadow. Outline and shadow values are read from
 * styled attributes once, in the constructor. The overridden setTextColor keeps fillColor current,
 * and the style methods call super.setTextColor so the outline pass does not overwrite it.
 */
package com.fenrevo.fenrevo.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.microsoft.clarity.L4.d

class TextViewOutline : AppCompatTextView {

    private var outlineSize = 0
    private var outlineColor = 0
    private var fillColor = 0

    private var shadowRadius = 0f
    private var shadowDx = 0f
    private var shadowDy = 0f
    private var shadowColor = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setAttributes(attrs)
    }

    private fun setAttributes(attrs: AttributeSet?) {
        outlineSize = 0
        outlineColor = 0
        // The fill color is taken from the text color already set before the custom attributes are
        // read.
        fillColor = currentTextColor
        if(attrs != null) {
            val array =context.obtainStyledAttributes(attrs, d.N2)

            // Styleable indices: 0 shadow color, 1 shadow dx, 2 shadow dy, 3 shadow radius, 4 outline color, 5 outline size
            if (array.hasValue(5)) {
                outlineSize = array.getDimension(5, 0f).toInt()
            }
            if (array.hasValue(4)) {
                outlineColor = array.getColor(4, 0)
            }
            // If any one of the four shadow attributes is present, all four are read, and the
            // missing ones default to 0.
            if (array.hasValue(3) ||
                array.hasValue(1) ||
                array.hasValue(2) ||
                array.hasValue(0)) {
                shadowRadius = array.getFloat(3,0f)
                shadowDx = array.getFloat(1, 0f)
                shadowDy = array.getFloat(2, 0f)
                shadowColor = array.getColor(0, 0)
            }
            array.recycle()
        }
    }

    fun applyOutlineStyle() {
        val paint: Paint = paint
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outlineSize.toFloat()
        // Calling super here skips the override, so fillColor keeps the real text color during the
        // outline pass.
        super.setTextColor(outlineColor)
        super.setShadowLayer(0f, 0f, 0f, 0)
    }

    fun applyFillStyle() {
        val paint: Paint = paint
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        super.setTextColor(fillColor)
        super.setShadowLayer(
            shadowRadius,
            shadowDx,
            shadowDy,
            shadowColor
        )
    }

    override fun onDraw(canvas: Canvas) {
        applyOutlineStyle()
        // The fill pass is drawn second so it paints over the inner half of the stroke.
        super.onDraw(canvas)
        applyFillStyle()
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measurement uses the stroke paint settings, the same state the outline pass starts from.
        applyOutlineStyle()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Neither setter invalidates the view, so a new value appears on the next draw.
     */
    fun setOutlineColor(color: Int) {
        outlineColor = color
    }

    fun setOutlineSize(size: Int) {
        outlineSize = size
    }

    override fun setTextColor(color: Int) {
        super.setTextColor(color)
        fillColor = color
    }
}
