/*
 * Receives the result of the download-URL request that PhotoUploadCallback starts after an upload.
 * On success it sets the URL as the Firebase Auth profile photo and merges it as photo_url into
 * users/<uid>. On failure it logs to Logcat and Crashlytics with l0.k0(), and nothing is written.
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
import com.microsoft.clarity.d5.l0
import java.util.HashMap

class DownloadUrlListener : OnCompleteListener<Uri> {
    override fun onComplete(downloadUrl: Task<Uri>) {
        if (downloadUrl.isSuccessful) {
            val mediaPath = downloadUrl.result

            // save url in firestore and update the profile
            val builder = UserProfileChangeRequest.Builder()
            builder.setPhotoUri(mediaPath)
            val userFirebase = FirebaseAuth.getInstance().currentUser
            // The Auth update is not awaited, and the photo_url write below is issued whatever its
            // outcome.
            userFirebase?.updateProfile(builder.build())
            val imgUrl: MutableMap<String, Any> = HashMap()
            imgUrl["photo_url"] = mediaPath.toString()
            l0.h0().document("users/" + FirebaseAuth.getInstance()
                .currentUser?.uid).set(imgUrl, SetOptions.merge())
        } else {
            Log.e("CompleteProfileActivity", downloadUrl.exception.toString(), downloadUrl.exception)
            FirebaseCrashlytics.getInstance().log("E/" + DownloadUrlListener::class.java.name + "CompleteProfileActivity.onComplete:Route: " + l0.k0())
            if (downloadUrl.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(downloadUrl.exception!!)
            }
        }
    }
}
