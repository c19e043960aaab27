/*
 * Records FILTERS_BUTTON as openedFrom, then clicks the view bound as s.
 */
package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.U4.D

class FiltersButtonClickListener(private val activity: SearchPreviewActivity) : D.b {
    override fun a() {
        activity.openedFrom = SearchPreviewActivity.OpenedFrom.FILTERS_BUTTON
        activity.binding.s.performClick()
    }
}
