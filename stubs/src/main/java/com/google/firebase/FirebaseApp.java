// Stand-in for Firebase's FirebaseApp: the default app of the process. Firebase creates it at
// process start from a manifest-merged content provider; here it is made on first use from the
// process's application (android.app.ActivityThread.currentApplication()), and made anew when
// the process's application changes (a new app start under Robolectric).
package com.google.firebase;

import android.app.Application;
import android.content.Context;

/**
 * The default Firebase app. The remote config and Firestore stand-ins keep their state per app,
 * so each app start begins from fresh state.
 */
public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static FirebaseApp sDefault;

    private final Context mContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context) {
        mContext = context;
        mOptions = new FirebaseOptions(context.getPackageName());
    }

    public static synchronized FirebaseApp getInstance() {
        Application application = currentApplication();
        if (sDefault == null || sDefault.mContext != application) {
            sDefault = new FirebaseApp(application);
        }
        return sDefault;
    }

    private static Application currentApplication() {
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach the application", e);
        }
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized: no application in this process");
        }
        return application;
    }

    public String getName() {
        return DEFAULT_APP_NAME;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
