package com.microsoft.clarity.N4

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import pe.treep.app.R

/**
 * The info window of the home map's markers: the marker's title and snippet (a recharge spot's
 * address, an ad's description). Markers without a title show none.
 */
class J1(private val activity: Activity) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? = null

    override fun getInfoContents(marker: Marker): View? {
        if (marker.title.isNullOrEmpty()) return null
        val view = activity.layoutInflater.inflate(R.layout.map_info_window, null)
        view.findViewById<TextView>(R.id.info_window_title).text = marker.title
        val snippet = view.findViewById<TextView>(R.id.info_window_snippet)
        snippet.text = marker.snippet
        snippet.visibility = if (marker.snippet.isNullOrEmpty()) View.GONE else View.VISIBLE
        return view
    }
}
