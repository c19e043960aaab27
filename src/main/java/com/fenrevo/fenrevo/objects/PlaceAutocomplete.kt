/*
 * Turns one place-search suggestion into a single shape: a Places prediction, an
 * AmazonLocationPlace, or a GeoJSON object from HERE or Photon. Each source fills name, address
 * parts, coordinates and a distance in kilometres rounded to two decimals, measured from
 * UalabeeUser's current location where one is known. Instances sort by distance through compareTo
 * and are equal by placeId. They are passed as a Parcelable whose write and read orders must
 * match. completePlaceDetails can fetch a missing location for Places-sourced entries before the
 * coordinates are used.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.style.StyleSpan
import android.util.Log
import com.amplifyframework.geo.location.models.AmazonLocationPlace
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.microsoft.clarity.d5.c
import com.microsoft.clarity.d5.l0
import java.math.BigDecimal
import org.json.JSONObject

class PlaceAutocomplete : Comparable<PlaceAutocomplete?>, Parcelable {
    /**
     * Equality and hashing use only this id; remoteId is the id that completePlaceDetails sends to
     * the Places fetch.
     */
    var placeId: String? = ""
    var moreButton = false
    var street: String? = null
    var name: String? = null
    var city: String? = null
    var state: String? = null
    var location: LatLng? = null
    var housenumber: String? = null
    var category: String? = null
    /**
     * Kilometres; MORE_BUTTON_DISTANCE when no constructor sets it, and -1 from the Places and
     * GeoJSON constructors when there is no distance to use.
     */
    var distance = MORE_BUTTON_DISTANCE
    var fromHistory = false
    var remoteId: String? = ""
    var provider: String? = ""

    /**
     * location is never set here, which leaves the entry eligible for the fetch in
     * completePlaceDetails.
     */
    constructor(prediction: AutocompletePrediction?, provider: String) {
        try {
            this.provider = provider

            val textSpan = StyleSpan(0)

            // With a null prediction the safe call yields null, and toString() turns that into the
            // text "null"; the toString override below treats that text as a missing name.
            name = prediction?.getPrimaryText(textSpan).toString()
            city = prediction?.getSecondaryText(textSpan).toString()

            placeId = prediction?.placeId
            remoteId = prediction?.placeId
            // get(0) throws on an empty types list, and the catch then keeps any fields already
            // set while distance stays MORE_BUTTON_DISTANCE.
            category = prediction?.types?.get(0)
            // distanceMeters is an Int, so it is divided by 1000.0 to keep the fraction: 1530 m
            // gives 1.53. A missing distance gives -1, the same "unknown" marker the other
            // constructors use.
            val rawDist = prediction?.distanceMeters?.div(1000.0) ?: -1.0
            // Building the BigDecimal from the text form rounds on the printed digits, so 1.525
            // becomes 1.53 rather than 1.52 from its binary value.
            distance = BigDecimal(rawDist.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(place: AmazonLocationPlace) {
        // Keeps the label up to its first comma, so "Main St 5, Springfield" gives "Main St 5"; a
        // null label leaves name null.
        name = place.label?.split(",")?.get(0)
        provider = "aws_here_maps_autocomplete"

        // The two coordinates go to l0.Q; with no user location, -1 is used instead, and either
        // value is divided by 1000.0 before rounding.
        val rawDist = (UalabeeUser.getInstance().location?.let {
            l0.Q(LatLng(it.latitude, it.longitude),
                LatLng(place.coordinates.latitude, place.coordinates.longitude)
            )
        } ?: -1) / 1000.0

        distance = BigDecimal(rawDist).setScale(2, BigDecimal.ROUND_HALF_UP).toFloat()
        street = place.street
        housenumber = place.addressNumber
        location = LatLng(place.coordinates.latitude, place.coordinates.longitude)
        category = ""
        state = place.region
        city = place.subRegion
        // Both ids come from the place object's hashCode, so equals compares entries by that
        // value.
        remoteId = place.hashCode().toString()
        placeId = place.hashCode().toString()
    }

    constructor(
        geoJson: JSONObject,
        heremapsRequestSuccessful: Boolean,
        selectedPlaceProvider: String
    ) {
        provider = ""
        // Set before any parsing so that a branch that throws, or an unmatched provider, leaves
        // -1.
        distance = -1f
        // This local shadows the property, which is why the assignment below needs this.provider;
        // a successful HERE request overrides selectedPlaceProvider.
        val provider = if (heremapsRequestSuccessful) "here_maps_autocomplete" else selectedPlaceProvider

        this.provider = provider
        when (provider) {
            "here_maps_autocomplete" -> try {
                if (geoJson.has("title")) name = geoJson.getString("title")

                if (geoJson.has("vicinity")) {
                    street = geoJson.getString("vicinity")
                    city = geoJson.getString("vicinity")
                    // Keeps only the text after the last space, so a vicinity of "Calle 5 Madrid"
                    // gives city "Madrid" while street keeps the full text.
                    if (city!!.contains(" ")) city =
                        city!!.substring(city!!.lastIndexOf(" ") + 1)
                }
                if (geoJson.has("resultType")) category = geoJson.getString("resultType")
                // HERE gives position as [latitude, longitude]; if the key is missing this throws,
                // and fields set above keep their values.
                val rawLoc = geoJson.getJSONArray("position")
                location = LatLng(rawLoc.getDouble(0), rawLoc.getDouble(1))
                val userLocation = UalabeeUser.getInstance().location
                if (userLocation == null) {
                    distance = -1f
                } else {
                    val anchorLoc = Location("")
                    anchorLoc.latitude = location!!.latitude
                    anchorLoc.longitude = location!!.longitude
                    anchorLoc.altitude = 0.0
                    // distanceTo returns metres, so 1534.7 m becomes 1.5347 km and rounds to 1.53.
                    val d = anchorLoc.distanceTo(userLocation) / 1000 // distance in km
                    distance = BigDecimal(d.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
                        .toFloat()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            "photon_ualabee" -> try {
                val propArr = geoJson.getJSONObject("properties")
                // getLong throws when osm_id is missing, and because this runs first the catch
                // then leaves every field except provider and distance at its default.
                remoteId = propArr.getLong("osm_id").toString()
                placeId = propArr.getLong("osm_id").toString()
                if (propArr.has("name")) name = propArr.getString("name")
                if (propArr.has("street")) street = propArr.getString("street")
                if (propArr.has("city")) city = propArr.getString("city")
                if (propArr.has("state")) state = propArr.getString("state")
                if (propArr.has("osm_value")) category = propArr.getString("osm_value")
                if (propArr.has("housenumber")) housenumber = propArr.getString("housenumber")
                val geoPisition = geoJson.getJSONObject("geometry").getJSONArray("coordinates")
                // GeoJSON coordinates are [longitude, latitude], the reverse of HERE's order,
                // hence index 1 before 0.
                location = LatLng(geoPisition.getDouble(1), geoPisition.getDouble(0))
                val userLocation = UalabeeUser.getInstance().location
                if (userLocation == null) {
                    distance = -1f
                } else {
                    val anchorLoc = Location("")
                    anchorLoc.latitude = location!!.latitude
                    anchorLoc.longitude = location!!.longitude
                    anchorLoc.altitude = 0.0
                    val d = anchorLoc.distanceTo(userLocation) / 1000 // distance in km
                    distance = BigDecimal(d.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
                        .toFloat()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            "photon_komoot" -> {
                // Same mapping as photon_ualabee.
                try {
                    val propArr = geoJson.getJSONObject("properties")

                    remoteId = propArr.getLong("osm_id").toString()
                    placeId = propArr.getLong("osm_id").toString()
                    if (propArr.has("name")) name = propArr.getString("name")
                    if (propArr.has("street")) street = propArr.getString("street")
                    if (propArr.has("city")) city = propArr.getString("city")
                    if (propArr.has("state")) state = propArr.getString("state")
                    if (propArr.has("osm_value")) category = propArr.getString("osm_value")
                    if (propArr.has("housenumber")) housenumber = propArr.getString("housenumber")
                    val geoPisition = geoJson.getJSONObject("geometry").getJSONArray("coordinates")
                    location = LatLng(geoPisition.getDouble(1), geoPisition.getDouble(0))
                    val userLocation = UalabeeUser.getInstance().location
                    if (userLocation == null) {
                        distance = -1f
                    } else {
                        val anchorLoc = Location("")
                        anchorLoc.latitude = location!!.latitude
                        anchorLoc.longitude = location!!.longitude
                        anchorLoc.altitude = 0.0
                        val d = anchorLoc.distanceTo(userLocation) / 1000 // distance in km
                        distance = BigDecimal(d.toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
                            .toFloat()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }

    /**
     * Resolves immediately with this entry unless a Places lookup is needed; otherwise the task
     * completes when fetchPlace answers.
     */
    fun completePlaceDetails(context: Context): Task<PlaceAutocomplete> {

        val result = TaskCompletionSource<PlaceAutocomplete>()
        val url = this.remoteId
        // A lookup runs only for Places-sourced entries that have a remote id and no coordinates
        // yet, so an entry whose location is already set returns at once.
        if (provider == "google_places_autocomplete" && !url.isNullOrEmpty() && this.location == null) {
            // Specify the fields to return.
            val placeFields = listOf(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.ADDRESS_COMPONENTS)

// Construct a request object, passing the place ID and fields array.
            val request = FetchPlaceRequest.newInstance(url, placeFields)

            val placesClient = Places.createClient(context)

// Hand a new autocomplete session token over.
            val token = AutocompleteSessionToken.newInstance()
            c.o(token)

            placesClient.fetchPlace(request)
                .addOnSuccessListener { response: FetchPlaceResponse ->
                    val place = response.place
                    Log.i(this::class.java.name, "Place found: ${place.displayName}")
                    // Only location is copied from the response; name and address fields keep
                    // their prediction values.
                    location = place.location
                    result.trySetResult(this)
                }.addOnFailureListener { exception: Exception ->
                    if (exception is ApiException) {
                        Log.e(this::class.java.name, "Place not found: ${exception.message}")
                        // An ApiException is handed to the task's listeners.
                        result.trySetException(exception)
                    }
                }
        } else {
            result.trySetResult(this)
        }

        return result.task
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means inserting
     * it at the same position in both.
     */
    constructor(parcel: Parcel) {
        moreButton = parcel.readByte() != 0.toByte()
        street = parcel.readString()
        placeId = parcel.readString()
        name = parcel.readString()
        city = parcel.readString()
        state = parcel.readString()
        location = parcel.readValue(LatLng::class.java.classLoader) as LatLng?
        housenumber = parcel.readString()
        category = parcel.readString()
        distance = parcel.readFloat()
        fromHistory = parcel.readByte() != 0.toByte()
        remoteId = parcel.readString()
        provider = parcel.readString()
    }

    constructor()

    /**
     * Two entries with null placeIds, or with the default empty id, count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return if(other is PlaceAutocomplete)
            other.placeId == placeId
        else
            false
    }

    override fun hashCode(): Int {
        // Only placeId is hashed, matching equals.
        return placeId?.hashCode() ?: 0
    }

    override fun toString(): String {
        // Without a usable name, falls back to street and house number, so street "Main" with
        // housenumber "12" gives "Main 12", and no street gives an empty string.
        if (name == null || name!!.isEmpty() || name == "null") {
            return if (street != null) {
                if (housenumber != null) {
                    "$street $housenumber"
                } else {
                    "$street"
                }
            } else ""
        }
        return "$name"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must mirror the Parcel constructor; a mismatch shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (moreButton) 1 else 0)
        parcel.writeString(street)
        parcel.writeString(placeId)
        parcel.writeString(name)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeValue(location)
        parcel.writeString(housenumber)
        parcel.writeString(category)
        parcel.writeFloat(distance)
        parcel.writeByte(if (fromHistory) 1 else 0)
        parcel.writeString(remoteId)
        parcel.writeString(provider)
    }

    /**
     * Compares in metres truncated to Int: 1.53 km against 1.52 km gives 10. MORE_BUTTON_DISTANCE
     * times 1000 overflows to infinity, which converts to Int.MAX_VALUE, so a more-button entry
     * sorts after real distances. Two such entries give NaN, which converts to 0. A null other
     * counts as distance 0.
     */
    override fun compareTo(other: PlaceAutocomplete?): Int {
        val scaled = (other?.distance ?: 0f) * 1000
        // Entries are ordered by distance, compared in metres.
        val cmp = distance * 1000 - scaled
        return cmp.toInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceAutocomplete> =
            object : Parcelable.Creator<PlaceAutocomplete> {
                override fun createFromParcel(parcel: Parcel): PlaceAutocomplete {
                    return PlaceAutocomplete(parcel)
                }

                override fun newArray(size: Int): Array<PlaceAutocomplete?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * As the largest Float, this default distance places entries that keep it last when
         * sorted.
         */
        const val MORE_BUTTON_DISTANCE = Float.MAX_VALUE
    }
}
