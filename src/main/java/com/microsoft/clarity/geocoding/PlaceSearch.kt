package com.microsoft.clarity.geocoding

import android.app.Activity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.microsoft.clarity.c5.n
import com.microsoft.clarity.c5.t
import com.microsoft.clarity.c5.x
import org.json.JSONObject

/** Place search of the city by text, through HERE while its request quota lasts (see c5.t). */
object HereMapsSearch {
    fun search(config: ConfigCiudad?, query: String, hereAvailable: Boolean, activity: Activity): Task<JSONObject?> =
        t.b(config, query, hereAvailable, activity).continueWith { it.result }
}

/** Position of an address typed in the city (see c5.n). */
object PlaceAddressSearch {
    fun search(config: ConfigCiudad?, address: String, activity: Activity) = n.b(config, address, activity)
}

/** Address of a point of the map (see c5.x). */
object ReverseGeocoder {
    fun geocode(config: ConfigCiudad?, position: LatLng, activity: Activity, cancellationToken: CancellationToken?): Task<JSONObject?> =
        x.b(config, position, activity, cancellationToken).continueWith { it.result }
}
