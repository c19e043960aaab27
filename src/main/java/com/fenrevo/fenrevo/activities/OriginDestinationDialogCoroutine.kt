/*
 * Offers a tapped map point as the trip's origin or destination. start reads the city config and
 * returns silently when it is null. Otherwise it passes the point and config to M.a and shows the
 * result in a dialog opened on the UI thread. The origin button calls setPlaceFrom and the
 * destination button calls moveDestination; each then fits the map to the markers and dismisses
 * the dialog. The close button only dismisses.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.gms.maps.model.LatLng
import com.microsoft.clarity.d5.M
import com.fenrevo.fenrevo.objects.CityData
import pe.treep.app.R

object OriginDestinationDialogCoroutine {
    fun showOriginDestinationDialog(activity: SearchPreviewActivity, address: String, latLng: LatLng) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_select_origin_destination)

        val direction = dialog.findViewById<TextView>(R.id.direction)
        direction.text = address
        dialog.findViewById<TextView>(R.id.close_button).setOnClickListener { v: View -> dialog.dismiss() }

        val window = dialog.window
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog background.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val originButton = dialog.findViewById<AppCompatButton>(R.id.origin_button)
        originButton.setOnClickListener {
            // Passes a null name and false, unlike the current-location path, which passes a name
            // and true.
            activity.setPlaceFrom(null, latLng, false)
            activity.fitMapToMarkers()
            dialog.dismiss()
        }
        val destinationButton = dialog.findViewById<AppCompatButton>(R.id.destination_button)
        destinationButton.setOnClickListener {
            activity.moveDestination(latLng)
            activity.fitMapToMarkers()
            dialog.dismiss()
        }
        // The view bound as r is hidden as soon as the dialog opens, whichever button is pressed
        // later.
        activity.binding.r.visibility = View.GONE

        dialog.show()
    }

    // Resolves the address of the tapped point, then offers it as origin or destination
    suspend fun start(latLng: LatLng, activity: SearchPreviewActivity) {
        val config = CityData.instance.config ?: return
        val address = M.a(latLng, config, activity)
        // Dialog creation is posted to the UI thread because this suspend function may resume off
        // the main thread.
        activity.runOnUiThread { showOriginDestinationDialog(activity, address, latLng) }
    }
}
