/*
 * Holds a level's id, icon, name, color and score, and can be built from a Firestore document.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.parcelize.Parcelize

@Parcelize
data class Level(
    var id: String?,
    var icon: String?,
    var name: String?,
    var color: String?,
    var score: Long?
): Parcelable
{
    // The id comes from the document's own id rather than a stored field, and a missing field
    // leaves its property null.
    constructor(documentSnapshot: DocumentSnapshot): this (
        id = documentSnapshot.id,
        icon = documentSnapshot.getString("icon"),
        name = documentSnapshot.getString("name"),
        color = documentSnapshot.getString("color"),
        score = documentSnapshot.getLong("score")
    )
}
