/*
 * Wraps four keys of the default shared preferences, one getter and one setter per setting, except
 * the environment, which is only written here. Each setter commits with apply, which updates the
 * in-memory values at once and writes to disk in the background, so a read right after a set sees
 * the new value.
 */
package net.melvirix.android.jade.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default shared preferences.
 */
public class PrefUtils {

    private static final String PREF_ACCEPTED_TOS_VERSION = "pref_accepted_tos_version";
    private static final String PREF_DOWNLOAD_WARNING_DISPLAYED = "pref_download_warning_displayed";
    private static final String PREF_SITE = "pref_site";
    private static final String PREF_ENVIRONMENT = "pref_environment";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns 0 while no terms were accepted.
     */
    public static int getAcceptedTOSVersion(Context context) {
        return prefs(context).getInt(PREF_ACCEPTED_TOS_VERSION, 0);
    }

    public static void setAcceptedTOSVersion(Context context, int version) {
        // The version is stored as given, so storing 0 reads back the same as no terms accepted.
        prefs(context).edit().putInt(PREF_ACCEPTED_TOS_VERSION, version).apply();
    }

    public static boolean hasDisplayedDownloadWarning(Context context) {
        return prefs(context).getBoolean(PREF_DOWNLOAD_WARNING_DISPLAYED, false);
    }

    /**
     * Takes a flag, so the warning can be marked as not shown again.
     */
    public static void markDownloadWarningDisplayed(Context context, boolean displayed) {
        prefs(context).edit().putBoolean(PREF_DOWNLOAD_WARNING_DISPLAYED, displayed).apply();
    }

    /**
     * Returns null while no site was set by a deep link.
     */
    public static String getSite(Context context) {
        return prefs(context).getString(PREF_SITE, null);
    }

    public static void setSite(Context context, String site) {
        // A null site removes the key, after which getSite returns null again.
        prefs(context).edit().putString(PREF_SITE, site).apply();
    }

    public static void setEnvironment(Context context, String environment) {
        prefs(context).edit().putString(PREF_ENVIRONMENT, environment).apply();
    }
}
