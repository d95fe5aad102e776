// Stand-in for Firebase Storage's StorageMetadata: knows the reference it describes.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference mReference;

    StorageMetadata(StorageReference reference) {
        mReference = reference;
    }

    public StorageReference getReference() {
        return mReference;
    }
}
