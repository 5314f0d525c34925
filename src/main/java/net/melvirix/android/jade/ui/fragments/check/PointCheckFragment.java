/*
 * Guides the user toward a stored map point. It turns a compass needle image toward the point,
 * shows a distance message, and then hands off to a check screen. The point id comes from the
 * arguments or the saved state. onResume loads the point, starts the compass sensor, starts a
 * repeating handler task, and requests location updates from a KalmanLocationManager once fine
 * location permission is held. Heading callbacks and location callbacks both end in
 * updateGuidance, which reads the latest location, heading and accuracy fields they share.
 * onPause, onDetach and onDestroy stop the sensor, the handler callbacks and the location updates.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.ui.fragments.CompassCalibrationFragment;
import net.melvirix.android.jade.util.LocationUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.location.kalman.KalmanLocationManager;

/**
 * The fragment registers itself as heading, location and click listener, so all three kinds of
 * callback read and write the same fields below.
 */
public class PointCheckFragment extends Fragment implements CompassSensor.HeadingListener, LocationListener, View.OnClickListener {

    private static final String TAG = "PointCheckFragment";
    /**
     * The same key is used for the creation arguments and for the saved instance state.
     */
    public static final String STATE_POINT = "point";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's location
     * request.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    /**
     * In metres, the unit of Location.distanceTo. At or below this distance the message says the
     * point is close, and the needle spins instead of pointing.
     */
    private static final float TOO_CLOSE_DISTANCE = 15;
    /**
     * At or above this many metres the "far" message replaces the numeric distance, but the needle
     * still points at the target.
     */
    private static final float TOO_FAR_DISTANCE = 10000;
    /**
     * Window in milliseconds after the last unreliable or low-accuracy compass reading during
     * which the warning state is kept.
     */
    private static final int INACCURATE_WARNING_DELAY = 1000;

    private String mPointId;
    private CompassSensor mCompassSensor;
    private ImageView mNeedle;
    private KalmanLocationManager mKalmanLocationManager;
    private Handler mHandler;
    /**
     * Written by updateGuidance and read by mCompassSpinThread to decide whether the needle should
     * spin.
     */
    private boolean mTooClose = false;
    private boolean mUnreliable = false;
    private boolean mPermissionRequested;
    /**
     * Timestamps start at 0, so the first comparison against the current time is far outside the
     * warning window.
     */
    private long mLastUnreliableTime;
    private long mLastInaccurateTime;
    private Location mCurrentLocation = null;
    private MapPoint mPoint;
    private CompassCalibrationFragment mCompassCalibrationFragment;
    /**
     * Starts at high accuracy, so a location fix that arrives before any heading reading counts as
     * accurate, with the heading still at 0.
     */
    private int mCompassAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private TextView mMessage;
    /**
     * Needle angle used only while spinning; it steps by 15 degrees and wraps at 360.
     */
    private float mSpinValue;
    private float mCurrentHeading;
    private CardView mMessageCard;

    /**
     * The point id travels in the arguments bundle, so a recreated fragment gets it back.
     */
    public static PointCheckFragment newInstance(String pointId) {
        PointCheckFragment fragment = new PointCheckFragment();
        Bundle bundle = new Bundle();
        bundle.putString(STATE_POINT, pointId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments. If saved state exists without the key, the
        // arguments are not consulted and mPointId stays null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_POINT)) {
                mPointId = savedInstanceState.getString(STATE_POINT);
            }
        } else if (getArguments() != null && getArguments().containsKey(STATE_POINT)) {
            mPointId = getArguments().getString(STATE_POINT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_check, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created during a view callback on the main thread, so the runnables posted to it run on
        // the UI thread that owns the needle view.
        mHandler = new Handler();
        mKalmanLocationManager = new KalmanLocationManager(getContext());
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mNeedle = (ImageView) view.findViewById(R.id.needle);
        mMessageCard = (CardView) view.findViewById(R.id.message_card);
        mMessage = (TextView) view.findViewById(R.id.message);
        view.findViewById(R.id.btn_clues).setOnClickListener(this);
        view.findViewById(R.id.btn_found).setOnClickListener(this);
        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);
        // The point is also reloaded in onResume and onActivityResult, so changes made elsewhere
        // are picked up.
        loadPoint();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.getInstance().fetch();
        loadPoint();
        // Looked up on each resume and cleared on pause; updateGuidance checks it for null before
        // every use.
        mCompassCalibrationFragment = (CompassCalibrationFragment) getChildFragmentManager().findFragmentById(R.id.compass_calibration_fragment);
        mCompassSensor.onResume(getActivity());
        // Starts the spin loop. It keeps reposting itself until onPause removes all handler
        // callbacks.
        mHandler.post(mCompassSpinThread);

        // Check location permissions.
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    private void applyTheme() {
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(mMessage);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resPointCheckBackground, (ImageView) getView().findViewById(R.id.background));
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassBackground, (ImageView) getView().findViewById(R.id.compass_background));
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassNeedle, mNeedle);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassCover, (ImageView) getView().findViewById(R.id.compass_cover));
        Theme.loadPictureStates(getContext(), Theme.getInstance().resPointCheckCluesNormal, Theme.getInstance().resPointCheckCluesPressed, (ImageView) getView().findViewById(R.id.btn_clues));
        Theme.loadPictureStates(getContext(), Theme.getInstance().resPointCheckFoundNormal, Theme.getInstance().resPointCheckFoundPressed, (ImageView) getView().findViewById(R.id.btn_found));
    }

    /**
     * Runs every 27 ms. While there is no fix, the point is too close, or the compass is
     * unreliable, each run adds 15 degrees, for example 330, 345, 0, 15, which gives a full turn
     * in 24 runs. Otherwise it leaves the needle to updateGuidance.
     */
    private Runnable mCompassSpinThread = new Runnable() {
        @Override
        public void run() {
            // Spin needle while unreliable
            if ((mCurrentLocation == null || mTooClose || mUnreliable) && mNeedle != null) {
                mSpinValue = (mSpinValue + 15) % 360;
                mNeedle.setRotation(mSpinValue);
            }
            // Reposts unconditionally, so the loop stays scheduled even while it is not spinning.
            mHandler.postDelayed(this, 27);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mCompassSensor.onPause(getActivity());
        if (mHandler != null) {
            // A null token removes every pending callback and message, including the spin
            // runnable.
            mHandler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        mCompassCalibrationFragment = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPointId != null) {
            outState.putString(STATE_POINT, mPointId);
        }
    }

    @Override
    public void onDetach() {
        // The same teardown as onPause is repeated here and in onDestroy; the null checks cover
        // the case where onViewCreated never ran.
        if (mCompassSensor != null) {
            mCompassSensor.onPause(getActivity());
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        mCompassCalibrationFragment = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mCompassSensor != null) {
            mCompassSensor.onPause(getActivity());
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        mCompassCalibrationFragment = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_clues) {
            // An empty or null clue makes launchScenario return without doing anything.
            launchScenario(mPoint.check.clue);
        } else if (v.getId() == R.id.btn_found) {
            startCheck();
        }
    }

    private void loadPoint() {
        mPoint = (MapPoint) DataProvider.getPoint(mPointId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION:
                // Each returned permission is handled on its own. Only fine location is requested,
                // so at most one snackbar or one start of location updates follows.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // True means the user denied but may still be asked, so the rationale
                        // offers to ask again. False after "never ask again" leads to the app
                        // settings link instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        startLocationUpdates();
                    }
                }
                break;
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(getActivity());
    }

    /**
     * Requests the fine location permission.
     */
    private void requestPermissions() {
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Set in onViewCreated; both snackbar methods return silently while it is null.
     */
    private ViewGroup mContainer;

    /**
     * Shows a {@link Snackbar} linking to the app settings screen.
     */
    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) {
            return;
        }
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package" URI with this app's package name makes the settings action
                        // open this app's details page.
                        Uri uri = Uri.fromParts("package",
                                getActivity().getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shows a {@link Snackbar} explaining why the location permission is needed.
     */
    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }
        Snackbar.make(mContainer, R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request permission
                        PointCheckFragment.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    @Override
    public void onHeadingChanged(float heading, int accuracy) {
        // The accuracy is stored before updateGuidance runs, because its reliability and
        // inaccuracy checks read this field.
        mCompassAccuracy = accuracy;
        mCurrentHeading = heading;
        updateGuidance();
    }

    private void startLocationUpdates() {
        if (mKalmanLocationManager == null) {
            return;
        }

        try {
            // Feeding the last known location straight in lets guidance appear before the first
            // fresh update. Any exception is logged, and updates are still requested.
            Location location = LocationUtils.getLastKnownLocation(
                    ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)),
                    1);
            if (location != null) {
                onLocationChanged(location);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }

        // The intervals come from Config, which onResume fetches just before this can run.
        mKalmanLocationManager.requestLocationUpdates(
                KalmanLocationManager.UseProvider.GPS_AND_NET,
                Config.getInstance().getLocationRequestAccurateIntervalFastest(),
                Config.getInstance().getLocationRequestAccurateInterval(),
                Config.getInstance().getLocationRequestAccurateInterval(),
                this,
                true);
    }

    private void stopLocationUpdates() {
        if (mKalmanLocationManager == null) {
            return;
        }
        mKalmanLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location still triggers a refresh using the previous fix.
        if (location != null) {
            mCurrentLocation = location;
        }
        updateGuidance();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Do nothing
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Do nothing
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Do nothing
    }

    /**
     * Update compass and user guidance.
     * This method should only be called on UI thread
     */
    private void updateGuidance() {
        // Nothing is shown until there is a fix, an attached activity, and a point with a
        // location. Until then the spin loop keeps the needle moving.
        if (mCurrentLocation == null || getActivity() == null || mPoint == null || mPoint.location == null) {
            return;
        }

        long now = System.currentTimeMillis();

        double distance = mCurrentLocation.distanceTo(mPoint.location);
        mTooClose = (distance <= TOO_CLOSE_DISTANCE);
        float bearing = mCurrentLocation.bearingTo(mPoint.location);

        // Handle reliability
        if (mCompassAccuracy <= SensorManager.SENSOR_STATUS_UNRELIABLE) {
            // If we just found out, we save the time and handle it at next refresh
            mLastUnreliableTime = now;
        }
        // Re-evaluated only when a callback arrives. For example, an unreliable reading at t=5000
        // followed by a high one at 5600 stays unreliable (600 < 1000), and one at 6100 clears it.
        if (now - mLastUnreliableTime < INACCURATE_WARNING_DELAY) {
            // If unreliability was just discovered, displays accordingly
            mUnreliable = true;
        } else {
            // Else, if no inaccuracy was discovered for some time, assume OK
            mUnreliable = false;
        }

        if (mTooClose) {
            mMessage.setText(R.string.point_check_guidance_distance_close);
        } else if (distance >= TOO_FAR_DISTANCE) {
            mMessage.setText(R.string.point_check_guidance_distance_far);
        } else {
            // The distance is truncated to whole metres, so 123.9 m is shown as 123.
            mMessage.setText(getString(R.string.point_check_guidance_distance_model, (int) distance));
        }

        // Handle inaccuracy
        if (mCompassAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            // If we just found out, we save the time and handle it at next refresh as it will result in an automatic course correct
            mLastInaccurateTime = now;
        }
        // The needle is not set here, because the spin runnable is rotating it while mUnreliable
        // is true.
        if (mUnreliable) {
            // No reliable accuracy, display sad
            if (mCompassCalibrationFragment != null) {
                mCompassCalibrationFragment.updateAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
                mCompassCalibrationFragment.displayCard(true);
            }
        } else if (now - mLastInaccurateTime < INACCURATE_WARNING_DELAY) {
            // If we know for certain it was just suddenly discovered to be inaccurate, we try to correct the course automatically
            if (mCompassAccuracy > SensorManager.SENSOR_STATUS_UNRELIABLE && !mTooClose) {
                // bearingTo gives degrees east of true north, possibly negative. For example, a
                // bearing of 90 and a heading of 30 turn the needle 60 degrees clockwise on
                // screen.
                mNeedle.setRotation(bearing - mCurrentHeading);
            }
            if (mCompassCalibrationFragment != null) {
                // Still warn the user obviously
                if (mCompassAccuracy > SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    mCompassCalibrationFragment.updateAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
                } else {
                    mCompassCalibrationFragment.updateAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
                }
                mCompassCalibrationFragment.displayCard(true);
            }
        } else {

            // No recent unreliable or low reading, so the calibration card is hidden and the
            // needle points normally.
            if (mCompassCalibrationFragment != null) {
                mCompassCalibrationFragment.updateAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                mCompassCalibrationFragment.displayCard(false);
            }
            // If all's well, go ahead and set our guidance
            if (!mTooClose) {
                mNeedle.setRotation(bearing - mCurrentHeading);
            }
        }
    }

    private void startCheck() {
        Fragment f = null;
        // Only the "qrcode" and "code" check types open a screen; any other type, including null,
        // does nothing.
        if ("qrcode".equals(mPoint.check.type)) {
            f = QRCodeCheckFragment.newInstance(mPointId);
        } else if ("code".equals(mPoint.check.type)) {
            f = CodeCheckFragment.newInstance(mPointId);
        }
        if (f == null) {
            return;
        }
        try {
            // Replaces the container with the check screen and adds the transaction to the back
            // stack, so Back returns here. commitAllowingStateLoss lets the transaction go through
            // even after state was saved.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, f)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading check fragment", e);
        }
    }

    private void launchScenario(String scenario) {
        if (Strings.isNullOrEmpty(scenario)) {
            return;
        }
        startActivity(ScenarioActivity.getLaunchIntent(getActivity(), scenario));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the point after any started activity returns, whatever the request or result
        // code.
        loadPoint();
    }
}
