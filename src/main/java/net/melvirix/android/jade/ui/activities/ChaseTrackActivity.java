/*
 * Runs a chase track. The player must reach an objective point on the map before a moving entity
 * catches them. The entity walks along a segment at its own speed, and the player also loses if
 * the entity reaches the objective first, runs out of path, or an optional time limit expires. The
 * Google Map is drawn from the current experience's maps, routes, objective and entity. Location
 * comes from the fused provider after a chain of permission, client connection and settings check,
 * and the compass heading rotates the player marker. Three Handler loops on the main thread drive
 * the chase (every second), the countdown (every 25 ms) and the experience timers (every 5 s).
 * When the track ends, mValidated is set, mHandler is emptied, the score is recorded and a
 * scenario or finish follows. Pending DataProvider actions are applied on start and when timers
 * fire, and they can redraw the map, switch track or launch a scenario.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.common.base.Strings;
import com.google.maps.android.ui.IconGenerator;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.anim.InfiniteFadeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.cache.disklrucache.DiskLruCache;
import net.melvirix.android.jade.map.CachedTileProvider;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.map.MarkerManager;
import net.melvirix.android.jade.map.ZipTileProvider;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Map;
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.ObjectivePoint;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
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
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.LocationUtils;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Implements the map, camera, Play services, settings-result, location, compass and click
 * callbacks itself, so each of those events arrives as a method of this activity.
 */
public class ChaseTrackActivity extends BaseActivity
        implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener,
        CompassSensor.HeadingListener, View.OnClickListener {
    /**
     * Multiplier for the map_polyline_width dimension, used when neither a route nor its segment
     * gives a positive width. loadRoutes multiplies by it, so the default draws four times the
     * base width.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    private static final String TAG = "ChaseTrackActivity";

    /**
     * Period in ms of mUpdateChaseThread. updateChase turns the time since each entity's lastMove
     * into meters, so a longer period gives bigger steps rather than a slower entity.
     */
    private static final int UPDATE_DELAY = 1000;
    /**
     * Pause in ms between the end of the track (success or failure) and the scenario launch or
     * finish, leaving room for the score animation and sounds.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Delay in ms before showScore starts the score text animation.
     */
    private static final int SCORE_DELAY = 250;
    /**
     * Minimum gap in ms between persists of the track from updateChase, which saves entity
     * positions and progression along with it.
     */
    private static final int SNAPSHOT_DELAY = 10 * 1000;
    /**
     * Minimum gap in ms between two plays of the entity's sound during the chase.
     */
    private static final int ENTITY_SOUND_DELAY = 10 * 1000;
    /**
     * Period in ms of mCheckTimers, which runs only between onResume and onPause.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5 * 1000;
    /**
     * Bounds in ms of the gap between timer ticks. mUpdateTime passes them to the easing as a
     * start of 2000 and a change of -1800 over the time limit.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    /**
     * Request codes that tell apart the permission, settings-resolution, scenario and lock-screen
     * results in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCK = 4444;

    /**
     * Main-thread handler for the chase, countdown and timer loops and the delayed transitions.
     * removeCallbacksAndMessages(null) on it cancels all of them at once.
     */
    private Handler mHandler;
    private AudioPlayer mAudioPlayer;
    private SoundPlayer mSoundPlayer;
    private CompassSensor mCompassSensor;

    private ViewGroup mContainer;
    private FloatingActionButton mFabMyLocation;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ImageView mPanicLayer;
    /**
     * Pulsing overlay shown while the entity is close to the player. updateChase starts and stops
     * it, and each ending path stops it.
     */
    private InfiniteFadeAnimator mPanicAnimator;

    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;
    /**
     * Set once the track has ended, by success in checkObjectives or failure in handleFailure.
     * After that, no further objective check, chase move or second ending can run in this
     * instance.
     */
    private boolean mValidated;

    private Experience mCurrentExperience;

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    private MarkerManager mMarkerManager;
    /**
     * Marker collection for the objective, entity and player markers. Its click listener swallows
     * taps, and clearMap empties it.
     */
    private MarkerManager.Collection mMarkers;
    /**
     * Player marker, created lazily on the first fix after each map clear and then only moved and
     * rotated.
     */
    private Marker mLocationMarker;
    /**
     * Single marker for the chase entity. It stays hidden until the first chase tick gives it a
     * position.
     */
    private Marker mEntityMarker;

    /**
     * mFollowing keeps the camera on the player, and mFollowingHeading also turns the camera to
     * the compass heading. onMyLocationButtonClick cycles these modes, and onCameraIdle drops both
     * when the camera is panned too far away.
     */
    private boolean mMyLocationEnabled = false;
    private boolean mFollowing = false;
    private boolean mFollowingHeading = false;
    /**
     * Limits onResume to one permission prompt per instance, so a denial is not prompted again on
     * every resume.
     */
    private boolean mPermissionRequested;

    /**
     * loadMap replaces these lists with new instances each time. Async download callbacks compare
     * their captured list with the current field and drop results from an older load.
     */
    private ArrayList<CachedTileProvider> mTileProviders;
    private ArrayList<TileOverlay> mTileOverlays;
    private ArrayList<GroundOverlay> mGroundOverlays;
    private ArrayList<Polyline> mSegments;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Latest fix and its LatLng copy. Both stay null until the first location arrives, and most
     * checks then return without doing anything.
     */
    private Location mCurrentLocation = null;
    private LatLng mCurrentLatLng = null;
    /**
     * Last reliable compass heading, used for the player marker rotation and the heading-follow
     * camera bearing.
     */
    private float mCurrentHeading;

    private ChaseTrack mCurrentTrack;
    /**
     * Path points of the chase entity, taken from the segment named by the first entity in
     * loadEntitySegment. updateChase does nothing while this is null.
     */
    private List<LatLng> mSegment;

    /**
     * mLastBeep is the time of the last tick, and 0 makes the first tick play at once.
     * mBeepInterval is the current gap, recomputed on every run of mUpdateTime.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Times of the last entity sound and the last track snapshot. Because both start at 0, the
     * first chase tick plays the sound and saves the track immediately.
     */
    private long mLastEntitySound;
    private long mLastSnapshot;

    public static Intent getLaunchIntent(final Context context) {
        return new Intent(context, ChaseTrackActivity.class);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a running instance at the top of the task, which
     * then gets onNewIntent instead of a second onCreate. loadTrack depends on this when one chase
     * track switches to another.
     */
    public static void launch(final Context context) {
        Intent launchIntent = getLaunchIntent(context);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chase_track);

        mHandler = new Handler();
        mAudioPlayer = new AudioPlayer(getApplicationContext());
        mSoundPlayer = new SoundPlayer(this);
        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mFabMyLocation = (FloatingActionButton) findViewById(R.id.fab_my_location);
        mInstructionCard = (CardView) findViewById(R.id.instruction_card);
        tvInstruction = (TextView) findViewById(R.id.instruction);
        mTimerText = (CountingTimerView) findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) findViewById(R.id.timer_circle);
        mPanicLayer = (ImageView) findViewById(R.id.panic_layer);
        mPanicAnimator = new InfiniteFadeAnimator(mPanicLayer);
        mBigScore = (TextView) findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabMyLocation.setOnClickListener(this);

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);

        // Without a current experience there is nothing to play, so control goes back to the
        // experience list.
        mCurrentExperience = DataProvider.getCurrentExperience();
        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack only assigns mCurrentTrack when the current track is a ChaseTrack, so a
        // fresh activity opened for any other track type finishes here.
        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // Theme is a shared singleton. It is loaded from the experience only when its colors or
        // resources are not initialized yet, so an already themed app keeps its state.
        if (mCurrentExperience != null && mCurrentExperience.theme != null
                && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        // startTime is stamped and persisted only once. Later starts keep the stored value, so the
        // countdown and the timer circle resume from the real elapsed time instead of restarting.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Pending actions run before the instruction and timers are set up. A load_scenario or
        // load_track among them launches another screen from here.
        handlePendingActions();

        if (mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playMusic();

        // Removing before posting keeps a single copy of the chase loop in the queue even when
        // this setup runs again.
        mHandler.removeCallbacks(mUpdateChaseThread);
        mHandler.post(mUpdateChaseThread);

        // timeLimit is in seconds and is multiplied by 1000 for ms. For example, a 90 s limit
        // started 30 s ago gives an interval of 90000 and a passed time of 30000.
        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);

            // mUpdateTime then reposts itself every 25 ms to count down, tick and fail the track
            // at zero.
            mHandler.post(mUpdateTime);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null
                && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Before onMapReady, mMap is null, and onMapReady calls loadMap itself.
        if (mMap != null) {
            loadMap();
        }

        handlePendingActions();

        if (mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playMusic();

        mHandler.removeCallbacks(mUpdateChaseThread);
        mHandler.post(mUpdateChaseThread);

        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);

            mHandler.post(mUpdateTime);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onResume() {
        System.gc();

        super.onResume();

        Config.getInstance().fetch();

        mCompassSensor.onResume(this);

        loadSounds();

        // mCheckTimers first runs one interval after resuming, and onPause removes it.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // If permission is already granted, the client is built here. Otherwise the system prompt
        // is shown once per instance, and the flow continues in onRequestPermissionsResult.
        if (checkPermissions()) {
            setMyLocationEnabled(true);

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

        mHandler.removeCallbacks(mCheckTimers);

        unloadSounds();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops fused updates while the activity is not visible. The client is auto-managed, so on
        // the next start onConnected runs the settings check again, and that check restarts the
        // updates.
        stopLocationUpdates();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Queued runnables are removed first, so none of them can run against the players,
        // animator or map released below.
        mHandler.removeCallbacksAndMessages(null);

        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.stopAll();
            mAudioPlayer = null;
        }

        if (mPanicAnimator != null) {
            mPanicAnimator.stop();
            mPanicAnimator = null;
        }

        clearMap();

        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyPrimary(mFabMyLocation);
        Theme.getInstance().applyAccent(mBigScore);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        // The null check keeps a single client. enableAutoManage ties connecting and disconnecting
        // to this activity's lifecycle and sends failures to onConnectionFailed, and onConnected
        // then continues the location chain.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .build();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION:
                for (int index = 0; index < permissions.length; index++) {
                    String permission = permissions[index];
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            // Permission denied without 'NEVER ASK AGAIN'
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            // Permission denied with 'NEVER ASK AGAIN'
                            // Guide user to Settings > Apps to enable permission
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        // Permission granted
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        buildGoogleApiClient();
                    }
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Exception while connecting to Google Play services: " + connectionResult.getErrorMessage());
        if (mContainer != null) {
            Snackbar.make(mContainer, "Error connecting to Google Play Services", Snackbar.LENGTH_INDEFINITE)
                    .setAction("retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (checkPermissions()) {
                                setMyLocationEnabled(true);

                                buildGoogleApiClient();
                                mGoogleApiClient.connect();
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG, "Connection suspended. Error code: " + i);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "GoogleApiClient connected");
        checkLocationSettings();
    }

    /**
     * Only fine location is checked, matching the single permission that requestPermissions asks
     * for.
     */
    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Shows a {@link Snackbar} linking to the app settings screen.
     */
    private void showLinkToSettingsSnackbar() {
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
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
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

        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(ChaseTrackActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMarkerManager = new MarkerManager(mMap);
        mMap.setOnMarkerClickListener(mMarkerManager);
        mMarkers = mMarkerManager.newCollection();

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);

        // Returning true consumes every tap on these markers, so the map neither opens an info
        // window nor moves the camera for them.
        mMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        loadMap();

        if (checkPermissions()) {
            setMyLocationEnabled(true);

            buildGoogleApiClient();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        Location lastKnown = LocationUtils.getLastKnownLocation(locationManager, 1);

        if (lastKnown != null) {
            onLocationChanged(lastKnown);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location == null) {
            return;
        }

        // Captured before the assignment, so the first fix jumps the camera to the base zoom and
        // later fixes only pan it with an animation.
        boolean wasNull = mCurrentLocation == null;

        SessionProvider.updateLocation(location);

        mCurrentLocation = location;
        mCurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (mFollowing) {
            if (wasNull) {
                safeMoveCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
            } else {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mCurrentLatLng));
            }
        }

        updateCurrentLocationMarkers();
        checkObjectives();
    }

    @Override
    public void onHeadingChanged(float heading, int headingAccuracy) {
        if (headingAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }

        mCurrentHeading = heading;

        if (mLocationMarker != null) {
            mLocationMarker.setRotation(mCurrentHeading);
        }

        // Heading-follow uses moveCamera, so each reading is applied at once on the current target
        // with the new bearing, without an animation.
        if (mFollowingHeading) {
            CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                    .target(mCurrentLatLng)
                    .bearing(mCurrentHeading)
                    .build();

            safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    private void checkLocationSettings() {
        // Builds the same high-accuracy request with Config intervals that startLocationUpdates
        // uses, so the settings check matches what will later be requested. The result arrives in
        // onResult.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(Config.getInstance().getLocationRequestAccurateInterval());
        mLocationRequest.setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest());
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            final PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(this);
        } catch (SecurityException e) {
        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(Config.getInstance().getLocationRequestAccurateInterval());
        mLocationRequest.setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest());
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // The fused last location goes through onLocationChanged first, so the map has a
            // position before the first scheduled update arrives.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (SecurityException e) {
        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Any exception from the fused API here is logged instead of thrown, so onStop always
        // completes, including when the client is not connected.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location updates", e);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stores the flag and refreshes the button, which stays hidden until this is first
        // enabled.
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    private void updateMyLocationButton() {
        // The icon shows the next mode. In plain follow it shows the heading icon, and otherwise
        // the location icon.
        if (mMyLocationEnabled) {
            if (mFollowing && !mFollowingHeading) {
                mFabMyLocation.setImageResource(R.drawable.ic_my_heading);
            } else {
                mFabMyLocation.setImageResource(R.drawable.ic_my_location);
            }
            mFabMyLocation.setVisibility(View.VISIBLE);
        } else {
            mFabMyLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current track id from DataProvider. A missing track, or one of another type,
     * leaves mCurrentTrack unchanged, so it is null only before the first successful read.
     */
    private void refreshTrack() {
        Track t = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (t != null && t instanceof ChaseTrack) {
            mCurrentTrack = (ChaseTrack) t;
        }
    }

    private void loadMap() {
        // Posting defers the redraw to the next turn of the main loop, so a call from
        // handlePendingActions or onNewIntent finishes first. The fresh lists make in-flight
        // downloads from the previous load fail their identity check and drop their overlays.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                clearMap();

                mTileProviders = new ArrayList<>();
                mTileOverlays = new ArrayList<>();
                mGroundOverlays = new ArrayList<>();
                mSegments = new ArrayList<>();

                // The lists are recreated even without an experience, so later adds, clears and
                // bounds checks find them.
                if (mCurrentExperience == null) {
                    return;
                }

                loadTrack();

                animateToBounds();
            }
        });
    }

    private void loadTrack() {
        // Re-reads the track so that a redraw reflects point changes made by pending actions. If
        // the track is gone, the activity ends.
        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        if (mMap == null) {
            return;
        }

        // Zoom limits are reset and then applied from the track, where zero or below means no
        // limit on that side.
        mMap.resetMinMaxZoomPreference();
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }
        // LatLngBounds throws when the south corner lies above the north one. That error is
        // logged, and the camera target then stays unbounded.
        if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(mCurrentTrack.southWestBound.getLatitude(), mCurrentTrack.southWestBound.getLongitude()),
                        new LatLng(mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude()));
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Exception e) {
                CrashlyticsManager.logException(new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace());
            }
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        // Any custom map switches off the base tiles. Each value in maps gives a z-index, and zero
        // or below falls back to 0. Keys missing from the experience are skipped, and among the
        // base-type entries the last one processed sets the map type.
        if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            int zIndex;

            for (String mapKey : mCurrentTrack.maps.keySet()) {
                final Map map = mCurrentExperience.maps.get(mapKey);

                if (mCurrentTrack.maps.get(mapKey) > 0) {
                    zIndex = mCurrentTrack.maps.get(mapKey);
                } else {
                    zIndex = 0;
                }

                if (map == null) {
                    continue;
                }

                // Ground images download asynchronously and are placed in the map's own bounds.
                // The callback checks that mGroundOverlays is still the list captured here, so an
                // image arriving after a newer loadMap is not added to the new map.
                if ("ground".equals(map.type) && !Strings.isNullOrEmpty(map.resource)) {
                    String url = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));

                    if (url != null) {
                        final int finalZIndex = zIndex;

                        final ArrayList<GroundOverlay> groundOverlays = mGroundOverlays;
                        ResourceLoader.downloadFile(this, url).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {
                                if (result != null && groundOverlays == mGroundOverlays) {
                                    try {
                                        LatLngBounds bounds = new LatLngBounds(
                                                new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude()),
                                                new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()));

                                        GroundOverlayOptions options = new GroundOverlayOptions()
                                                .image(BitmapDescriptorFactory.fromPath(result.getAbsolutePath()))
                                                .positionFromBounds(bounds)
                                                .zIndex(finalZIndex);

                                        mGroundOverlays.add(mMap.addGroundOverlay(options));
                                    } catch (Exception ex) {
                                        CrashlyticsManager.logException(new Throwable("Ground overlay not loaded: " + ex.getMessage()).fillInStackTrace());
                                    }
                                }
                            }
                        });
                    }
                }

                if ("tiles".equals(map.type)) {
                    if (!Strings.isNullOrEmpty(map.resource)) {
                        String url = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));

                        final int finalZIndex = zIndex;

                        final ArrayList<TileOverlay> tileOverlays = mTileOverlays;
                        ResourceLoader.downloadFile(this, url).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {
                                if (result != null && tileOverlays == mTileOverlays) {
                                    // Each tile archive gets a ZipTileProvider wrapped in a
                                    // disk-cached provider keyed by the resource name. The
                                    // provider is kept in mTileProviders so that clearMap can
                                    // close it later.
                                    DiskLruCache cache = MapUtils.openDiskCache(ChaseTrackActivity.this);

                                    ZipTileProvider zipTileProvider = new ZipTileProvider(result);
                                    CachedTileProvider tileProvider = new CachedTileProvider(String.valueOf(map.resource), zipTileProvider, cache);

                                    TileOverlayOptions options = new TileOverlayOptions()
                                            .tileProvider(tileProvider)
                                            .zIndex(finalZIndex);

                                    mTileProviders.add(tileProvider);
                                    mTileOverlays.add(mMap.addTileOverlay(options));
                                }
                            }
                        });
                    }
                } else if ("normal".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
                } else if ("hybrid".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if ("satellite".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if ("terrain".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
            }
        }

        // Routes are drawn before the markers. Only the first objective point and the first entity
        // are loaded, which matches updateChase reading points.get(0) as the objective.
        loadRoutes(mCurrentTrack.routes);

        if (mCurrentTrack.points != null && mCurrentTrack.points.size() > 0) {
            ObjectivePoint point = mCurrentTrack.points.get(0);
            loadObjective(point);
        }

        if (mCurrentTrack.entities != null && mCurrentTrack.entities.size() > 0) {
            ChaseTrack.ChaseEntity entity = mCurrentTrack.entities.get(0);
            loadEntity(entity);
        }
    }

    /**
     * Each route names an experience segment by key. A route with no segment map or an unknown
     * segment is logged and skipped. If converting points fails, the points read so far are kept,
     * and a route with none is skipped.
     */
    private void loadRoutes(List<Route> routes) {
        if (routes == null) {
            return;
        }

        for (Route route : routes) {
            if (mCurrentExperience.segments == null) {
                CrashlyticsManager.logException(new Throwable("Route not loaded, no segment").fillInStackTrace());
                continue;
            }

            Segment segment = mCurrentExperience.segments.get(route.segment);

            if (segment == null) {
                CrashlyticsManager.logException(new Throwable("Segment not found: " + route.segment).fillInStackTrace());
                continue;
            }

            if (segment.points != null && segment.points.size() > 0) {
                List<LatLng> points = new ArrayList<>();
                try {
                    for (Location l : segment.points) {
                        points.add(new LatLng(l.getLatitude(), l.getLongitude()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment", e);
                    CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                }

                if (points.size() == 0) {
                    continue;
                }

                Resources res = getResources();
                int color = 0;
                // The route's color overrides the segment's. When both are missing or cannot be
                // parsed, color stays 0 and the theme's primary color is used, and a parsed fully
                // transparent black (value 0) is treated the same way.
                String segmentColor = route.color != null ? route.color : segment.color;
                if (!Strings.isNullOrEmpty(segmentColor)) {
                    try {
                        color = Color.parseColor(segmentColor);
                    } catch (Exception e) {
                        Log.e(TAG, "Error occurred parsing segment color", e);
                    }
                }
                // The cast applies to getDimension only, so the dimension is truncated before
                // scaling. For example, a 2.5 px dimension with no widths set gives 2 × 4 = 8 px.
                final int width = (int) res.getDimension(R.dimen.map_polyline_width) * (route.width > 0 ? route.width
                        : segment.width > 0 ? segment.width
                        : DEFAULT_SEGMENT_WIDTH);

                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(points)
                        .zIndex(route.zIndex)
                        .color(color != 0 ? color
                                : Theme.getInstance().colorPrimary)
                        .startCap(new RoundCap())
                        .endCap(new RoundCap())
                        .width(width);

                // Kept so that animateToBounds can include the drawn points and clearMap can
                // forget them.
                mSegments.add(mMap.addPolyline(polylineOptions));
            }
        }
    }

    /**
     * Converts the named segment into mSegment. An empty name or missing segment returns early and
     * leaves mSegment as it was, so an earlier path stays in use.
     */
    private void loadEntitySegment(String segmentRef) {
        if (Strings.isNullOrEmpty(segmentRef)) {
            return;
        }

        if (mCurrentExperience.segments == null) {
            CrashlyticsManager.logException(new Throwable("Route not loaded, no segment").fillInStackTrace());
            return;
        }

        Segment segment = mCurrentExperience.segments.get(segmentRef);

        if (segment == null) {
            return;
        }

        if (segment.points != null && segment.points.size() > 0) {
            List<LatLng> points = new ArrayList<>();
            try {
                for (Location l : segment.points) {
                    points.add(new LatLng(l.getLatitude(), l.getLongitude()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing segment", e);
                CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
            }

            mSegment = points;
        }
    }

    /**
     * Builds the objective marker through fallbacks: the point's "normal" marker image (tinted,
     * sized and anchored), then its label, then the theme's default marker image, then the bundled
     * icon. Points that are inactive or have no location get no marker, and hidden points get an
     * invisible one.
     */
    private void loadObjective(ObjectivePoint point) {
        if (point == null) {
            return;
        }

        IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(this);

        if (point.active && point.location != null) {
            LatLng location = new LatLng(point.location.getLatitude(), point.location.getLongitude());

            MarkerOptions options = null;

            if (point.markers != null && point.markers.containsKey("normal")) {
                MapMarker marker = point.markers.get("normal");
                int tint = 0;

                if (!Strings.isNullOrEmpty(marker.tint)) {
                    try {
                        tint = Color.parseColor(marker.tint);
                    } catch (Exception e) {
                        Log.e(TAG, "Error occurred parsing marker tint color", e);
                    }
                }

                // Images are fetched with downloadFileSync, so this call waits for the file. Any
                // failure is logged and the next fallback is tried.
                if (!Strings.isNullOrEmpty(marker.resource)) {
                    try {
                        String url = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(marker.resource));

                        if (url != null) {
                            File file = ResourceLoader.downloadFileSync(this, url);
                            if (file != null) {
                                options = MapUtils.createIconMarker(this, location, file.getAbsolutePath(), tint, marker.size);
                                if (marker.anchor != null) {
                                    options.anchor(marker.anchor.x, marker.anchor.y);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Error while creating marker", t);
                    }
                } else if (!Strings.isNullOrEmpty(marker.label)) {
                    options = MapUtils.createLabelMarker(labelIconGenerator, location, marker.label);
                }
            }

            if (options == null) {
                try {
                    String url = ResourceLoader.getBestAvailableResource(this,
                            DataProvider.getResource(Theme.getInstance().resMapMarker));

                    if (url != null) {
                        File file = ResourceLoader.downloadFileSync(this, url);
                        if (file != null) {
                            options = MapUtils.createIconMarker(this, location, file.getAbsolutePath(), 0, 1.0f);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error while creating marker", t);
                }
            }

            if (options == null) {
                options = MapUtils.createIconMarker(this, location, 0, 1.0f);
            }

            // Visibility comes from the point, so show_point and hide_point actions take effect on
            // the next loadMap.
            options.visible(point.visible);

            mMarkers.addMarker(options);
        }
    }

    private void loadEntity(ChaseTrack.ChaseEntity entity) {
        if (entity == null) {
            return;
        }

        // The path is loaded first, because updateChase waits for mSegment regardless of how the
        // marker turns out.
        loadEntitySegment(entity.segment);

        IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(this);

        // The marker starts at (0, 0). The entity has no location until updateChase places it on
        // the path's first point and makes the marker visible.
        LatLng location = new LatLng(0, 0);

        MarkerOptions options = null;
        int tint = 0;
        if (entity.marker != null) {
            if (!Strings.isNullOrEmpty(entity.marker.tint)) {
                try {
                    tint = Color.parseColor(entity.marker.tint);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing marker tint color", e);
                }
            }

            if (!Strings.isNullOrEmpty(entity.marker.resource)) {
                try {
                    String url = ResourceLoader.getBestAvailableResource(this,
                            DataProvider.getResource(entity.marker.resource));

                    if (url != null) {
                        File file = ResourceLoader.downloadFileSync(this, url);
                        if (file != null) {
                            options = MapUtils.createIconMarker(this, location, file.getAbsolutePath(), tint, entity.marker.size);
                            if (entity.marker.anchor != null) {
                                options.anchor(entity.marker.anchor.x, entity.marker.anchor.y);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error while creating marker", t);
                }
            } else if (!Strings.isNullOrEmpty(entity.marker.label)) {
                options = MapUtils.createLabelMarker(labelIconGenerator, location, entity.marker.label);
            }
        }

        if (options == null) {
            // The bundled entity icon still receives the tint parsed from the entity's marker, if
            // there was one.
            options = MapUtils.createIconMarker(this, location, R.drawable.horde_entity_marker, tint, 1.0f);
        }

        options.visible(false);

        mEntityMarker = mMarkers.addMarker(options);
    }

    /**
     * Needs mMarkers from onMapReady. The player marker is created on the first fix after a map
     * clear and then only moved and rotated to the latest heading.
     */
    private void updateCurrentLocationMarkers() {
        if (mMarkers == null) {
            return;
        }

        if (mLocationMarker == null) {
            mLocationMarker = generateLocationMarker();
        }

        mLocationMarker.setPosition(mCurrentLatLng);
        mLocationMarker.setRotation(mCurrentHeading);
    }

    /**
     * Uses the same fallback chain as loadObjective, but starts from the track's locationMarker
     * and the theme's location marker and ends with the bundled my-location icon. The resulting
     * marker is always visible.
     */
    private Marker generateLocationMarker() {
        MarkerOptions options = null;

        if (mCurrentTrack != null && mCurrentTrack.locationMarker != null) {
            int tint = 0;

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.tint)) {
                try {
                    tint = Color.parseColor(mCurrentTrack.locationMarker.tint);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing marker tint color", e);
                }
            }

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.resource)) {
                try {
                    String url = ResourceLoader.getBestAvailableResource(this,
                            DataProvider.getResource(mCurrentTrack.locationMarker.resource));

                    if (url != null) {
                        File file = ResourceLoader.downloadFileSync(this, url);
                        if (file != null) {
                            options = MapUtils.createIconMarker(this, mCurrentLatLng, file.getAbsolutePath(), tint, mCurrentTrack.locationMarker.size);
                            if (mCurrentTrack.locationMarker.anchor != null) {
                                options.anchor(mCurrentTrack.locationMarker.anchor.x, mCurrentTrack.locationMarker.anchor.y);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error while creating marker", t);
                }
            } else if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.label)) {
                IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(this);
                options = MapUtils.createLabelMarker(labelIconGenerator, mCurrentLatLng, mCurrentTrack.locationMarker.label);
            }
        }

        if (options == null) {
            try {
                String url = ResourceLoader.getBestAvailableResource(this,
                        DataProvider.getResource(Theme.getInstance().resMapLocationMarker));

                if (url != null) {
                    File file = ResourceLoader.downloadFileSync(this, url);
                    if (file != null) {
                        options = MapUtils.createMyLocationMarker(this, mCurrentLatLng, file.getAbsolutePath(), 0, 1.0f);
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error while creating marker", t);
            }
        }

        if (options == null) {
            options = MapUtils.createMyLocationMarker(this, mCurrentLatLng, 0, 1.0f);
        }

        options.visible(true);

        return mMarkers.addMarker(options);
    }

    /**
     * Removes every map object and drops the references, so the next fix recreates the player
     * marker and the next loadEntity recreates the entity marker. Tile providers are closed before
     * their list is emptied, and the base map type and style are restored.
     */
    private void clearMap() {
        if (mMap != null) {
            mMap.clear();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        }

        closeTileProviders();
        if (mTileProviders != null) {
            mTileProviders.clear();
        }

        if (mTileOverlays != null) {
            mTileOverlays.clear();
        }

        if (mGroundOverlays != null) {
            mGroundOverlays.clear();
        }

        if (mSegments != null) {
            mSegments.clear();
        }

        mLocationMarker = null;

        if (mMarkers != null) {
            mMarkers.clear();
        }

        mEntityMarker = null;
    }

    /**
     * A provider that fails to close is skipped, so the others are still closed.
     */
    private void closeTileProviders() {
        if (mTileProviders == null) {
            return;
        }

        for (int i = 0; i < mTileProviders.size(); i++) {
            try {
                mTileProviders.get(i).close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * These two sounds are loaded on resume and unloaded on pause, in step with the activity being
     * in the foreground.
     */
    private void loadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.timer_tick);
            mSoundPlayer.loadSound(R.raw.point_triggered);
        }
    }

    private void unloadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.unloadSound(R.raw.timer_tick);
            mSoundPlayer.unloadSound(R.raw.point_triggered);
        }
    }

    @Override
    public void onCameraIdle() {
        if (mFollowing && mCurrentLatLng != null) {
            if (isCameraTooFar()) {
                mFollowing = false;
                mFollowingHeading = false;
                updateMyLocationButton();
            } else {
                if (mFollowingHeading) {
                    final CameraPosition position = CameraPosition.builder(mMap.getCameraPosition())
                            .target(mCurrentLatLng)
                            .bearing(mCurrentHeading)
                            .build();
                    safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(position));
                } else {
                    final CameraPosition position = CameraPosition.builder(mMap.getCameraPosition())
                            .target(mCurrentLatLng)
                            .build();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(position));
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public void onCameraMove() {

    }

    /**
     * The threshold halves with every zoom level: at zoom 15 it is 40000000 / 32768 / 4 ≈ 305 m,
     * and at zoom 17 about 76 m. Without a map, camera position or fix, it returns false and
     * following is kept.
     */
    private boolean isCameraTooFar() {
        if (mMap == null) {
            return false;
        }

        CameraPosition position = mMap.getCameraPosition();
        if (position == null || mCurrentLocation == null) {
            return false;
        }

        double maxDistance = (40000000.0 / Math.pow(2, position.zoom)) / 4.0;
        double distance = LocationUtils.distanceBetween(mCurrentLatLng, position.target);

        return distance > maxDistance;
    }

    /**
     * Cycles three modes. Off goes to follow, centring at the base zoom. Follow goes to
     * follow-with-heading, centring and then resetting the bearing to 0 until the compass turns
     * it. Heading goes back to plain follow. Without a fix it does nothing, and it always returns
     * true.
     */
    public boolean onMyLocationButtonClick() {
        if (mCurrentLatLng == null) {
            return true;
        }

        if (!mFollowing) {
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
                mFollowing = true;
            }
        } else if (!mFollowingHeading){
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
                mFollowingHeading = true;

                CameraPosition position = CameraPosition.builder(mMap.getCameraPosition())
                        .bearing(0)
                        .target(mCurrentLatLng)
                        .build();
                safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(position));
            }
        } else {
            mFollowingHeading = false;
        }

        updateMyLocationButton();

        return true;
    }

    /**
     * Fits the camera to every located objective point and every point of the polylines drawn by
     * loadRoutes in the same loadMap pass, padded by xlarge_margin.
     */
    private void animateToBounds() {
        if (mCurrentTrack == null) {
            return;
        }

        LatLngBounds.Builder boundBuilder = LatLngBounds.builder();

        if (mCurrentTrack.points != null) {
            for (ObjectivePoint point : mCurrentTrack.points) {
                if (point.location != null) {
                    boundBuilder.include(new LatLng(point.location.getLatitude(), point.location.getLongitude()));
                }
            }
        }

        if (mSegments != null) {
            for (Polyline segment : mSegments) {
                for (LatLng point : segment.getPoints()) {
                    boundBuilder.include(point);
                }
            }
        }

        LatLngBounds bounds = null;

        try {
            // With no point included, build() throws, and the camera is left where it was.
            bounds = boundBuilder.build();
        } catch (Exception ignored) {
            // thrown when no point was included
        }

        if (bounds != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            safeMoveCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * moveCamera throws IllegalStateException when the map has no size yet, which a
     * newLatLngBounds update needs. The update is then replayed from the map-loaded callback, and
     * registering that callback replaces any earlier one, so only the latest deferred update runs.
     */
    private void safeMoveCamera(GoogleMap map, CameraUpdate cameraUpdate) {
        try {
            map.moveCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            map.setOnMapLoadedCallback(new MapLoadedCameraMoveCallback(map, cameraUpdate));
        } catch (Throwable t) {
            Log.e(TAG, "Error moving map camera", t);
        }
    }

    /**
     * Animated variant of safeMoveCamera with the same deferral when the map is not laid out yet.
     */
    private void safeAnimateCamera(GoogleMap map, CameraUpdate cameraUpdate) {
        try {
            map.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            map.setOnMapLoadedCallback(new MapLoadedCameraAnimateCallback(map, cameraUpdate));
        } catch (Throwable t) {
            Log.e(TAG, "Error animating map camera", t);
        }
    }

    /**
     * Picks, among active points with a location, the nearest one within its own radius. With A 30
     * m away (radius 50) and B 10 m away (radius 15), B wins; with B at 20 m, only A qualifies.
     */
    private void checkObjectives() {
        if (mValidated) {
            return;
        }

        if (mCurrentLocation == null || mCurrentTrack == null || mCurrentTrack.points == null) {
            return;
        }

        float distanceTo;
        ObjectivePoint selectedPoint = null;
        double minDistance = Double.MAX_VALUE;
        for (ObjectivePoint point : mCurrentTrack.points) {
            if (!point.active || point.location == null) {
                continue;
            }
            distanceTo = mCurrentLocation.distanceTo(point.location);
            if (distanceTo <= point.distance && distanceTo < minDistance) {
                selectedPoint = point;
                minDistance = distanceTo;
            }
        }

        boolean validate = selectedPoint != null;

        if (validate) {
            final ObjectivePoint point = selectedPoint;

            // Emptying the handler stops the chase, countdown and timer loops before the ending is
            // scheduled. Together with mValidated, this keeps a failure from following the
            // success.
            mHandler.removeCallbacksAndMessages(null);

            mValidated = true;

            mAudioPlayer.stopAll();

            if (mPanicAnimator != null) {
                mPanicAnimator.stop();
            }

            mSoundPlayer.play(R.raw.point_triggered, 1.0f);

            VibrationUtil.vibratePattern(this, 0, 100);

            // Success awards the full maxScore. It is added to the running total and persisted
            // with the track, and the score is shown only when maxScore is positive.
            mCurrentTrack.score = mCurrentTrack.maxScore;
            DataProvider.setScore(DataProvider.getScore() + mCurrentTrack.score);

            DataProvider.updateTrack(mCurrentTrack);

            if (mCurrentTrack.maxScore > 0) {
                showScore(mCurrentTrack.score);
            }

            // After TRANSITION_DELAY, the point's scenario is started if it has one, and this
            // activity finishes in either case.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Strings.isNullOrEmpty(point.scenario)) {
                        launchScenario(point.scenario);
                    }
                    finish();
                }
            }, TRANSITION_DELAY);
        }
    }

    /**
     * A timer fires once it has been started and its duration in seconds has passed. Duration 60
     * started 61 s ago gives 60000 - 61000 = -1000 ms, so it is marked triggered, reported, the
     * experience saved, and its actions queued and run. Timers that are unstarted or already
     * triggered are skipped.
     */
    private void checkTimers() {
        if (mCurrentExperience == null || mCurrentExperience.timers == null) {
            return;
        }

        long passedTime;
        boolean dirty;
        for (Timer timer : mCurrentExperience.timers.values()) {
            dirty = false;
            if (timer.startTime > 0 && !timer.triggered) {
                passedTime = System.currentTimeMillis() - timer.startTime;
                long remainingTime = timer.duration * 1000 - passedTime;
                if (remainingTime > 0) {
                    continue;
                }
                timer.triggered = true;
                SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
                dirty = true;
            }

            if (dirty) {
                DataProvider.setCurrentExperience(mCurrentExperience);

                if (timer.actions != null) {
                    DataProvider.addPendingActions(timer.actions);
                    handlePendingActions();
                }
            }
        }
    }

    /**
     * Drains the persisted action queue in order and saves it back at every exit, so unprocessed
     * actions survive. Point changes mark the map dirty for a single redraw at the end. Timer
     * changes re-read mCurrentExperience from DataProvider, and unknown types are dropped.
     */
    public void handlePendingActions() {
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) {
            actions = new LinkedList<>();
        }

        boolean dirty = false;

        final Iterator<Action> iterator = actions.iterator();
        while (iterator.hasNext()) {
            Action action = iterator.next();

            // stop processing when a new scenario has to be loaded
            if ("load_scenario".equals(action.type)) {
                iterator.remove();
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario);
                return;
            }

            if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                iterator.remove();
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                iterator.remove();
                dirty = true;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                iterator.remove();
                dirty = true;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                iterator.remove();
                dirty = true;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                iterator.remove();
                dirty = true;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                iterator.remove();
                dirty = true;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                iterator.remove();
                dirty = true;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                iterator.remove();
                dirty = true;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                iterator.remove();
                dirty = true;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                mCurrentExperience = DataProvider.getCurrentExperience();
                iterator.remove();
            } else if ("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                iterator.remove();
            } else if ("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                iterator.remove();
            } else if ("load_track".equals(action.type)) {
                DataProvider.setCurrentTrack(action.track);
                iterator.remove();
                DataProvider.setPendingActions(actions);

                Track track = DataProvider.getTrack(action.track);
                if (track != null) {
                    loadTrack(track);
                }

                return;
            } else {
                iterator.remove();
            }
        }

        DataProvider.setPendingActions(actions);

        if (dirty) {
            // One redraw covers any number of point changes. It re-reads the track, so markers
            // reflect the new enabled and visible states.
            loadMap();
        }
    }

    /**
     * Makes the track current and opens the activity for its type. For "chase", launch() reuses
     * this instance through onNewIntent, so it is not finished. Any other type sets RESULT_OK and
     * finishes, including an unknown type that opens nothing.
     */
    private void loadTrack(final Track track) {
        DataProvider.setCurrentTrack(track._id);

        SessionProvider.reportTrackLoadedEvent(track);

        boolean finish = true;

        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(track.type)) {
            QRCodeVisitTrackActivity.launch(this);
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(track.type)) {
            launch(this);
            finish = false;
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }

        if (finish) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Mirrors the success path with a score of 0. The handler is emptied, the music and panic
     * effect stop, and the zero score is still added and persisted so the track is recorded. Only
     * one ending can run because of mValidated.
     */
    private void handleFailure() {
        if (mValidated || mCurrentTrack == null) {
            return;
        }

        mHandler.removeCallbacksAndMessages(null);

        mValidated = true;

        mAudioPlayer.stopAll();

        mCurrentTrack.score = 0;

        if (mPanicAnimator != null) {
            mPanicAnimator.stop();
        }

        DataProvider.setScore(DataProvider.getScore() + mCurrentTrack.score);

        DataProvider.updateTrack(mCurrentTrack);

        if (mCurrentTrack.maxScore > 0) {
            showScore(mCurrentTrack.score);
        }

        // Captured now, so the delayed runnable uses the failure scenario of the track that
        // failed. Without one, the activity simply finishes.
        final String failureScenario = mCurrentTrack.failure;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Strings.isNullOrEmpty(failureScenario)) {
                    launchScenario(failureScenario);
                } else {
                    finish();
                }
            }
        }, TRANSITION_DELAY);
    }

    /**
     * Queued on the score view rather than on mHandler, so emptying mHandler just before does not
     * cancel it. A positive score shows the template with the number and a ring sound, and zero
     * shows the "wasted" text with a buzzer.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreStr = getString(R.string.module_score_wasted);
                if (score > 0) {
                    scoreStr = getString(R.string.module_score_template, score);
                    playSound(R.raw.score_ring);
                } else {
                    playSound(R.raw.buzzer);
                }
                mScoreAnimator.start(scoreStr);
            }
        }, SCORE_DELAY);
    }

    /**
     * Starts the scenario for a result, so onActivityResult runs the timer checks when it returns.
     * An empty id finishes instead.
     */
    private void launchScenario(String scenarioId) {
        if (Strings.isNullOrEmpty(scenarioId)) {
            finish();
        } else {
            startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenarioId), REQ_SCENARIO);
        }
    }

    /**
     * Starts the track music under the key chase_music only when nothing is already playing under
     * that key, so onNewIntent does not restart it. The file is fetched asynchronously.
     */
    private void playMusic() {
        if (!Strings.isNullOrEmpty(mCurrentTrack.music) && !mAudioPlayer.isPlaying("chase_music")) {
            String url = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mCurrentTrack.music));

            if (url != null) {
                ResourceLoader.downloadFile(this, url).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            Log.e(TAG, "Error loading sound", e);
                        }

                        if (file != null) {
                            try {
                                mAudioPlayer.playTrackExclusive("chase_music", Uri.fromFile(file), true);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error playing sound", ex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only the first entity's sound is used. updateChase calls this at most once every
     * ENTITY_SOUND_DELAY.
     */
    private void playEntitySound() {
        if (mCurrentTrack == null || mCurrentTrack.entities == null || mCurrentTrack.entities.size() <= 0) {
            return;
        }

        ChaseTrack.ChaseEntity entity = mCurrentTrack.entities.get(0);
        String sound = entity.sound;

        if (!Strings.isNullOrEmpty(sound)) {
            playSound(sound);
        }
    }

    /**
     * Resolves a resource key to a file asynchronously and then plays it. Download errors are
     * logged, and a missing file plays nothing.
     */
    private void playSound(String soundKey) {
        if (!Strings.isNullOrEmpty(soundKey)) {
            String url = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(soundKey));

            if (url != null) {
                ResourceLoader.downloadFile(this, url).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            Log.e(TAG, "Error loading sound", e);
                        }

                        if (file != null) {
                            try {
                                mAudioPlayer.playTrack(Uri.fromFile(file), false);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error playing sound", ex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Plays a bundled raw resource directly, with no download.
     */
    private void playSound(int resId) {
        try {
            mAudioPlayer.playTrack(resId, false);
        } catch (Exception e) {
            Log.e(TAG, "Error playing sound", e);
        }
    }

    /**
     * Moves each entity along mSegment by speed × seconds since its last move. It then updates the
     * marker, the periodic sound and snapshot, and the panic overlay, and checks for failure.
     * Nothing happens before the first fix, before the segment is loaded, or without entities.
     */
    private void updateChase() {
        if (mCurrentTrack == null || mSegment == null || mCurrentLocation == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (mCurrentTrack.entities == null) {
            return;
        }

        // The first objective point is the target that both the player and the entity race toward.
        ObjectivePoint objective = mCurrentTrack.points.get(0);

        ChaseTrack.ChaseEntity entity;

        for (int i = 0; i < mCurrentTrack.entities.size(); i++) {
            entity = mCurrentTrack.entities.get(i);

            if (entity.location != null) {
                // For example, a speed of 3 m/s and 2 s since lastMove give a budget of 6 m.
                float seconds = (currentTime - entity.lastMove) / 1000f;
                double meters = seconds * entity.speed;

                // move the entity along the segment, point by point
                while (meters > 0 && entity.progression < mSegment.size()) {
                    Location entityLocation = entity.location;
                    Location nextLocation = MapUtils.createLocation(mSegment.get(entity.progression));
                    double distanceToNext = nextLocation.distanceTo(entityLocation);
                    float distanceToPlayer = mCurrentLocation.distanceTo(entityLocation);
                    double distanceToObjective = objective.location != null ? objective.location.distanceTo(entityLocation) : Double.MAX_VALUE;

                    if (distanceToPlayer <= entity.distance) {
                        break;
                    }

                    if (distanceToObjective <= objective.distance) {
                        break;
                    }

                    // For example, with a 6 m budget and the next point 4 m away, the entity jumps
                    // to it, progression goes up, and 2 m remain for the following point.
                    if (distanceToNext < meters) {
                        entity.location = nextLocation;
                        entity.progression++;
                        meters -= distanceToNext;
                    } else {
                        // Partial moves use linear interpolation in latitude and longitude. With 2
                        // m left and the next point 5 m away, the factor 0.4 moves the entity 40%
                        // of the way. entity.location is changed in place, and after a jump it is
                        // the Location created from that path point.
                        double[] line = new double[]{
                                entityLocation.getLatitude() - nextLocation.getLatitude(),
                                entityLocation.getLongitude() - nextLocation.getLongitude(),
                        };
                        double factor = meters / distanceToNext;
                        line[0] *= factor;
                        line[1] *= factor;
                        entity.location.setLatitude(entityLocation.getLatitude() - line[0]);
                        entity.location.setLongitude(entityLocation.getLongitude() - line[1]);
                        meters = 0;
                    }
                }
            } else {
                // On an entity's first tick it is placed on the path's first point, and
                // progression then points to the second point.
                entity.progression = 0;
                entity.location = MapUtils.createLocation(mSegment.get(entity.progression));
                entity.progression++;
            }

            // lastMove advances every tick, so the next budget counts only the time since this
            // update.
            entity.lastMove = currentTime;

            // Every entity moves the one mEntityMarker created by loadEntity.
            if (mEntityMarker != null) {
                mEntityMarker.setPosition(new LatLng(entity.location.getLatitude(), entity.location.getLongitude()));
                mEntityMarker.setVisible(true);
            }

            if (mLastEntitySound + ENTITY_SOUND_DELAY <= currentTime) {
                mLastEntitySound = currentTime;
                playEntitySound();
            }

            // Persists the track, including the entities' positions and progression, at most every
            // SNAPSHOT_DELAY.
            if (mLastSnapshot + SNAPSHOT_DELAY <= currentTime) {
                mLastSnapshot = currentTime;
                DataProvider.updateTrack(mCurrentTrack);
                Log.d(TAG, "snapshot done");
            }

            double distanceToPlayer = mCurrentLocation.distanceTo(entity.location);
            double distanceToObjective = objective.location != null ? objective.location.distanceTo(entity.location) : Double.MAX_VALUE;

            // The panic overlay shows within twice the catch distance. With entity.distance 20, it
            // appears at 40 m, and failure comes at 20 m.
            if (distanceToPlayer <= (entity.distance * 2)) {
                mPanicLayer.setVisibility(View.VISIBLE);
                if (!mPanicAnimator.isRunning()) {
                    mPanicAnimator.start();
                }
            } else {
                mPanicLayer.setVisibility(View.GONE);
                mPanicAnimator.stop();
            }

            // Failure occurs when the entity has passed the last path point (progression beyond
            // size - 1), has caught the player, or has reached the objective first.
            if (entity.progression > mSegment.size() - 1
                    || distanceToPlayer <= entity.distance
                    || distanceToObjective <= objective.distance) {
                handleFailure();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_my_location:
                onMyLocationButtonClick();
                break;
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(this, REQ_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be " +
                        "fixed here. Dialog not created.");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();

        if (requestCode == REQ_LOCK && resultCode == Activity.RESULT_OK) {
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(this, false);
            finish();
        } else if (requestCode == REQ_LOCATION_SETTINGS && resultCode == Activity.RESULT_OK) {
            startLocationUpdates();
            checkTimers();
        } else {
            checkTimers();
        }
    }

    /**
     * Countdown loop every 25 ms. While the track has ended or has no limit or start time, it only
     * reschedules itself.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mValidated || mCurrentTrack == null || mCurrentTrack.timeLimit <= 0 || mCurrentTrack.startTime <= 0) {
                mHandler.postDelayed(this, 25);
                return;
            }

            long passedTime = System.currentTimeMillis() - mCurrentTrack.startTime;
            // For example, a 120 s limit started 115 s ago gives 5000 ms remaining, which falls in
            // the last-ten-seconds branch. At 0 or below, the display shows 0 and the track fails.
            long remainingTime = mCurrentTrack.timeLimit * 1000 - passedTime;

            // The easing runs from BEEP_INTERVAL_MAX with a change of -1800 ms over the whole
            // limit, with passed time as the position, so the gap between ticks shrinks as time
            // passes.
            mBeepInterval = (long) mBeepEasing.easeIn(passedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mCurrentTrack.timeLimit * 1000);

            if (remainingTime > 10 * 1000) {
                if (mTimerText != null) {
                    mTimerText.setTime(remainingTime, false, true);
                }
            } else if (remainingTime <= 0) {
                if (mTimerText != null) {
                    mTimerText.setTime(0, false, true);
                }
                handleFailure();
                return;
            } else {
                if (mTimerText != null) {
                    mTimerText.setTime(remainingTime, true, true);
                }
            }

            // Ticks play only for tracks with timerTick. A tick plays when the gap since the last
            // one has reached the current interval.
            if (mCurrentTrack.timerTick) {
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= System.currentTimeMillis()) {
                    mLastBeep = System.currentTimeMillis();
                    if (mSoundPlayer != null) {
                        mSoundPlayer.play(R.raw.timer_tick, 1.0f);
                    }
                }
            }

            mHandler.postDelayed(this, 25);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                displayExitWarning();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                displayExitWarning();
                break;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Confirming goes through the lock activity when lock task mode is on, and its outcome is
     * handled in onActivityResult as REQ_LOCK. Otherwise it clears the continue flag and returns
     * to the experience list. The buttons are themed after show(), because getButton returns them
     * only once the dialog is shown.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AdminUtils.isLockTaskModeEnabled(ChaseTrackActivity.this)) {
                            AdminUtils.launchLockActivityForResult(ChaseTrackActivity.this, REQ_LOCK, true);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(ChaseTrackActivity.this, false);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "User dismissed exit warning dialog");
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();

        Theme.getInstance().apply(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Replays a moveCamera that safeMoveCamera could not apply before the map had loaded.
     */
    private static class MapLoadedCameraMoveCallback implements GoogleMap.OnMapLoadedCallback {
        final GoogleMap map;
        final CameraUpdate cameraUpdate;

        MapLoadedCameraMoveCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        @Override
        public void onMapLoaded() {
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Replays an animateCamera that safeAnimateCamera could not apply before the map had loaded.
     */
    private static class MapLoadedCameraAnimateCallback implements GoogleMap.OnMapLoadedCallback {
        final GoogleMap map;
        final CameraUpdate cameraUpdate;

        MapLoadedCameraAnimateCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        @Override
        public void onMapLoaded() {
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Chase loop every UPDATE_DELAY ms. It skips updateChase once mValidated is set, and its
     * rescheduling stops only when mHandler is emptied.
     */
    private Runnable mUpdateChaseThread = new Runnable() {
        @Override
        public void run() {
            if (!mValidated) {
                updateChase();
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, UPDATE_DELAY);
            }
        }
    };

    /**
     * Timer check loop every TIMERS_CHECK_INTERVAL. onResume starts it and onPause removes it.
     */
    private Runnable mCheckTimers = new Runnable() {
        @Override
        public void run() {
            checkTimers();

            if (mHandler != null) {
                mHandler.postDelayed(this, TIMERS_CHECK_INTERVAL);
            }
        }
    };
}
