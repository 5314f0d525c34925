package net.melvirix.android.jade.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Facts about the device the app runs on.
 */
public class SystemUtils {

    /**
     * True when the system reports a low-RAM device.
     */
    public static boolean isLowRamDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null && activityManager.isLowRamDevice();
    }
}
