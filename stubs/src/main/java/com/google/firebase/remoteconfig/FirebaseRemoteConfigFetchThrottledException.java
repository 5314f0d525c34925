// Stand-in for Firebase Remote Config's throttled-fetch failure, which carries the time until
// which fetches are refused. The local publication never throttles, so the stand-in fetch does
// not produce it; the type exists for the app's failure handling.
package com.google.firebase.remoteconfig;

/**
 * A fetch refused until {@link #getThrottleEndTimeMillis()}.
 */
public class FirebaseRemoteConfigFetchThrottledException extends Exception {
    private final long mThrottleEndTimeMillis;

    public FirebaseRemoteConfigFetchThrottledException(long throttleEndTimeMillis) {
        super("Fetch throttled until " + throttleEndTimeMillis);
        mThrottleEndTimeMillis = throttleEndTimeMillis;
    }

    public long getThrottleEndTimeMillis() {
        return mThrottleEndTimeMillis;
    }
}
