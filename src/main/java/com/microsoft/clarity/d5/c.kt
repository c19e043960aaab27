package com.microsoft.clarity.d5

import android.app.Activity
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.microsoft.clarity.T4.d

/**
 * Place search: the autocomplete session, which geocoder serves the search, the city's search
 * area and the search history.
 */
class c {

    companion object {
        @Volatile
        private var sessionToken: AutocompleteSessionToken? = null

        /** Brings the search results list back to its first result after the results change. */
        @JvmStatic
        fun c(resultsView: View, activity: Activity) {
            if (resultsView is RecyclerView && !activity.isFinishing) {
                resultsView.scrollToPosition(0)
            }
        }

        /** The id of the current autocomplete session, started on first use. */
        @JvmStatic
        fun g(activity: Activity): String {
            val token = sessionToken ?: AutocompleteSessionToken.newInstance().also { sessionToken = it }
            return token.toString()
        }

        /** Starts a new autocomplete session with [token] (the previous one is over). */
        @JvmStatic
        fun o(token: AutocompleteSessionToken?) {
            sessionToken = token
        }

        /** The city's area, from the corners of its map. */
        @JvmStatic
        fun j(config: ConfigCiudad): LatLngBounds {
            val map = config.mapConf
            return LatLngBounds.builder()
                .include(LatLng(map.mapSouthwestLat, map.mapSouthwestLng))
                .include(LatLng(map.mapNortheastLat, map.mapNortheastLng))
                .build()
        }

        /**
         * Whether the search may use the HERE geocoder: the requests counted so far are below the
         * limit (both from the global/promo document, kept in preferences).
         */
        @JvmStatic
        fun m(activity: Activity): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            return prefs.getLong("here-maps-request-count", 0L) < prefs.getLong("here-maps-request-limit", 0L)
        }

        /** Keeps a searched place in the search history of the city. */
        @JvmStatic
        fun n(record: d, config: ConfigCiudad?, activity: Activity) {
            if (config != null) {
                record.s(config.cityId)
                record.r(config.cityName)
            }
            val database = l0.Y(activity.applicationContext)
            Thread {
                try {
                    database.searchHistoryDao().insert(record)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }
}
