/*
 * Builds a stop options sheet from values handed to a(), and turns the edit option into a
 * Firestore lookup followed by StopEditActivity. onCreateView reads those values to title the
 * sheet and choose its rows; each row dismisses the sheet, logs an event through
 * StopDetailsActivity.logStopEvent and then acts. editStop looks up the user's pending entry for
 * the stop and starts the editor with or without it.
 */
package com.microsoft.clarity.U4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.StopEditActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.addLineRow
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * Options of a stop: add a picture of it (where the city collects them) and suggest changes to it
 * (StopEditActivity), carrying on the user's pending suggestion for the stop when there is one.
 */
class x0 : BottomSheetDialogFragment() {

    /**
     * Filled only by a(), not from arguments; with the bare constructor the title is empty, no
     * picture row appears and the log and edit steps return without acting.
     */
    private var configCiudad: ConfigCiudad? = null
    private var stop: Stop? = null
    private var color: String? = null
    private var arrivals: List<StopArrival> = emptyList()
    private var takePicture: (() -> Unit)? = null
    private var host: Activity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_line_options, container, false)
        view.findViewById<TextView>(R.id.options_title).text = stop?.stopName
        val options = view.findViewById<LinearLayout>(R.id.options_container)
        // Compared with true so that a null config or conf hides the picture row instead of
        // showing it.
        if (configCiudad?.conf?.stopPicturesEnabled == true) {
            addLineRow(options, LineRow(getString(R.string.lines_add_stop_picture), iconRes = R.drawable.ic_photo_camera_white_24px) {
                dismiss()
                log("stop_details_add_picture_button")
                takePicture?.invoke()
            })
        }
        addLineRow(options, LineRow(getString(R.string.lines_edit_stop), iconRes = R.drawable.ic_round_my_location_24px) {
            dismiss()
            log("stop_edit_button")
            host?.let { editStop(it) }
        })
        return view
    }

    private fun log(event: String) {
        val config = configCiudad ?: return
        val stop = stop ?: return
        StopDetailsActivity.logStopEvent(config, stop, color ?: "", event, null, host)
    }

    /** Opens the stop editor, with the user's pending suggestion for this stop if there is one. */
    private fun editStop(activity: Activity) {
        val stop = stop ?: return
        // When l0.B1 rejects the activity, l0.o1 is called instead and no query or editor follows.
        if (!l0.B1(activity)) {
            l0.o1(activity, false, true)
            return
        }
        // Matches at most one document for this user, this stop and status pending; with nobody
        // signed in the uid compared is null.
        l0.h0().collection("global/maintenance/stops")
            .whereEqualTo("user_id", FirebaseAuth.getInstance().currentUser?.uid)
            .whereEqualTo("stop_id", stop.stopId)
            .whereEqualTo("status", "pending")
            .limit(1)
            .get()
            .addOnCompleteListener { task ->
                val pending = if (task.isSuccessful) task.result?.documents?.firstOrNull() else null
                // The sheet is already dismissed when this runs, so the intent is started on the
                // activity passed in; a failed query counts as no pending entry and the editor
                // still opens.
                val intent = Intent(activity, StopEditActivity::class.java)
                intent.putExtra("extra-config-ciudad", configCiudad)
                intent.putExtra("extra-stop", stop)
                intent.putExtra("extra-color", color)
                intent.putExtra("extra-stop-arrivals", Bundle().apply { putParcelableArrayList("stop_arrivals", ArrayList(arrivals)) })
                // The lines of a pending suggestion are the stop's lines whose paths it keeps; none
                // means it only moves the stop, and the editor starts from the stop's own lines.
                val editArrivals = ArrayList<StopArrival>()
                if (pending != null) {
                    intent.putExtra("extra-id-report-stop", pending.id)
                    pending.getGeoPoint("location")?.let { intent.putExtra("extra-latlng-stop", LatLng(it.latitude, it.longitude)) }
                    val paths = (pending.get("arrivals_after_change") as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("path_id") }
                    // Example: arrivals on shapes A, B and C with path_id values [A, C] in the
                    // pending entry give edit arrivals for A and C; entries that are not maps or
                    // lack path_id are dropped.
                    if (paths != null) editArrivals.addAll(arrivals.filter { it.trip.shapeId in paths })
                } else {
                    // Without a pending entry the report id is sent empty and no location is
                    // added.
                    intent.putExtra("extra-id-report-stop", "")
                }
                // Always sent, and empty when there is no pending entry or it has no
                // arrivals_after_change list.
                intent.putExtra("extra-edit-stop-arrivals", Bundle().apply { putParcelableArrayList("stop_edit_arrivals", editArrivals) })
                activity.startActivity(intent)
            }
    }

    companion object {
        @JvmStatic
        fun a(
            configCiudad: ConfigCiudad,
            stop: Stop,
            color: String,
            arrivals: List<StopArrival>,
            takePicture: () -> Unit,
            activity: Activity
        ): x0 = x0().apply {
            this.configCiudad = configCiudad
            this.stop = stop
            this.color = color
            this.arrivals = arrivals
            this.takePicture = takePicture
            this.host = activity
        }
    }
}
