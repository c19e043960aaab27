/*
 * Finishes a profile-photo upload. It asks Storage for the uploaded file's download URL and, when
 * that resolves, saves it as the signed-in user's photo. invoke forwards to onUploadComplete so
 * the handler can serve as a function of the snapshot, and DownloadUrlListener does the saving
 * once the URL request completes.
 */
package com.fenrevo.fenrevo.activities

import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.microsoft.clarity.d5.l0

class UploadCompleteHandler(private val reference: StorageReference) : (UploadTask.TaskSnapshot) -> Unit {

    fun onUploadComplete(snapshot: UploadTask.TaskSnapshot) {
        // Only the stored reference picks the file. The snapshot is unused, and the URL arrives
        // later on the listener.
        reference.downloadUrl.addOnCompleteListener(DownloadUrlListener())
    }

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        onUploadComplete(snapshot)
    }

    class DownloadUrlListener : OnCompleteListener<Uri> {
        override fun onComplete(task: Task<Uri>) {
            if (!task.isSuccessful) {
                Log.e("UserDetailsActivity", task.exception.toString(), task.exception)

                val fcEvent = FirebaseCrashlytics.getInstance()

                fcEvent.log("E/${DownloadUrlListener::class.java.name}" +
                        "UserDetailsActivity.onComplete:Route: ${l0.k0()}")

                task.exception?.let {
                    fcEvent.recordException(it)
                }
                // On failure nothing is written, so the stored photo stays as it was.
                return
            }

            val downloadUri: Uri = task.result

            //Save the URL in firestore
            val usersFirestore = hashMapOf("photo_url" to downloadUri.toString())
            // merge() updates only photo_url and keeps the document's other fields.
            l0.h0().document("users/${FirebaseAuth.getInstance().currentUser?.uid}")
                .set(
                    usersFirestore,
                    SetOptions.merge()
                )

            val profileChangeRequestBuilder = UserProfileChangeRequest.Builder()
            profileChangeRequestBuilder.photoUri = downloadUri

            // Neither this update nor the Firestore write above is awaited or checked.
            FirebaseAuth.getInstance().currentUser?.updateProfile(profileChangeRequestBuilder.build())
        }
    }
}
