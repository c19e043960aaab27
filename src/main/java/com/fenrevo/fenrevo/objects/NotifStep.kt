package com.fenrevo.fenrevo.objects

import android.graphics.Bitmap
import android.os.Parcelable

/**
 * One step of a followed trip as the trip notification and the step cards show it: a title, a
 * description and two icons (the header icon and the step mark). The kinds of step are
 * SearchResultDetailsActivity.LegNotifStep (walk or ride a leg) and .WaitNotifStep (wait at a stop).
 */
abstract class NotifStep : Parcelable {
    abstract var title: String
    abstract var desc: String?
    abstract var stepHeaderBitmap: Bitmap?
    abstract var stepBitmap: Bitmap?
}
