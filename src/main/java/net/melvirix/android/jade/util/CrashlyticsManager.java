package net.melvirix.android.jade.util;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the crash keys of the current run (site, session, experience, scenario, module) and logs
 * non-fatal exceptions together with them. No crash reporting service is used here.
 */
public class CrashlyticsManager {

    private static final String TAG = CrashlyticsManager.class.getSimpleName();

    private static final String KEY_SITE = "site";
    private static final String KEY_SESSION = "session";
    private static final String KEY_EXPERIENCE = "experience";
    private static final String KEY_SCENARIO = "scenario";
    private static final String KEY_MODULE = "module";

    private static final Map<String, String> sKeys = new LinkedHashMap<>();
    private static boolean sTestMode;

    /**
     * In test mode every key change is logged too.
     */
    public static void setTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static void setSiteId(String siteId) {
        setKey(KEY_SITE, siteId);
    }

    public static void setSessionId(String sessionId) {
        setKey(KEY_SESSION, sessionId);
    }

    public static void setExperienceId(String experienceId) {
        setKey(KEY_EXPERIENCE, experienceId);
    }

    public static void setScenarioId(String scenarioId) {
        setKey(KEY_SCENARIO, scenarioId);
    }

    public static void setModuleId(String moduleId) {
        setKey(KEY_MODULE, moduleId);
    }

    /**
     * Clears every key but the site, which belongs to the device rather than to a run.
     */
    public static synchronized void resetMeta() {
        String site = sKeys.get(KEY_SITE);
        sKeys.clear();
        if (site != null) sKeys.put(KEY_SITE, site);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception " + sKeys, throwable);
    }

    /**
     * A null value removes the key.
     */
    private static synchronized void setKey(String key, String value) {
        if (value == null) sKeys.remove(key);
        else sKeys.put(key, value);
        if (sTestMode) Log.d(TAG, key + " = " + value);
    }

    /**
     * The keys as they stand, for the crash log.
     */
    static synchronized String describeKeys() {
        return sKeys.toString();
    }
}
