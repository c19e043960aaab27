package com.microsoft.clarity.N4

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fenrevo.fenrevo.activities.PlacePickerActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.Stop
import com.google.firebase.firestore.GeoPoint
import pe.treep.app.R

/*
 * The rows shared by the home map's favourite lists (z0, g0 and the edit sheet U4.v): the places
 * (home, work, saved places and the "add a place" entry), then the favourite stops.
 */

internal const val ADD_PLACE_PLACEHOLDER = "add_place_placeholder"

/** The places, then the stops of [stops] (a list the screen fills with Stop objects). */
internal fun favoriteItems(places: List<FavPlace?>, stops: List<*>?): List<Any> =
    places.filterNotNull() + (stops?.filterIsInstance<Stop>() ?: emptyList())

/** Home and work start as entries at (0, 0) until the user sets them. */
internal fun FavPlace.isUnset(): Boolean = location == null || location == GeoPoint(0.0, 0.0)

/** Fills a row of item_fav_place; [hint] tints home and work while they are still unset. */
internal fun bindFavoriteRow(row: View, item: Any, showAddress: Boolean, hint: Boolean) {
    val context = row.context
    val name = row.findViewById<TextView>(R.id.fav_place_name)
    val address = row.findViewById<TextView>(R.id.fav_place_address)
    var highlighted = false
    if (item is FavPlace) {
        when {
            item.type == ADD_PLACE_PLACEHOLDER -> {
                name.text = context.getString(R.string.fav_place_add)
                address.text = ""
            }
            item.isUnset() -> {
                name.text = item.name
                address.text = context.getString(R.string.fav_place_not_set)
                highlighted = hint
            }
            else -> {
                name.text = item.name
                address.text = item.address
            }
        }
    } else if (item is Stop) {
        name.text = item.stopName
        address.text = context.getString(R.string.fav_stop_label)
    }
    address.visibility = if (showAddress || (item is FavPlace && item.isUnset())) View.VISIBLE else View.GONE
    row.setBackgroundColor(
        if (highlighted) ContextCompat.getColor(context, R.color.ualabee_main_color_15)
        else ContextCompat.getColor(context, R.color.transparent)
    )
}

/** Opens the place picker to add a favourite place (its result comes back with request code 5). */
internal fun openAddPlace(activity: Activity, config: ConfigCiudad?) {
    val intent = Intent(activity, PlacePickerActivity::class.java)
    intent.putExtra("extra-config-ciudad", config)
    intent.putExtra("extra-from-places", false)
    intent.putExtra("extra-place-type", ADD_PLACE_PLACEHOLDER)
    activity.startActivityForResult(intent, 5)
}

/** Opens a favourite stop's arrivals (its result comes back with request code 26). */
internal fun openStopDetails(activity: Activity, stop: Stop, config: ConfigCiudad?) {
    val intent = Intent(activity, StopDetailsActivity::class.java)
    intent.putExtra("extra-stop", stop)
    intent.putExtra("extra-color", stop.transportType?.color)
    intent.putExtra("extra-config-ciudad", config)
    activity.startActivityForResult(intent, 26)
}

/** A favourite stop as a saved place at its position, for screens that only take places. */
internal fun Stop.asFavPlace(config: ConfigCiudad?): FavPlace {
    val position = getLatLng()
    return FavPlace(
        stopId ?: "", stopName ?: "", GeoPoint(position?.latitude ?: 0.0, position?.longitude ?: 0.0),
        config?.cityId ?: -1, "saved_place", stopName
    )
}

/** The activity behind a view's context (dialogs and sheets wrap it). */
internal fun Context.asActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
