// Stand-in for Firebase Cloud Storage's reference: a path under the local storage folder; uploads copy
// a file:// Uri's file there, deletes remove it.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirestoreBackend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * putFile copies the file before it returns, so its task is already complete. The metadata
 * argument is ignored here, whereas the real SDK stores its content type with the object.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public StorageReference child(String childPath) {
        return new StorageReference(path + "/" + childPath);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        try {
            if (!"file".equals(uri.getScheme())) {
                throw new IOException("This stand-in uploads file:// Uris only, got " + uri);
            }
            File source = new File(uri.getPath());
            if (!source.isFile()) {
                throw new IOException("File does not exist: " + source);
            }
            File target = file();
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(new StorageException(e.getMessage())));
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) {
            return Tasks.forException(new StorageException("Object does not exist at location: " + path));
        }
        // the file's time as a query: each upload is a new URL, so image loaders show the new picture
        return Tasks.forResult(Uri.parse(FirestoreBackend.storageUrl(path) + "?" + file().lastModified()));
    }

    public Task<Void> delete() {
        if (!file().isFile() || !file().delete()) {
            return Tasks.forException(new StorageException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(null);
    }

    private File file() {
        return new File(FirestoreBackend.storageRoot(), path);
    }
}
