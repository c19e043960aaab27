package com.microsoft.clarity.c5

import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.SetOptions
import com.microsoft.clarity.d5.l0

/**
 * Keeps a place that an outside search provider found and the user chose in the app's own place
 * list (Firestore global/places/selected_places, one document per provider and place id), so the
 * places users go to are known to the app.
 */
class W {

    companion object {
        @JvmStatic
        fun b(place: PlaceAutocomplete, cityId: Int?): Task<Void> {
            val location = place.location ?: return Tasks.forResult(null)
            val data = hashMapOf<String, Any?>(
                "name" to place.toString(),
                "street" to place.street,
                "housenumber" to place.housenumber,
                "city" to place.city,
                "state" to place.state,
                "category" to place.category,
                "provider" to place.provider,
                "place_id" to place.placeId,
                "location" to GeoPoint(location.latitude, location.longitude),
                "city_id" to cityId,
                "updated_at" to FieldValue.serverTimestamp()
            )
            return l0.h0().collection("global/places/selected_places")
                .document("${place.provider}_${place.placeId}")
                .set(data, SetOptions.merge())
        }
    }
}
