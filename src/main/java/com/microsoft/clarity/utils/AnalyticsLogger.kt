package com.microsoft.clarity.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.microsoft.clarity.T4.b
import com.microsoft.clarity.d5.l0

/**
 * Readable names for the app's shared helpers of [l0]: analytics events, crash-log line, Firebase
 * and database instances, snackbars, markers and notification channels.
 */
object AnalyticsLogger {
    /** Links that open outside the app's web view (remote config "webview_url_blacklist"). */
    val deeplinksBlacklist get() = l0.b

    val firestore: FirebaseFirestore
        @JvmName("firestoreInstance") get() = l0.h0()

    fun getFirestore(): FirebaseFirestore = l0.h0()

    fun logEvent(context: Context, event: String, params: Bundle) = l0.O0(context, event, params)

    fun logPlaceSelected(context: Context, place: PlaceAutocomplete?, source: String, cityId: Int) =
        l0.R0(context, place, source, cityId)

    fun lineNumber() = l0.k0()

    fun routeName() = l0.k0()

    fun getLineNumber() = l0.k0()

    /** Readies remote config before it is read (see l0.U). */
    fun prepare() = l0.U()

    /** Signs the user back in (anonymously when nobody is signed in) so a fresh ID token can follow. */
    fun refreshToken(activity: Activity) = l0.S0(activity)

    fun getDatabase(context: Context) = l0.Y(context)

    fun deletePlace(activity: Activity, place: FavPlace?) = l0.O(activity, place)

    fun makeSnackbar(view: View, text: Int, duration: Int) = l0.U0(view, text, duration)

    fun createMarkerBitmap(context: Context, color: Int, size: Float) = l0.y(context, color, size)

    fun dpToPx(dp: Float, context: Context) = l0.I(dp, context)

    fun distanceBetween(from: LatLng, to: LatLng) = l0.Q(from, to)

    fun createNotificationChannel(
        id: String, name: String, importance: Int, silent: Boolean, vibrate: Boolean,
        context: Context, manager: NotificationManager, groupId: String,
    ) = l0.L(id, name, importance, silent, vibrate, context, manager, groupId)

    /** A trip of a route ticked or unticked in the path picker (see l0.T). */
    fun interface PathSelectListener : l0.T

    /** An inbox message tapped in the messages list. */
    interface OnMessageClickListener {
        fun onMessageClick(msg: b)
    }
}
