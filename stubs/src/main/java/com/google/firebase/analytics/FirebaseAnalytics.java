// Stand-in for Firebase Analytics: the app only gets an instance and logs no event, so the
// instance holds nothing and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

/**
 * The analytics entry point of the app.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }
}
