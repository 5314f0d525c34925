// Stand-in for Firestore's Blob: an immutable byte array stored in a document field.
package com.google.firebase.firestore;

/**
 * Binary document data.
 */
public final class Blob {
    private final byte[] mBytes;

    private Blob(byte[] bytes) {
        mBytes = bytes;
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes.clone());
    }

    public byte[] toBytes() {
        return mBytes.clone();
    }
}

