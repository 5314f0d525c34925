/*
 * A common superclass for the app's activities. Both onCreate variants route the hardware volume
 * keys to the music stream, store a FirebaseAnalytics instance in mMeasurement for subclasses and
 * apply the shared Theme. onResume applies the theme again, so theme changes made while the
 * activity was in the background show when it returns.
 */
package net.melvirix.android.jade.ui.activities;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.melvirix.android.jade.ui.Theme;

/**
 * A base activity that defines common functionality for all activities.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    protected FirebaseAnalytics mMeasurement;


    /**
     * The platform calls this two-argument form only for activities declared persistable; it
     * repeats the same setup as the one-argument onCreate.
     */
    @TargetApi(21)
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mMeasurement = FirebaseAnalytics.getInstance(this);
        applyTheme();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mMeasurement = FirebaseAnalytics.getInstance(this);
        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTheme();
    }

    /**
     * Subclasses that call setSupportActionBar after super.onCreate get their toolbar colored only
     * by the call from onResume, because no support action bar exists yet when onCreate runs this.
     */
    protected void applyTheme() {
        Theme.getInstance().apply(this);

        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setBackgroundDrawable(
                        new ColorDrawable(Theme.getInstance().colorPrimary));
            } catch (Exception e) {
                Log.e(TAG, "Error occurred applying action bar color", e);
            }
        }
    }


    @TargetApi(21)
    public void showLockTaskEscapeMessage() {
        // Not Used
    }
}
