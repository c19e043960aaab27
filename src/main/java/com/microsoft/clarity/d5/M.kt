package com.microsoft.clarity.d5

import android.app.Activity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Tasks
import com.microsoft.clarity.c5.x
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * The address of a point on the map.
 */
class M {

    companion object {
        /**
         * The address at [latLng] in the city, by reverse geocoding; the coordinates themselves
         * when no address is found.
         */
        @JvmStatic
        suspend fun a(latLng: LatLng, config: ConfigCiudad, activity: Activity): String = withContext(Dispatchers.IO) {
            val address = try {
                Tasks.await(x.b(config, latLng, activity, null))?.optString("address")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (address.isNullOrEmpty()) {
                String.format(Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude)
            } else {
                address
            }
        }
    }
}
