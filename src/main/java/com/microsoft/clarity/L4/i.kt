/*
 * Scales each page within one page of centre by its distance, never below MIN_SCALE, fades it in
 * step, and hides pages farther away.
 */
package com.microsoft.clarity.L4

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

/**
 * Page change effect of the stop pictures: the pages beside the current one shrink and fade.
 */
class i : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        when {
            position < -1 || position > 1 -> page.alpha = 0f
            else -> {
                val scale = max(MIN_SCALE, 1 - abs(position))
                val verticalMargin = page.height * (1 - scale) / 2
                val horizontalMargin = page.width * (1 - scale) / 2
                page.translationX =
                    if (position < 0) horizontalMargin - verticalMargin / 2 else -horizontalMargin + verticalMargin / 2
                page.scaleX = scale
                page.scaleY = scale
                // Alpha rises linearly from MIN_ALPHA at MIN_SCALE to 1 at full size; e.g.
                // position 0.1 gives scale 0.9 and alpha about 0.67.
                page.alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
            }
        }
    }

    private companion object {
        const val MIN_SCALE = 0.85f
        const val MIN_ALPHA = 0.5f
    }
}
