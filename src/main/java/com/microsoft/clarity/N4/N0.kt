/*
 * Fills an address box's dropdown from a geocoder query run for each typed text. The filter builds
 * the request from the text and the current config, which l may swap at any time. It reads the
 * JSON "features" into places and replaces the adapter's contents with them. A failed request is
 * recorded and yields an empty list.
 */
package com.microsoft.clarity.N4

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.Filter
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.c5.n

/**
 * The suggestions of an address search box: the places of the city ([l] changes it) whose name
 * matches what is typed, from the city's Photon geocoder (biased towards the city's centre).
 */
class N0(activity: Activity, private var config: ConfigCiudad?) :
    ArrayAdapter<PlaceAutocomplete>(activity, android.R.layout.simple_dropdown_item_1line) {

    /** The suggestions now come from the city of [config]. */
    fun l(config: ConfigCiudad?) {
        this.config = config
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // Text is trimmed first, so "  ab " counts as two characters and is not searched.
            val text = constraint?.toString()?.trim() ?: ""
            // The results returned here have null values, so publishResults leaves the dropdown as
            // it was.
            if (text.length < MIN_CHARS) return results
            val places = ArrayList<PlaceAutocomplete>()
            try {
                val city = config
                val url = n.photonUrl(city, context, "api")
                    .addQueryParameter("q", if (city?.cityName != null) "$text, ${city.cityName}" else text)
                    .addQueryParameter("limit", LIMIT.toString())
                // The lat and lon parameters are added only when there is a config.
                if (city != null) {
                    url.addQueryParameter("lat", city.mapConf.mapCenterLat.toString())
                    url.addQueryParameter("lon", city.mapConf.mapCenterLng.toString())
                }
                val features = n.getJson(url.build()).optJSONArray("features")
                // A response without "features" adds no places.
                for (i in 0 until (features?.length() ?: 0)) {
                    places.add(PlaceAutocomplete(features!!.getJSONObject(i), false, "photon_ualabee"))
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            results.values = places
            results.count = places.size
            return results
        }

        // An empty list from a failed search clears the dropdown, while null values keep it.
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            @Suppress("UNCHECKED_CAST")
            val places = results?.values as? List<PlaceAutocomplete> ?: return
            clear()
            addAll(places)
            notifyDataSetChanged()
        }

        // The box is filled with the place's toString.
        override fun convertResultToString(resultValue: Any?): CharSequence = resultValue?.toString() ?: ""
    }

    companion object {
        private const val MIN_CHARS = 3
        private const val LIMIT = 8
    }
}
