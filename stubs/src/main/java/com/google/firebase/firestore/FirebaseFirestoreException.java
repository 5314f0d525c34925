// Stand-in for Firestore's FirebaseFirestoreException: a failure with its status code.
package com.google.firebase.firestore;

/**
 * A Firestore failure.
 */
public class FirebaseFirestoreException extends Exception {

    /** Status codes of failures. */
    public enum Code {
        UNKNOWN
    }

    private final Code mCode;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        mCode = code;
    }

    public Code getCode() {
        return mCode;
    }
}
