// Stand-in for Firestore's QuerySnapshot: the documents of a collection of the local store as read.
package com.google.firebase.firestore;

import java.util.List;

/**
 * The result of reading a collection.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> mDocuments;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        mDocuments = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return mDocuments;
    }
}
