/*
 * Runs one photo hunt track. It shows the clue and picture of one unvalidated point at a time and
 * lets the player move between points. A point is validated by plain confirmation, by being within
 * a set distance, or by scanning a matching QR code. Location comes first from the last known fix,
 * then from fused updates that start only after fine location permission is granted, the Google
 * API client connects and the settings check succeeds; with compass headings it aims a guidance
 * arrow at the point. Each validation adds to the track score and saves the track through
 * DataProvider; when no points remain or an optional time limit runs out, the track score joins
 * the global score and the closing scenario launches. Handler runnables drive a countdown with
 * quickening ticks, an arrow spinner and a delayed hide of the message card, while scenarios pause
 * the timer and any returning result resumes it.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.Collections;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.PhotoHuntPoint;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.LocationUtils;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Implements every listener it registers, so the connection, settings, location, heading and click
 * callbacks below all arrive on this one instance.
 */
public class PhotoHuntTrackActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener,
        CompassSensor.HeadingListener, View.OnClickListener {
    private static final String TAG = "PhotoHuntTrackActivity";

    /**
     * Delay before hiding the message card
     */
    private static final int MESSAGE_RESET_DELAY = 3000;
    /**
     * Delay between score animation and the next step (scenario or track end)
     */
    private static final int SCORE_DELAY = 300;

    private static final int TIMERS_CHECK_INTERVAL = 5000;

    /**
     * Distance in metres, as returned by Location.distanceTo, within which updateGuidance stops
     * aiming the arrow and leaves it to the spinner loop.
     */
    private static final float TOO_CLOSE_DISTANCE = 10f;

    /**
     * Request codes that tell apart the permission callback and the activity results handled in
     * onActivityResult.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCK = 4444;
    private static final int REQ_QRCODE = 5555;

    private PhotoHuntTrack mCurrentTrack;
    private Experience mCurrentExperience;
    /**
     * Set once endTrack has run, so a later trigger from the timer or a scenario result cannot add
     * the track score twice.
     */
    private boolean mValidated;
    /**
     * True while the player is within TOO_CLOSE_DISTANCE of the current point; the spinner loop
     * rotates the arrow while it is set.
     */
    private boolean mTooClose = false;

    private GoogleApiClient mGoogleApiClient;

    private ViewGroup mContainer;

    private ImageView mBackground;

    private TextView mScore;
    private TextView mLocations;
    private TextView mBigScore;

    private ImageView mPicture;
    private CardView mClueCard;
    private TextView mClue;

    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabGuidance;
    private FloatingActionButton mFabFound;

    private ClickMeAnimator mFabFoundAnimator;

    private ImageView mGuidance;
    private ScoreTextAnimator mScoreAnimator;

    private CardView mMessageCard;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private CardView mGuidanceConfirmation;
    private TextView tvMessage;

    /**
     * Number of validated points shown in the counter; it starts from the points already validated
     * when the list is loaded.
     */
    private int mPointCounter;
    /**
     * Working list of points not yet validated, in play order; validated points are removed from
     * it, so its size is the number of points left.
     */
    private ArrayList<PhotoHuntPoint> mPoints;
    /**
     * Position of the shown point in mPoints; it can briefly be -1 after a removal, before
     * loadNextPoint advances it.
     */
    private int mCurrentIndex;
    private PhotoHuntPoint mCurrentPoint;
    private SoundPlayer mSoundPlayer;

    /**
     * While true the countdown loop keeps reposting but neither updates the timer nor ticks.
     */
    private boolean mPaused;
    /**
     * Makes onResume ask for permission at most once per activity instance, so a denial does not
     * start a new request on every resume.
     */
    private boolean mPermissionRequested;

    /**
     * Last reliable compass heading in degrees, subtracted from the bearing so the arrow turns
     * relative to the device.
     */
    private float mCurrentHeading;

    private Location mCurrentLocation = null;
    private LatLng mCurrentLatLng = null;

    /**
     * Time of the last tick sound; zero makes the first countdown pass tick at once.
     */
    private long mLastBeep = 0;
    /**
     * Current gap between ticks in ms, recomputed on every countdown pass.
     */
    private long mBeepInterval = BEEP_INTERVAL_MAX;

    private Easing mBeepEasing = new Linear();

    /**
     * Pending load of the current point's picture, cancelled when another point is loaded.
     */
    private Future mPictureRequest;
    private CompassSensor mCompassSensor;
    /**
     * Arrow angle used by the spinner loop, kept between 0 and 345 by stepping 15 degrees modulo
     * 360.
     */
    private float mSpinValue;

    private Handler mHandler;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PhotoHuntTrackActivity.class);
    }

    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance at the top of the task, which then
        // receives the intent in onNewIntent instead of onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_hunt_track);

        mHandler = new Handler();
        mSoundPlayer = new SoundPlayer(this);

        mContainer = findViewById(R.id.container);

        mBackground = findViewById(R.id.background);

        mScore = findViewById(R.id.score);
        mLocations = findViewById(R.id.locations);
        mPicture = findViewById(R.id.picture);
        mFabPrevious = findViewById(R.id.fab_previous);
        mFabNext = findViewById(R.id.fab_next);
        mClueCard = findViewById(R.id.clue_card);
        mClue = findViewById(R.id.clue);
        mMessageCard = findViewById(R.id.message_card);
        tvMessage = findViewById(R.id.message);
        mTimerText = findViewById(R.id.timer_text);
        mTimerCircle = findViewById(R.id.timer_circle);
        mGuidanceConfirmation = findViewById(R.id.guidance_confirmation);
        mGuidance = findViewById(R.id.guidance);
        mFabGuidance = findViewById(R.id.fab_guidance);
        mFabFound = findViewById(R.id.fab_found);

        mBigScore = findViewById(R.id.big_score);

        mFabFoundAnimator = new ClickMeAnimator(mFabFound);

        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);

        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabGuidance.setOnClickListener(this);
        mFabFound.setOnClickListener(this);

        findViewById(R.id.fab_cancel).setOnClickListener(this);
        findViewById(R.id.fab_confirm).setOnClickListener(this);

        // The found button keeps its attention animation until the first tap, when onClick
        // releases the animator.
        mFabFoundAnimator.start();

        mCurrentExperience = DataProvider.getCurrentExperience();
        refreshTrack();

        // A missing experience, or a track that is absent or of another type, sends the player
        // back to the experience list.
        if (mCurrentExperience == null || mCurrentTrack == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // Theme colours and assets are loaded only when the shared theme has not been initialised
        // yet.
        if (mCurrentExperience != null && mCurrentExperience.theme != null &&
                (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        // A stored start time is kept, so reopening a track continues its countdown instead of
        // restarting it.
        if (mCurrentTrack.startTime <= 0) {
            // New track, start the timer
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        updateScore();
        updatePointCounter();

        // The background is cleared first so a previous image does not remain when this track has
        // none.
        mBackground.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(mCurrentTrack.background)) {
            ResourceLoader.loadPictureResource(this,
                    DataProvider.getResource(mCurrentTrack.background), mBackground);
        }

        // loadPoints rebuilds the working list and shows the first point, giving the location
        // handling below a target.
        loadPoints();
        loadSounds();

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A last known fix, if any, aims the arrow before fused updates, which start only after
        // the permission and settings checks.
        Location location = LocationUtils.getLastKnownLocation(locationManager, 1);
        if (location != null) {
            onLocationChanged(location);
        }

        // Starts the spinner loop at once; it reposts every 27 ms and only moves the arrow while
        // no fix exists or the player is too close.
        mHandler.postDelayed(mCompassSpinThread, 0);

        // Removing any queued countdown first keeps a single countdown loop running.
        mHandler.removeCallbacks(mUpdateTime);

        // timeLimit is in seconds. With a 600 s limit started 120 s ago, the circle gets 600000 ms
        // in total with 120000 ms already passed.
        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            findViewById(R.id.timer).setVisibility(View.VISIBLE);

            mHandler.postDelayed(mUpdateTime, 0);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when launch() reaches an instance already on top; the setup below repeats that of
        // onCreate against the current experience and track, reloading points, sounds, location
        // and timer.
        super.onNewIntent(intent);

        mCurrentExperience = DataProvider.getCurrentExperience();
        refreshTrack();

        if (mCurrentExperience == null || mCurrentTrack == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null &&
                (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        if (mCurrentTrack.startTime <= 0) {
            // New track, start the timer
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        updateScore();
        updatePointCounter();

        mBackground.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(mCurrentTrack.background)) {
            ResourceLoader.loadPictureResource(this,
                    DataProvider.getResource(mCurrentTrack.background), mBackground);
        }

        loadPoints();
        loadSounds();

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = LocationUtils.getLastKnownLocation(locationManager, 1);
        if (location != null) {
            onLocationChanged(location);
        }

        mHandler.postDelayed(mCompassSpinThread, 0);

        mHandler.removeCallbacks(mUpdateTime);

        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            findViewById(R.id.timer).setVisibility(View.VISIBLE);

            mHandler.postDelayed(mUpdateTime, 0);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Config.getInstance().fetch();

        // Compass listening runs only between resume and pause.
        mCompassSensor.onResume(this);
        // With permission held the client is built; an existing client is kept, so repeated
        // resumes do not build another.
        if (checkPermissions()) {
            buildGoogleApiClient();
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        mCompassSensor.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Fused updates stop when the activity is no longer visible; the auto-managed client
        // reconnects on start, and onConnected then requests them again.
        stopLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears every queued runnable, including the countdown, the spinner and the message hide,
        // so none runs on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        if (mFabFoundAnimator != null) {
            mFabFoundAnimator.release();
        }

        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        // Applies the shared theme to the cards, texts and buttons; the cancel and confirm buttons
        // take the error and confirm colours.
        super.applyTheme();

        Theme.getInstance().apply((CardView) findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(mScore);
        Theme.getInstance().applyForCardviewText(mLocations);
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().apply(mClueCard);
        Theme.getInstance().applyForCardviewText(mClue);
        Theme.getInstance().apply(mFabPrevious);
        Theme.getInstance().apply(mFabNext);
        Theme.getInstance().apply(mFabFound);
        Theme.getInstance().apply(mFabGuidance);
        Theme.getInstance().apply(mGuidanceConfirmation);
        Theme.getInstance().applyForCardviewText((TextView)findViewById(R.id.guidance_confirmation_message));

        Theme.getInstance().applyColor((FloatingActionButton)findViewById(R.id.fab_cancel), Theme.getInstance().colorError);
        Theme.getInstance().applyColor((FloatingActionButton)findViewById(R.id.fab_confirm), Theme.getInstance().colorConfirm);

        // The arrow background is tinted with the accent colour; any failure is logged and the
        // rest of the theming still applies.
        if (mGuidance != null) {
            try {
                mGuidance.getBackground().setColorFilter(Theme.getInstance().colorAccent, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred theming guidance", e);
            }
        }
        Theme.getInstance().applyTint(mGuidance);

        Theme.getInstance().applyAccent(mBigScore);
    }

    private void refreshTrack() {
        // A missing track or one of another type leaves the previous mCurrentTrack in place, which
        // is null on first creation.
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null && track instanceof PhotoHuntTrack) {
            mCurrentTrack = (PhotoHuntTrack)track;
        }
    }

    /**
     * Builds a GoogleApiClient. Uses {@code #addApi} to request the LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        // Builds the client only once; enableAutoManage connects it with the activity lifecycle
        // and routes unresolved connection errors to onConnectionFailed, and a connection leads to
        // onConnected.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .build();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each permission in the result is handled on its own: a denial that may be explained
        // again shows the rationale snackbar, a permanent denial points to app settings, and a
        // grant builds the client.
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // Permission denied.
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                permission);

                        if (showRationale) {
                            // Show an explanation.
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);

                            showRequestPermissionsSnackbar();
                        } else {
                            // The user also checked 'Never ask again', point to the app settings.
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);

                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        buildGoogleApiClient();
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Exception while connecting to Google Play services: " +
                connectionResult.getErrorMessage());

        // The indefinite snackbar stays until the player acts on it; without a container nothing
        // is shown.
        if (mContainer != null) {
            Snackbar.make(mContainer, "Error connecting to Google Play Services", Snackbar.LENGTH_INDEFINITE)
                    .setAction("retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry builds and reconnects the client only when permission is held.
                            if (checkPermissions()) {
                                buildGoogleApiClient();
                                mGoogleApiClient.connect();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Runs when the GoogleApiClient is "suspended." Only logs the cause.
     * @param cause The reason for the disconnection. Defined by constants CAUSE_*.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Connection suspended. Error code: " + cause);
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     * @param connectionHint Bundle containing data from the Google API service, or null.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient connected");

        // Location settings are checked before any updates are requested; onResult continues the
        // flow.
        checkLocationSettings();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    /**
     * This uses a Snackbar to illustrate that the permission was denied as the app
     * has no access to location.
     *
     * Builds and shows a Snackbar to present the user with a message and a settings button.
     * Once the button is clicked, the app settings screen is opened.
     */
    private void showLinkToSettingsSnackbar() {
        // Without the root container no snackbar can be anchored, so nothing is shown.
        if (mContainer == null) {
            return;
        }

        Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI opens this app's own details page, where the permission
                        // can be granted by hand.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Requests the permissions needed for this app.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Builds and shows a Snackbar to present the user with a message. Once the button is clicked,
     * the permissions are requested.
     */
    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }

        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The answer comes back to onRequestPermissionsResult under the same code,
                        // so the same handling runs again.
                        ActivityCompat.requestPermissions(PhotoHuntTrackActivity.this,
                                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                REQ_PERMISSIONS_LOCATION);
                    }
                }).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and the previous location kept.
        if (location == null) {
            return;
        }

        SessionProvider.updateLocation(location);

        mCurrentLocation = location;
        mCurrentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

        // Each new fix aims the arrow again and updates the too-close flag.
        updateGuidance();
    }

    @Override
    public void onHeadingChanged(float heading, int accuracy) {
        // Readings flagged unreliable are dropped, so the arrow keeps the last good heading.
        boolean available = (accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE);

        if (!available) {
            return;
        }

        mCurrentHeading = heading;

        updateGuidance();
    }

    /**
     * Builds a high accuracy request with intervals from Config and asks the settings API whether
     * the device can serve it; the answer arrives in onResult, and startLocationUpdates builds the
     * same request.
     */
    private void checkLocationSettings() {
        LocationRequest request = new LocationRequest();
        request.setInterval(Config.getInstance().getLocationRequestAccurateInterval());
        request.setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest());
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(request);

            LocationSettingsRequest locationSettingsRequest = builder.build();

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest);

            result.setResultCallback(this);
        } catch (SecurityException e) {

        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    /**
     * Delivers the fused provider's last fix at once, if any, then subscribes this activity to
     * updates; thrown exceptions are caught, so a failed request does not end the activity.
     */
    private void startLocationUpdates() {
        LocationRequest request = new LocationRequest();
        request.setInterval(Config.getInstance().getLocationRequestAccurateInterval());
        request.setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest());
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                onLocationChanged(location);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        } catch (SecurityException e) {

        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    /**
     * Any exception while unsubscribing is logged and otherwise ignored.
     */
    private void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location updates", e);
        }
    }

    /**
     * Preloads the tick, buzzer and good result sounds so they can later be played by their
     * resource id.
     */
    private void loadSounds() {
        mSoundPlayer.loadSound(R.raw.timer_tick);
        mSoundPlayer.loadSound(R.raw.buzzer);
        mSoundPlayer.loadSound(R.raw.result_good);
    }

    /**
     * Rebuilds the working list from the track: validated points are dropped, the rest are
     * shuffled or put in order, and the first is shown.
     */
    private void loadPoints() {
        if (mCurrentTrack.points == null) {
            return;
        }

        ArrayList<PhotoHuntPoint> tempPoints = new ArrayList<>(mCurrentTrack.points);
        int validatedCount = 0;
        // Walking backwards lets remove(i) drop items without shifting those still to be checked.
        // For validated flags [true, false, true], indices 2 and 0 are removed, leaving one point
        // and validatedCount 2.
        for (int i = tempPoints.size() - 1; i >= 0; i--) {
            if (tempPoints.get(i).validated) {
                tempPoints.remove(i);
                validatedCount++;
            }
        }

        if (mCurrentTrack.shufflePoints) {
            Collections.shuffle(tempPoints);
        } else {
            // Ascending by order, so orders 3, 1, 2 are played as 1, 2, 3.
            Collections.sort(tempPoints, (point, t1) -> point.order - t1.order);
        }

        mPoints = tempPoints;

        // Button visibility depends on how many points are left, so it is set after the list is
        // replaced.
        updatePreviousNextButtons();

        // The counter restarts from the points already validated and the index restarts at zero
        // on every load.
        mPointCounter = validatedCount;
        mCurrentIndex = 0;

        updateScore();
        updatePointCounter();
        loadPoint(mCurrentIndex);
    }

    /**
     * Shows the point at index: clue, picture, guidance controls and found-button icon. An empty
     * list leaves the screen as it is; an index past the end shows the first point without
     * changing mCurrentIndex.
     */
    private void loadPoint(int index) {
        if (mPoints == null || mPoints.size() == 0) {
            return;
        }

        if (index > mPoints.size() - 1) {
            index = 0;
        }

        mCurrentPoint = mPoints.get(index);

        if (Strings.isNullOrEmpty(mCurrentPoint.clue)) {
            mClueCard.setVisibility(View.GONE);
        } else {
            mClueCard.setVisibility(View.VISIBLE);
            MarkdownUtils.applyMarkdown(mClue, mCurrentPoint.clue);
        }

        // Any pending picture load is cancelled and the image cleared before the new point's
        // picture, if it resolves, is loaded.
        if (mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }
        mPicture.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(mCurrentPoint.picture)) {
            String resolvedPicture = ResourceLoader.getBestAvailableResource(this,
                    DataProvider.getResource(mCurrentPoint.picture));
            if (resolvedPicture != null) {
                mPictureRequest = ResourceLoader.loadPictureFile(this, resolvedPicture, mPicture);
            }
        }

        // A confirmation card left open for the previous point is hidden.
        hideGuidanceConfirmation();
        if (mCurrentPoint.guidanceEnabled) {
            mFabGuidance.setVisibility(View.VISIBLE);
            mGuidance.setVisibility(View.GONE);
        } else {
            mFabGuidance.setVisibility(View.GONE);
            mGuidance.setVisibility(View.GONE);
        }

        // A point whose arrow was already unlocked shows it again when revisited; otherwise the
        // guidance button is shown.
        if (mCurrentPoint.guidanceUsed) {
            showGuidance();
        } else {
            hideGuidance();
        }

        // A QR code point gets the QR icon; location, unknown and unset validation all use the
        // done icon.
        if (mCurrentPoint.validation != null) {
            if ("location".equals(mCurrentPoint.validation.type)) {
                mFabFound.setImageResource(R.drawable.ic_done);
            } else if ("qrcode".equals(mCurrentPoint.validation.type)) {
                mFabFound.setImageResource(R.drawable.ic_qrcode);
            } else {
                mFabFound.setImageResource(R.drawable.ic_done);
            }
        } else {
            mFabFound.setImageResource(R.drawable.ic_done);
        }

        // Queues the message hide so a wrong-location message from the previous point does not
        // stay on screen.
        mHandler.removeCallbacks(mResetMessage);
        mHandler.post(mResetMessage);
    }

    /**
     * Steps back with wraparound: from index 0 in a list of four it goes to 3.
     */
    private void loadPreviousPoint() {
        if (mCurrentIndex > 0) {
            mCurrentIndex--;
        } else {
            mCurrentIndex = mPoints.size() - 1;
        }
        loadPoint(mCurrentIndex);
    }

    /**
     * Steps forward with wraparound: from the last index it goes to 0, and from the -1 left by
     * validatePoint it goes to 0.
     */
    private void loadNextPoint() {
        if (mCurrentIndex < mPoints.size() - 1) {
            mCurrentIndex++;
        } else {
            mCurrentIndex = 0;
        }
        loadPoint(mCurrentIndex);
    }

    private void launchScenario(String scenario) {
        // An empty scenario id does nothing; otherwise the scenario's result comes back under
        // REQ_SCENARIO.
        if (Strings.isNullOrEmpty(scenario)) {
            return;
        }

        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenario), REQ_SCENARIO);
    }

    private void updateScore() {
        mScore.setText(getString(R.string.photo_hunt_score_template,
                mCurrentTrack != null ? mCurrentTrack.score : 0));
    }

    private void updatePointCounter() {
        // The counter shows validated points against all points of the track, including those
        // validated before this load, for example 3 of 8.
        int total = 0;
        if (mCurrentTrack.points != null) {
            total = mCurrentTrack.points.size();
        }
        mLocations.setText(getString(R.string.photo_hunt_counter_template, mPointCounter, total));
    }

    /**
     * Validates the current point by its rule: no rule or an unknown type validates at once,
     * location checks distance, and QR code hands off to the scanner. A missing or already
     * validated point is ignored.
     */
    private void checkPoint() {
        if (mCurrentPoint != null && !mCurrentPoint.validated) {
            if (mCurrentPoint.validation == null) {
                validatePoint(mCurrentPoint);
            } else if ("location".equals(mCurrentPoint.validation.type)) {
                // Without a fix the distance is Double.MAX_VALUE, so a location point cannot pass.
                // With validation.distance 20, a fix 15 m away validates and one 25 m away shows
                // the wrong-location message.
                double distance = mCurrentLocation != null ?
                        mCurrentLocation.distanceTo(mCurrentPoint.location) : Double.MAX_VALUE;
                if (distance <= mCurrentPoint.validation.distance) {
                    validatePoint(mCurrentPoint);
                } else {

                    // The earlier hide is cancelled so the message stays the full
                    // MESSAGE_RESET_DELAY from this attempt.
                    mHandler.removeCallbacks(mResetMessage);

                    tvMessage.setText(R.string.photo_hunt_wrong_location);

                    mMessageCard.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

                    VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
                    mSoundPlayer.play(R.raw.buzzer, 1);
                }
            } else if ("qrcode".equals(mCurrentPoint.validation.type)) {
                // The scanner receives only this point's code; onActivityResult compares the
                // scanned value again before validating.
                ArrayList<String> codes = new ArrayList<>();
                codes.add(mCurrentPoint.validation.code);
                startActivityForResult(QRCodeActivity.getLaunchIntent(this, codes), REQ_QRCODE);
            } else {
                validatePoint(mCurrentPoint);
            }
        }
    }

    private void updatePreviousNextButtons() {
        // Navigation buttons show only when the track allows navigation and more than one point
        // remains.
        if (!mCurrentTrack.allowNavigation) {
            mFabPrevious.setVisibility(View.GONE);
            mFabNext.setVisibility(View.GONE);
            return;
        }

        if (mPoints != null && mPoints.size() > 1) {
            mFabPrevious.setVisibility(View.VISIBLE);
            mFabNext.setVisibility(View.VISIBLE);
        } else {
            mFabPrevious.setVisibility(View.GONE);
            mFabNext.setVisibility(View.GONE);
        }
    }

    /**
     * Awards the point, saves the track and removes the point from the working list, then moves
     * on, runs the point's scenario, or ends the track. A point already validated is ignored, so
     * it never scores twice.
     */
    private void validatePoint(final PhotoHuntPoint point) {
        if (point.validated) {
            return;
        }

        mHandler.removeCallbacks(mResetMessage);
        mHandler.post(mResetMessage);

        // Mark point as validated
        point.validated = true;
        // Add points
        int points = point.points;
        // The bonus is paid only when guidance was offered and not used: points 10 and bonus 5
        // give 15 in that case and 10 otherwise.
        if (point.guidanceEnabled && !point.guidanceUsed) {
            // Add bonus
            points += point.bonus;
        }
        mCurrentTrack.score += points;

        mPointCounter++;

        updateScore();
        updatePointCounter();

        final String scenario = point.validation != null ? point.validation.scenario : null;

        // The track is saved with the new score and the point's validated flag before the point
        // leaves the working list.
        DataProvider.updateTrack(mCurrentTrack);

        // Stepping the index back makes loadNextPoint land on the element that moved into this
        // slot: with [A, B, C] and B at 1 validated, the list becomes [A, C], the index 0, and the
        // next point C.
        mPoints.remove(mCurrentIndex);
        mCurrentIndex--;

        showScore(points);

        // With a scenario, the next point is prepared first and the scenario opens after
        // SCORE_DELAY with the timer paused; if no points remain, the track ends when the scenario
        // returns.
        if (scenario != null) {
            if (mPoints.size() > 0) {
                updatePreviousNextButtons();
                loadNextPoint();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseTimer();
                    launchScenario(scenario);
                }
            }, SCORE_DELAY);
        } else {
            if (mPoints.size() > 0) {
                updatePreviousNextButtons();
                loadNextPoint();
            } else {
                // The last point ends the track after SCORE_DELAY, which leaves time for the score
                // animation.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endTrack();
                    }
                }, SCORE_DELAY);
            }
        }
    }

    private void showScore(final int points) {
        // Runs on the big score view's queue; a positive amount shows the score text with the good
        // sound, while zero or less shows the wasted text with the bad sound.
        mBigScore.post(new Runnable() {
            @Override
            public void run() {
                String text = getString(R.string.module_score_wasted);

                if (points > 0) {
                    text = getString(R.string.module_score_template, points);
                    mSoundPlayer.play(R.raw.result_good, 1);
                } else {
                    mSoundPlayer.play(R.raw.result_bad, 1);
                }

                mScoreAnimator.start(text);
            }
        });
    }

    private void unlockGuidance() {
        if (mCurrentPoint == null) {
            return;
        }

        // Unlocking costs nothing when the arrow was already used or the point has no bonus, so
        // the arrow shows at once; otherwise the confirmation card asks the player to give up the
        // bonus.
        if (mCurrentPoint.guidanceUsed || mCurrentPoint.bonus == 0) {
            hideGuidanceConfirmation();
            showGuidance();
        } else {
            hideGuidance();
            showGuidanceConfirmation();
        }
    }

    private void showGuidance() {
        // Marking guidanceUsed and saving the track makes the loss of the bonus persist and the
        // arrow reappear on later loads.
        mCurrentPoint.guidanceUsed = true;
        mGuidance.setVisibility(View.VISIBLE);
        mFabGuidance.setVisibility(View.GONE);
        DataProvider.updateTrack(mCurrentTrack);
    }

    private void hideGuidance() {
        mFabGuidance.setVisibility(View.VISIBLE);
        mGuidance.setVisibility(View.GONE);
    }

    private void showGuidanceConfirmation() {
        mGuidanceConfirmation.setVisibility(View.VISIBLE);
    }

    private void hideGuidanceConfirmation() {
        mGuidanceConfirmation.setVisibility(View.GONE);
    }

    /**
     * Turns the arrow by the bearing to the point minus the compass heading: bearing 90 with
     * heading 30 gives rotation 60. Within TOO_CLOSE_DISTANCE no rotation is set and the spinner
     * loop takes over.
     */
    private void updateGuidance() {
        if (mCurrentLocation == null || mCurrentPoint == null || mCurrentPoint.location == null) {
            return;
        }

        Location destLocation = mCurrentPoint.location;
        mTooClose = mCurrentLocation.distanceTo(destLocation) <= TOO_CLOSE_DISTANCE;
        if (!mTooClose) {
            float rotation = mCurrentLocation.bearingTo(destLocation);
            mGuidance.setRotation(rotation - mCurrentHeading);
        }
    }

    /**
     * Resumes the countdown by moving startTime forward by the length of the pause: started at
     * 1000, paused at 5000 and resumed at 8000, startTime becomes 4000, so elapsed time is still
     * 4000 ms. A missing start time is set first.
     */
    private void startTimer() {
        long currentTime = System.currentTimeMillis();

        if (mCurrentTrack != null) {
            if (mCurrentTrack.startTime <= 0) {
                mCurrentTrack.startTime = System.currentTimeMillis();
                DataProvider.updateTrack(mCurrentTrack);
            }
            if (mCurrentTrack.pauseTime > 0) {
                mCurrentTrack.startTime += (currentTime - mCurrentTrack.pauseTime);
                mCurrentTrack.pauseTime = 0;
                DataProvider.updateTrack(mCurrentTrack);
            }
        }

        mPaused = false;
    }

    private void pauseTimer() {
        if (mCurrentTrack != null) {
            // Records when the pause began so that startTimer can shift startTime by its length.
            mCurrentTrack.pauseTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        mPaused = true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_guidance) {
            unlockGuidance();
        } else if (view.getId() == R.id.fab_found) {
            // The first tap on the found button stops its attention animation before the point is
            // checked.
            if (mFabFoundAnimator != null) {
                mFabFoundAnimator.release();
            }
            checkPoint();
        } else if (view.getId() == R.id.fab_previous) {
            loadPreviousPoint();
        } else if (view.getId() == R.id.fab_next) {
            loadNextPoint();
        } else if (view.getId() == R.id.fab_confirm) {
            hideGuidanceConfirmation();
            showGuidance();
        } else if (view.getId() == R.id.fab_cancel) {
            hideGuidanceConfirmation();
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        // SUCCESS starts updates; RESOLUTION_REQUIRED shows the system dialog, whose answer
        // returns as REQ_LOCATION_SETTINGS; SETTINGS_CHANGE_UNAVAILABLE leaves only the fixes
        // already received.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");

                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(this, REQ_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();
        // Every returning activity resumes the timer; startTimer shifts the start time only when a
        // pause was recorded, so results from launches that did not pause leave it unchanged.
        startTimer();

        // A scanned code validates the point only if it equals the point's expected code; missing
        // data or codes do nothing.
        if (requestCode == REQ_QRCODE && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("result_code")) {
                String code = data.getStringExtra("result_code");
                if (mCurrentPoint == null || mCurrentPoint.validation ==  null ||
                        mCurrentPoint.validation.code == null) {
                    return;
                }

                if (mCurrentPoint.validation.code.equals(code)) {
                    validatePoint(mCurrentPoint);
                }
            }
        } else if (requestCode == REQ_SCENARIO) {
            // After a scenario, a track with no points left ends here, which covers a last point
            // that had its own scenario.
            if (mPoints.size() == 0) {
                endTrack();
            }
        } else if (requestCode == REQ_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            startLocationUpdates();
        } else if (requestCode == REQ_LOCK && resultCode == RESULT_OK) {
            // Once the lock screen confirms, the experience is marked not to continue and the
            // player returns to the list.
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(PhotoHuntTrackActivity.this, false);
            finish();
        }
    }

    /**
     * Ends the track once: stops all runnables, adds the track score to the global score, saves
     * the track, launches the closing scenario if one is set, then finishes. mValidated turns
     * later calls from the timer or a scenario result into no-ops.
     */
    private void endTrack() {
        mHandler.removeCallbacksAndMessages(null);

        if (mValidated) {
            return;
        }

        mValidated = true;

        DataProvider.setScore(DataProvider.getScore() + mCurrentTrack.score);
        DataProvider.updateTrack(mCurrentTrack);
        launchScenario(mCurrentTrack.scenario);
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Clearing queued runnables here means no countdown or spinner pass runs once finishing
        // starts.
        mHandler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by the exit warning; returning true skips the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press also shows the warning, then goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // In lock task mode the lock activity must confirm first, and its result
                        // arrives as REQ_LOCK; otherwise the experience is marked not to continue
                        // and the list opens directly.
                        if (AdminUtils.isLockTaskModeEnabled(PhotoHuntTrackActivity.this)) {
                            AdminUtils.launchLockActivityForResult(PhotoHuntTrackActivity.this, REQ_LOCK, true);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(PhotoHuntTrackActivity.this, false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.i(TAG, "User dismissed exit warning dialog");
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The dialog buttons exist only after show(), so they are themed last.
        Theme.getInstance().apply(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Tick gap bounds in ms: ticks start BEEP_INTERVAL_MAX apart and move toward BEEP_INTERVAL_MIN
     * as the limit nears.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;
    /**
     * Countdown loop, about every 25 ms: updates the timer text, ends the track when time runs out
     * and plays ticks that quicken with elapsed time. While paused it still reposts but does
     * nothing else.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (!mPaused && mCurrentTrack != null && mCurrentTrack.startTime > 0 && mCurrentTrack.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long timePassed = now - mCurrentTrack.startTime;
                long timeLeft = (mCurrentTrack.timeLimit * 1000) - timePassed;

                // Start value BEEP_INTERVAL_MAX and change -1800 over the whole limit; with a
                // linear ease, a 60 s limit 30 s in gives 2000 - 1800 × 0.5 = 1100 ms.
                mBeepInterval = (long)mBeepEasing.easeIn(timePassed, BEEP_INTERVAL_MAX, -(BEEP_INTERVAL_MAX - BEEP_INTERVAL_MIN), mCurrentTrack.timeLimit * 1000);

                // Above ten seconds left the timer text is set as usual; in the last ten seconds
                // the second setTime flag is switched on.
                if (timeLeft > DateUtils.SECOND_IN_MILLIS * 10) {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, false, true);
                    }
                } else if (timeLeft > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, true, true);
                    }
                } else {
                    // Time is up: the timer shows zero and the loop returns without reposting,
                    // while endTrack clears the handler.
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    endTrack();
                    return;
                }

                // Ticks once the gap since the last tick reaches the current interval: with an
                // interval of 1100 ms and the last tick at 10000, the next one plays at or after
                // 11100.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    if (mSoundPlayer != null) {
                        mSoundPlayer.play(R.raw.timer_tick, 1);
                    }
                }
            }
            mHandler.postDelayed(this, 25);
        }
    };

    /**
     * Steps the arrow 15 degrees every 27 ms while there is no fix or the player is too close to
     * aim it; otherwise it only reposts.
     */
    private Runnable mCompassSpinThread = new Runnable() {
        @Override
        public void run() {
            if ((mCurrentLocation == null || mTooClose) && mGuidance != null) {
                mSpinValue = (mSpinValue + 15) % 360;
                mGuidance.setRotation(mSpinValue);
            }
            mHandler.postDelayed(this, 27);
        }
    };

    /**
     * Hides the message card; it is posted with a delay after a wrong location and at once when a
     * point loads or is validated.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            mMessageCard.setVisibility(View.GONE);
        }
    };
}
