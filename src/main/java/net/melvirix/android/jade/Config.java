/*
 * Wraps the Firebase Remote Config instance as a lazily created singleton. The constructor sets
 * the minimum fetch interval, loads defaults from an XML resource and starts a fetch, registering
 * this object as both success and failure listener. A successful fetch is activated so the getters
 * return the new values, while a throttling failure records when throttling ends, and fetch()
 * skips network calls until then. Until a fetch is activated, each getter returns the XML default
 * for its key.
 */
package net.melvirix.android.jade;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * Handles configuration of the app from Firebase remote config.
 */
public class Config implements OnFailureListener, OnSuccessListener<Void> {
    private static final String TAG = Config.class.getSimpleName();

    /**
     * Expiry in seconds: 30 for debug or demo builds, and 15 * 60 = 900 otherwise.
     */
    private final int DEBUG_CACHE_EXPIRY_S = 30;
    private final int CACHE_EXPIRY_S = 15 * 60;

    private final FirebaseRemoteConfig mConfig;
    private final long mConfigCacheExpiry;
    private final FirebaseRemoteConfigSettings mConfigSettings;
    /**
     * Starts at 0, so the first fetch() always reaches the network.
     */
    private long mThrottleEndTimeMillis;

    private static Config sInstance = null;

    private Config() {
        mConfig = FirebaseRemoteConfig.getInstance();
        // With the shown BuildConfig, DEBUG and DEMO are both false, which gives 900 seconds.
        mConfigCacheExpiry = (BuildConfig.DEBUG || BuildConfig.DEMO) ? DEBUG_CACHE_EXPIRY_S : CACHE_EXPIRY_S;
        mConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(mConfigCacheExpiry)
                .build();
        mConfig.setConfigSettingsAsync(mConfigSettings);
        // Defaults are set before fetching, so every getter has a value even if no fetch ever
        // succeeds.
        mConfig.setDefaults(R.xml.remote_config_defaults);

        Log.d(TAG, "Config Cache Expiry: " + mConfigCacheExpiry);

        fetch();
    }

    public static Config getInstance() {
        if (sInstance == null) {
            sInstance = new Config();
        }
        return sInstance;
    }

    public void fetch() {
        long now = System.currentTimeMillis();
        // The comparison is strict, so a call at exactly the throttle end time is still skipped.
        if (now > mThrottleEndTimeMillis) {
            mConfig.fetch(mConfigCacheExpiry)
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        } else {
            Log.d(TAG, "Not trying config, throttled for " + (mThrottleEndTimeMillis - now) + "ms");
        }
    }

    public String getDataBaseURL() {
        return mConfig.getString("data_base_url");
    }

    public String getResourceBaseURL() {
        return mConfig.getString("resource_base_url");
    }

    /**
     * Remote Config stores numbers as long; this getter and the other int getters narrow them with
     * a cast.
     */
    public int getExperienceFilterMinItems() {
        return (int) mConfig.getLong("experience_filter_min_items");
    }

    public int getExperienceTextFilterMinItems() {
        return (int) mConfig.getLong("experience_textfilter_min_items");
    }

    public boolean getExperienceSortByDistance() {
        return mConfig.getBoolean("experience_sort_by_distance");
    }

    public int getGoogleApiClientTimeout() {
        return (int) mConfig.getLong("google_api_client_timeout_s");
    }

    public int getLocationRequestAccurateInterval() {
        return (int) mConfig.getLong("location_request_accurate_interval_ms");
    }

    public int getLocationRequestAccurateIntervalFastest() {
        return (int) mConfig.getLong("location_request_accurate_interval_fastest_ms");
    }

    public int getLocationRequestInterval() {
        return (int) mConfig.getLong("location_request_interval_ms");
    }

    public int getLocationRequestIntervalFastest() {
        return (int) mConfig.getLong("location_request_interval_fastest_ms");
    }

    public String getLockPattern() {
        return mConfig.getString("lock_pattern");
    }

    public int getMapBaseZoom() {
        return (int) mConfig.getLong("map_base_zoom");
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d(TAG, "fetchConfig:SUCCESS");
        // Fetched values stay pending until activated, and only then do the getters see them.
        mConfig.activate();
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if (e instanceof FirebaseRemoteConfigFetchThrottledException) {
            mThrottleEndTimeMillis = ((FirebaseRemoteConfigFetchThrottledException) e).getThrottleEndTimeMillis();
            Log.w(TAG, "fetchConfig:THROTTLED until " + mThrottleEndTimeMillis);
        } else {
            Log.w(TAG, "fetchConfig:UNEXPECTED_ERROR", e);
        }
    }

    /**
     * Returned as a constant rather than read from Remote Config.
     */
    public String getDataSite() {
        return "5b3b2717904ccd6728e562d5";
    }
}
