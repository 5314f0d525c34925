// Stand-in for Firebase Remote Config: defaults from an XML resource, and values "published" on
// this machine in a Java .properties file named by the system property remoteconfig.published.
// fetch() loads that file (honouring the minimum fetch interval), activate() makes the fetched
// values the ones the getters return. No property or no file means nothing is fetched.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Remote configuration of the default {@link FirebaseApp}: defaults, fetched values and the
 * activated values, read through typed getters.
 */
public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";

    /** System property holding the path of the published .properties file. */
    public static final String PUBLISHED_PROPERTY = "remoteconfig.published";
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12 * 60 * 60;

    private static final Pattern TRUE_PATTERN = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private volatile Map<String, String> mDefaults = Collections.emptyMap();
    private volatile Map<String, String> mActive = Collections.emptyMap();
    private Map<String, String> mFetched;
    private long mLastFetchMillis;
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Reads the defaults from an XML resource of &lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;
     * elements under &lt;defaultsMap&gt;.
     */
    public void setDefaults(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = mApp.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        defaults.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading defaults resource " + resourceId, e);
        }
        mDefaults = Collections.unmodifiableMap(defaults);
    }

    /**
     * Fetches the published values unless the last fetch is more recent than the interval, in
     * which case the values fetched then are kept. Completes at once.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (mFetched != null && now - mLastFetchMillis < minimumFetchIntervalInSeconds * 1000L) {
            return Tasks.forResult(null);
        }
        String path = System.getProperty(PUBLISHED_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return Tasks.forResult(null);
        }
        Properties published = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            published.load(reader);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        Map<String, String> fetched = new HashMap<>();
        for (String name : published.stringPropertyNames()) {
            fetched.put(name, published.getProperty(name));
        }
        mFetched = Collections.unmodifiableMap(fetched);
        mLastFetchMillis = now;
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values active; the result tells whether they were new.
     */
    public synchronized Task<Boolean> activate() {
        if (mFetched == null || mFetched == mActive) {
            return Tasks.forResult(false);
        }
        mActive = mFetched;
        return Tasks.forResult(true);
    }

    /** The active value, else the default, else "". */
    public String getString(String key) {
        String value = mActive.get(key);
        if (value == null) {
            value = mDefaults.get(key);
        }
        return value != null ? value : "";
    }

    /** The value as a long, 0 when it is missing or not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        return TRUE_PATTERN.matcher(getString(key).trim()).matches();
    }
}
