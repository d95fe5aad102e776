// Stand-in for Firebase Storage's FirebaseStorage: the bucket is a folder on this machine
// (java.io.tmpdir/firebase-storage), so uploads outlive the run like the real ones.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage sInstance =
            new FirebaseStorage(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));

    private final File mRoot;

    private FirebaseStorage(File root) {
        mRoot = root;
    }

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot);
    }
}
