// Stand-in for Firebase's FirebaseOptions: only the project id, which is the app's package name
// here (there is no Firebase project on this machine).
package com.google.firebase;

/**
 * Identifies the project of a {@link FirebaseApp}.
 */
public final class FirebaseOptions {
    private final String mProjectId;

    FirebaseOptions(String projectId) {
        mProjectId = projectId;
    }

    public String getProjectId() {
        return mProjectId;
    }
}
