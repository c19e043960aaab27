/*
 * Holds one point of a route leg: coordinates, a name, a vertex type, optional stop identifiers
 * and times, and an affected flag.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Both annotations work from the primary constructor's properties, so every field here is carried
 * whether the point is serialized or parcelled.
 */
@Serializable
@Parcelize
data class LegPoint(
    var arrival: Long? = null,
    var departure: Long? = null,
    var lat: Double,
    var lon: Double,
    var name: String,
    var stopId: String? = null,
    var stopIndex: Int? = null,
    var stopSequence: Int? = null,
    var vertexType: String,
    var affected: Boolean = false
) : Parcelable {
    // Empty point with placeholder coordinates
    constructor() : this(null, null, -1.0, -1.0, "", null, null, null, "")
}
