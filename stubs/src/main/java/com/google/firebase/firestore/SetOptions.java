// Stand-in for Firestore's SetOptions: whether a write merges into the stored document.
package com.google.firebase.firestore;

/**
 * Options of {@link DocumentReference#set}.
 */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);

    private final boolean mMerge;

    private SetOptions(boolean merge) {
        mMerge = merge;
    }

    /** Fields given replace the stored ones, nested maps field by field; others are kept. */
    public static SetOptions merge() {
        return MERGE;
    }

    boolean isMerge() {
        return mMerge;
    }
}
