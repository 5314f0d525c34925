// Stand-in for Firestore's CollectionReference: names a collection of the local store and gives
// its documents, with client-generated ids for new ones.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * A collection of documents.
 */
public class CollectionReference {
    private static final String AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int AUTO_ID_LENGTH = 20;
    private static final SecureRandom sRandom = new SecureRandom();

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    CollectionReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    /** A new document with a random 20-character id; nothing is stored until it is set. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder(AUTO_ID_LENGTH);
        for (int i = 0; i < AUTO_ID_LENGTH; i++) {
            id.append(AUTO_ID_CHARS.charAt(sRandom.nextInt(AUTO_ID_CHARS.length())));
        }
        return document(id.toString());
    }

    /** Reads every document of the collection. */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(mFirestore.readCollection(mPath)));
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty() || documentPath.contains("/")) {
            throw new IllegalArgumentException("Invalid document id: " + documentPath);
        }
        return new DocumentReference(mFirestore, mPath + "/" + documentPath, documentPath);
    }
}
