// Stand-in for Cloud Firestore: a document store kept in memory for the life of the app, where
// what the app writes really lands, with Firestore's merge semantics, and can be read back.
// Nothing is sent anywhere.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The document store of the default {@link FirebaseApp}, keyed by document path
 * ("collection/id").
 */
public class FirebaseFirestore {
    private static FirebaseFirestore sInstance;

    private final FirebaseApp mApp;
    private final Map<String, Map<String, Object>> mDocuments = new LinkedHashMap<>();

    private FirebaseFirestore(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseFirestore(app);
        }
        return sInstance;
    }

    public FirebaseApp getApp() {
        return mApp;
    }

    public CollectionReference collection(String collectionPath) {
        // Firestore also accepts nested collection paths such as "a/b/c" here, but this stub
        // rejects any path containing "/", so only top-level collections can be reached.
        if (collectionPath == null || collectionPath.isEmpty() || collectionPath.contains("/")) {
            throw new IllegalArgumentException("Invalid collection path: " + collectionPath);
        }
        return new CollectionReference(this, collectionPath);
    }

    /** The store is local, so the network is always usable. */
    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    synchronized void write(String path, Map<String, Object> data, boolean merge) {
        Map<String, Object> fields = toFields(data);
        Map<String, Object> stored = mDocuments.get(path);
        if (merge && stored != null) {
            mergeInto(stored, fields);
        } else {
            mDocuments.put(path, fields);
        }
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> stored = mDocuments.get(path);
        return stored == null ? null : toFields(stored);
    }

    /** The documents directly in a collection, in the order they were first written. */
    synchronized List<DocumentSnapshot> readCollection(String collectionPath) {
        // Firestore returns a collection read in document id order, but this stub returns
        // documents in the order the LinkedHashMap holds them, and a document rewritten without
        // merge keeps its first place.
        List<DocumentSnapshot> documents = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document : mDocuments.entrySet()) {
            String id = document.getKey().startsWith(prefix) ? document.getKey().substring(prefix.length()) : null;
            if (id != null && !id.contains("/")) {
                documents.add(new DocumentSnapshot(id, toFields(document.getValue())));
            }
        }
        return documents;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object current = target.get(field.getKey());
            if (current instanceof Map && field.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) current, (Map<String, Object>) field.getValue());
            } else {
                target.put(field.getKey(), field.getValue());
            }
        }
    }

    /** A deep copy holding only the value types a document can hold. */
    private static Map<String, Object> toFields(Map<?, ?> map) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException("Field names must be strings: " + entry.getKey());
            }
            fields.put((String) entry.getKey(), toValue(entry.getValue()));
        }
        return fields;
    }

    private static Object toValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp
                || value instanceof Blob || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            return toFields((Map<?, ?>) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toValue(item));
            }
            return list;
        }
        // Firestore can also store GeoPoint, DocumentReference and FieldValue values, and maps
        // custom objects to fields, but in this stub any such value fails the whole write.
        throw new IllegalArgumentException("Unsupported field value type: " + value.getClass().getName());
    }
}
