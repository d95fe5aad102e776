// Stand-in for Firebase Storage's StorageReference: a file in the stand-in bucket folder.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(mFile, pathString));
    }

    /** Copies the bytes behind the Uri (file or content) into the bucket folder. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            mFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(mFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** A file Uri; its query changes with every upload, as the real URL's token does. */
    public Task<Uri> getDownloadUrl() {
        if (!mFile.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mFile));
        }
        return Tasks.forResult(Uri.fromFile(mFile).buildUpon()
                .appendQueryParameter("v", String.valueOf(mFile.lastModified())).build());
    }
}
