/*
 * Static entry points for device-owner and lock-task checks and for enabling or launching admin
 * and lock screens; the checks always return false and the void methods do nothing, so callers
 * need no setup to call them.
 */
package net.melvirix.android.jade.admin;

import android.app.Activity;
import android.content.Context;

public class AdminUtils {
    
    public static boolean isDeviceOwner(Context c) {
        return false;
    }

    public static boolean isLockTaskModeEnabled(Context c) {
        return false;
    }

    public static void enableAdminActivity(Context c, Boolean enable) {
    }

    public static void launchAdminActivity(Activity c, boolean canceable) {
    }

    public static void launchLockActivity(Context c, boolean noAnimation) {
    }

    public static void launchLockActivityForResult(Context c, int requestCode, boolean noAnimation) {
    }

}
