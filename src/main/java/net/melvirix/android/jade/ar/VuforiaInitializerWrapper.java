package net.melvirix.android.jade.ar;

import android.app.Activity;
import android.util.Log;

import net.melvirix.android.jade.BuildConfig;

/**
 * Starts the augmented-reality engine when the build carries it. This is the "noar" build
 * (BuildConfig.FLAVOR_augmented_reality), so there is no engine and nothing is initialized.
 */
public class VuforiaInitializerWrapper {

    private static final String TAG = VuforiaInitializerWrapper.class.getSimpleName();

    private final Activity mActivity;

    public VuforiaInitializerWrapper(Activity activity) {
        mActivity = activity;
    }

    public void initVuforia() {
        Log.d(TAG, "AR disabled in flavor " + BuildConfig.FLAVOR_augmented_reality + " for " + mActivity.getLocalClassName());
    }
}
