// Stand-in for Firebase's Timestamp: a point in time in seconds and nanoseconds since the epoch.
package com.google.firebase;

import java.util.Date;

/**
 * An instant, as stored in Firestore documents.
 */
public final class Timestamp {
    private final long mSeconds;
    private final int mNanoseconds;

    public Timestamp(Date date) {
        mSeconds = Math.floorDiv(date.getTime(), 1000L);
        mNanoseconds = (int) Math.floorMod(date.getTime(), 1000L) * 1000000;
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public Date toDate() {
        return new Date(mSeconds * 1000L + mNanoseconds / 1000000);
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + mSeconds + ", nanoseconds=" + mNanoseconds + ")";
    }
}
