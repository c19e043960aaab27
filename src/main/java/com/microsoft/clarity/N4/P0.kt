/*
 * Lists places for the search screen, switching between the recent places and search results. The
 * list runs from i or j to search, then a coroutine and show, which replaces the rows. Each search
 * is stored in the static PlacesActivity.activeJob and cancels the one before it, so only the
 * latest text fills the list. The static superMode and a weak reference to the newest adapter let
 * e rerun the current text with the other provider.
 */
package com.microsoft.clarity.N4

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amplifyframework.core.Amplify
import com.amplifyframework.geo.location.models.AmazonLocationPlace
import com.amplifyframework.geo.models.Coordinates
import com.amplifyframework.geo.models.SearchArea
import com.amplifyframework.geo.options.GeoSearchByTextOptions
import com.fenrevo.fenrevo.activities.PlacesActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.c5.n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pe.treep.app.R
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Locale
import kotlin.coroutines.resume

/**
 * The places list of the search screen: the recent places ([i]) while nothing is typed, otherwise
 * the places matching the text ([j]): recent places that match, then the city's Photon geocoder,
 * or in "super mode" ([e]) the HERE data of Amazon Location through Amplify. Each search runs as
 * PlacesActivity.activeJob; a tapped row goes to the listener.
 */
class P0(
    private val comparator: Comparator<PlaceAutocomplete>,
    private val config: ConfigCiudad,
    private val activity: Activity,
    private val listener: d
) : RecyclerView.Adapter<P0.Holder>() {

    /** Receives the place the user tapped. */
    interface d {
        /**
         * Gets the place of the tapped row.
         */
        fun l(tempPlaceAutocomplete: PlaceAutocomplete)
    }

    /**
     * The root of item_sugerencia must be a TextView, because it is cast to one.
     */
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val places = ArrayList<PlaceAutocomplete>()
    /**
     * Kept so later searches can list the matching recent places before the geocoder results.
     */
    private var recentPlaces: List<PlaceAutocomplete> = emptyList()
    /**
     * Stored so e can search the same text again.
     */
    private var query = ""

    init {
        // Each new adapter replaces the one e reaches. The weak reference does not keep an old
        // screen alive.
        current = WeakReference(this)
    }

    /** Shows the recent places. */
    fun i(recent: List<PlaceAutocomplete?>) {
        recentPlaces = recent.filterNotNull()
        // The list change is posted to the UI thread, since notifyDataSetChanged must run there.
        activity.runOnUiThread { show(recentPlaces) }
    }

    /** Searches the places that match [text] (already without accents); blank text searches nothing. */
    fun j(text: String) {
        query = text.trim()
        search()
    }

    private fun search() {
        // The earlier job is cancelled even for blank text, so a pending search cannot overwrite
        // the list. The rows shown stay as they are.
        PlacesActivity.activeJob?.cancel()
        val text = query
        if (text.isEmpty()) return
        // The mode is read once, so a later switch does not change a search already started.
        val here = superMode
        PlacesActivity.activeJob = GlobalScope.launch(Dispatchers.Main) {
            // Typing cancels the job, so only the text the user stops at is searched.
            if (!here) delay(TYPING_PAUSE_MS)
            val found = ArrayList<PlaceAutocomplete>()
            val key = plain(text)
            // Recent places and the text are both stripped of accents and lower-cased. For
            // example, "Bogotá" matches "bogo".
            recentPlaces.filterTo(found) { plain(it.toString()).contains(key) }
            // The network call runs on the IO dispatcher, and the job comes back to Main to change
            // the list.
            found.addAll(withContext(Dispatchers.IO) { if (here) hereSearch(text) else photonSearch(text) })
            // The whole list is sorted, so the comparator sets the final order. The sort is
            // stable, so recent places stay first among equal places.
            found.sortWith(comparator)
            show(found)
        }
    }

    private fun photonSearch(text: String): List<PlaceAutocomplete> {
        val found = ArrayList<PlaceAutocomplete>()
        try {
            val url = n.photonUrl(config, activity, "api")
                .addQueryParameter("q", "$text, ${config.cityName}")
                .addQueryParameter("limit", LIMIT.toString())
                .addQueryParameter("lat", config.mapConf.mapCenterLat.toString())
                .addQueryParameter("lon", config.mapConf.mapCenterLng.toString())
                .addQueryParameter("location_bias_scale", "2")
                .build()
            // The provider name given to each place depends on the country's id.
            val provider = if (config.country?.id == 4) "photon_komoot" else "photon_ualabee"
            val features = n.getJson(url).optJSONArray("features")
            for (k in 0 until (features?.length() ?: 0)) {
                found.add(PlaceAutocomplete(features!!.getJSONObject(k), false, provider))
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return found
    }

    /**
     * Turns the callback search into a suspending call. Each resume checks isActive, so the
     * coroutine resumes at most once and not after it is cancelled.
     */
    private suspend fun hereSearch(text: String): List<PlaceAutocomplete> = suspendCancellableCoroutine { done ->
        val options = GeoSearchByTextOptions.builder()
            .maxResults(LIMIT)
            .searchArea(SearchArea.near(Coordinates(config.mapConf.mapCenterLat, config.mapConf.mapCenterLng)))
            .build()
        try {
            // Only AmazonLocationPlace results are kept. An error or a thrown exception ends in an
            // empty list, so the recent matches still show.
            Amplify.Geo.searchByText(text, options, { result ->
                if (done.isActive) done.resume(result.places.filterIsInstance<AmazonLocationPlace>().map { PlaceAutocomplete(it) })
            }, { error ->
                FirebaseCrashlytics.getInstance().recordException(error)
                if (done.isActive) done.resume(emptyList())
            })
        } catch (e: Exception) {
            // Amplify isn't configured.
            FirebaseCrashlytics.getInstance().recordException(e)
            if (done.isActive) done.resume(emptyList())
        }
    }

    private fun show(list: List<PlaceAutocomplete>) {
        places.clear()
        places.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = places.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_sugerencia, parent, false) as TextView)

    /**
     * The place's name is in bold. The next line joins the street and house number with a space,
     * then adds the city after a comma. Parts that are blank or equal to the name are dropped. For
     * example, "Plaza Mayor", "Jr. Junín", "12", "Lima" gives "Jr. Junín 12, Lima" under the name.
     * A distance line follows for non-negative distances other than MORE_BUTTON_DISTANCE.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val place = places[position]
        val text = SpannableStringBuilder(place.toString())
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val street = listOfNotNull(place.street, place.housenumber).joinToString(" ")
        val detail = listOf(street, place.city ?: "").filter { it.isNotBlank() && it != place.toString() }
            .joinToString(", ")
        if (detail.isNotEmpty()) text.append("\n").append(detail)
        if (place.distance >= 0 && place.distance != PlaceAutocomplete.MORE_BUTTON_DISTANCE) {
            text.append("\n").append(activity.getString(R.string.plan_distance_km, place.distance))
        }
        holder.text.text = text
        holder.text.setOnClickListener { listener.l(place) }
    }

    companion object {
        private const val LIMIT = 10
        private const val TYPING_PAUSE_MS = 250L

        /**
         * Shared by all instances, so the mode outlasts a single screen.
         */
        private var superMode = false
        private var current: WeakReference<P0>? = null

        /**
         * Splits accented letters into base letter and combining mark, drops the marks and
         * lower-cases with Locale.ROOT, so matching does not depend on the device language.
         */
        private fun plain(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "").lowercase(Locale.ROOT)

        /**
         * Switches "super mode" (the HERE search) on or off. Switching it on searches the current
         * text again that way, as PlacesActivity.activeJob.
         */
        fun e(enabled: Boolean) {
            superMode = enabled
            // Only switching the mode on starts a new search. Switching it off keeps the rows
            // until the next search.
            if (enabled) current?.get()?.search()
        }

        /** The icon of a kind of place: home, work, another saved place or any place. */
        fun c(placeType: String?, context: Context): Int = when (placeType) {
            "home", "saved_place_home" -> R.drawable.ic_place_home
            "work", "saved_place_work" -> R.drawable.ic_place_work
            "saved_place" -> R.drawable.ic_place_saved
            else -> R.drawable.new_marker_b
        }
    }
}
