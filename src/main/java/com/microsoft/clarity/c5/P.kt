/*
 * Queries Firestore for the city's routine documents, orders them by "position", and decodes each
 * routine's JSON text.
 */
package com.microsoft.clarity.c5

import android.content.Context
import com.fenrevo.fenrevo.objects.Routine
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.serialization.json.Json

/**
 * Loads the signed-in user's routines of a city, as the routines setup saves them
 * (users/{uid}/routines, field "routine": the Routine as JSON), departure first.
 */
class P {

    companion object {
        @JvmStatic
        fun b(cityId: Int, context: Context): Task<ArrayList<Routine>> {
            // Without a signed-in user, the task completes with an empty list instead of failing.
            val user = FirebaseAuth.getInstance().currentUser ?: return Tasks.forResult(ArrayList())
            return FirebaseFirestore.getInstance().collection("users/" + user.uid + "/routines")
                .whereEqualTo("city_id", cityId).get().continueWith { task ->
                    val json = Json { ignoreUnknownKeys = true }
                    // task.result throws if the query failed, and that makes the returned task
                    // fail. A document without "position" sorts as 0, and one without "routine" is
                    // skipped.
                    task.result.documents.sortedBy { it.getLong("position") ?: 0L }
                        .mapNotNullTo(ArrayList()) { doc ->
                            doc.getString("routine")?.let { json.decodeFromString(Routine.serializer(), it) }
                        }
                }
        }
    }
}
