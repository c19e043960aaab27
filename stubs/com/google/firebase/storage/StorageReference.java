// Stand-in for Cloud Storage's StorageReference: a path in the in-memory file store. putBytes keeps
// a copy of the bytes; getDownloadUrl writes the stored bytes to <app cache>/storage/<path> and
// gives that file's file: Uri, which the app's image loaders can open.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage.files) {
            storage.files.put(path, bytes.clone());
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    public Task<Uri> getDownloadUrl() {
        byte[] bytes;
        synchronized (storage.files) {
            bytes = storage.files.get(path);
        }
        if (bytes == null) return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        try {
            File file = new File(FirebaseApp.getInstance().getApplicationContext().getCacheDir(), "storage/" + path);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return Tasks.forResult(Uri.fromFile(file));
        } catch (IOException | IllegalStateException e) {
            return Tasks.forException(e);
        }
    }
}
