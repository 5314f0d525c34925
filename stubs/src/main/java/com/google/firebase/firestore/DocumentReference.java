// Stand-in for Firestore's DocumentReference: writes to and reads from the local store of
// FirebaseFirestore, completing at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * A document of a collection.
 */
public class DocumentReference {
    private final FirebaseFirestore mFirestore;
    private final String mPath;
    private final String mId;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        mFirestore = firestore;
        mPath = path;
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * Stores the fields; the task fails with IllegalArgumentException when a value has a type a
     * document cannot hold.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        try {
            mFirestore.write(mPath, data, options.isMerge());
            return Tasks.forResult(null);
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(mId, mFirestore.read(mPath)));
    }
}
