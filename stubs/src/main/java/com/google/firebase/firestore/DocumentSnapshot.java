// Stand-in for Firestore's DocumentSnapshot: a copy of a document of the local store as read.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * The fields of a document at the time it was read; integers read back as Long and decimals as
 * Double, as in Firestore.
 */
public class DocumentSnapshot {
    private final String mId;
    private final Map<String, Object> mData;

    DocumentSnapshot(String id, Map<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public boolean exists() {
        return mData != null;
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return mData;
    }

    /** A field by name or by dotted path into nested maps, null when absent. */
    @SuppressWarnings("unchecked")
    public Object get(String field) {
        Object value = mData;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(part);
        }
        return value;
    }
}
