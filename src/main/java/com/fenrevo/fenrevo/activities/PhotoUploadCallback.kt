/*
 * Runs after a successful upload and asks the same storage reference for its download URL, which
 * DownloadUrlListener then handles.
 */
package com.fenrevo.fenrevo.activities

import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class PhotoUploadCallback(private val photoReference: StorageReference) : (UploadTask.TaskSnapshot) -> Unit {
    override operator fun invoke(it: UploadTask.TaskSnapshot) {
        photoReference.downloadUrl.addOnCompleteListener(DownloadUrlListener())
    }
}
