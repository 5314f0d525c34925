/*
 * Runs a horde chase game on a map: the player walks toward objective points while entities
 * spawned around a spawn point wander or close in. Setup reads the current experience and horde
 * track from DataProvider, applies queued actions and starts a 2-second Handler loop that moves
 * entities, switches music and panic effects, adds up time spent in aggro range and saves the
 * track. Each location fix moves the player marker and calls checkObjectives. Its first hit scores
 * the run by time not spent in aggro and hands off to a scenario or finishes. loadMap redraws
 * everything whenever the track or points change.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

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
import net.melvirix.android.jade.models.HordeEntity;
import net.melvirix.android.jade.models.Map;
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.ObjectivePoint;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.LocationUtils;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Every listener registered below is this activity itself: map, Play services, location, compass
 * and click callbacks. Game state lives in fields shared by these callbacks and by the runnables
 * posted to mHandler.
 */
public class HordeTrackActivity extends BaseActivity
    implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener, CompassSensor.HeadingListener, View.OnClickListener {
    private static final String TAG = HordeTrackActivity.class.getSimpleName();

    /**
     * Multiplier for the route line width when neither the route nor its segment gives a positive
     * width; see loadRoutes.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    /**
     * Period in ms of the horde loop. Entity steps scale with the real time elapsed since each
     * entity last moved, so changing this changes how often entities move, not how fast.
     */
    private static final int UPDATE_DELAY = 2000;
    /**
     * Minimum ms between random entity sounds. mLastEntitySound starts at 0, so the first horde
     * tick plays one at once.
     */
    private static final int ENTITY_SOUND_DELAY = 15000;
    /**
     * Minimum ms between saves of the track during the horde loop. As with sounds, the first tick
     * saves at once.
     */
    private static final int SNAPSHOT_DELAY = 10000;
    /**
     * Pause in ms before the big score text and its sound appear after an objective is reached.
     */
    private static final int SCORE_DELAY = 250;
    /**
     * Time in ms between reaching an objective and launching the scenario or finishing. It is
     * larger than SCORE_DELAY, so the score is shown first.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Period in ms of mCheckTimers, which is posted in onResume and removed in onPause.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000;

    /**
     * Factor that turns a distance value into a degree offset when spawning and wandering.
     * Longitude offsets are further divided by cos(latitude) where it is used.
     */
    private static final float DEGREES_BY_KM = 8.983112e-06F;

    /**
     * Request codes must stay distinct. onActivityResult acts on REQ_LOCK and on an accepted
     * REQ_LOCATION_SETTINGS; every other result only re-checks timers.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCK = 4444;

    private ViewGroup mContainer;
    private Handler mHandler;
    private FloatingActionButton mFabMyLocation;
    private boolean mMyLocationEnabled = false;
    /**
     * mFollowing keeps the camera centred on the player, and mFollowingHeading also rotates it to
     * the compass. onMyLocationButtonClick cycles these modes, and onCameraIdle turns both off
     * when the user pans away.
     */
    private boolean mFollowing = false;
    private boolean mFollowingHeading = false;
    /**
     * Set the first time onResume asks for location permission, so later resumes do not prompt
     * again after a denial.
     */
    private boolean mPermissionRequested;
    /**
     * mCurrentLocation and mCurrentLatLng are set together in onLocationChanged. Both stay null
     * until the first fix, which several methods treat as having no player position yet.
     */
    private Location mCurrentLocation = null;
    private LatLng mCurrentLatLng = null;
    /**
     * Last compass rotation accepted by onHeadingChanged. It is reapplied to the player marker on
     * every location update.
     */
    private float mCurrentHeading;
    private CompassSensor mCompassSensor;

    /**
     * Track being played. The horde loop updates it in place (entity positions, state,
     * aggroDuration, score), and DataProvider.updateTrack persists it.
     */
    private HordeTrack mCurrentTrack;
    /**
     * Replaced from DataProvider after timer actions, so checkTimers works on the updated timers.
     */
    private Experience mCurrentExperience;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private ImageView mPanicLayer;
    private InfiniteFadeAnimator mPanicAnimator;
    private AudioPlayer mAudioPlayer;

    private SupportMapFragment mMapFragment;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    /**
     * Player marker, created lazily in updateCurrentLocationMarkers. clearMap resets it to null
     * because mMap.clear removes it from the map.
     */
    private Marker mLocationMarker;
    private MarkerManager mMarkerManager;
    /**
     * Single collection holding objective, entity and player markers.
     */
    private MarkerManager.Collection mMarkers;
    /**
     * Active objectives that have a location, keyed by point id. loadObjectives fills it;
     * checkObjectives and animateToBounds read it.
     */
    private HashMap<String, ObjectivePoint> mObjectives;
    /**
     * Maps an entity id to its marker id, so updateHorde can find and move each entity's marker.
     */
    private HashMap<String, String> mEntityIndexer;
    /**
     * Each loadMap run creates new overlay lists. Async download callbacks keep the list that
     * existed when they started and drop their result if that list has since been replaced.
     */
    private ArrayList<CachedTileProvider> mTileProviders;
    private ArrayList<TileOverlay> mTileOverlays;
    private ArrayList<GroundOverlay> mGroundOverlays;
    private ArrayList<Polyline> mSegments;
    /**
     * Latched true when an objective is reached. After that, objective checks return at once and
     * the horde loop no longer moves entities.
     */
    private boolean validated;
    private SoundPlayer mSoundPlayer;
    /**
     * Pending music download. playMusic cancels it before requesting new music.
     */
    private Future mSoundRequest;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;
    /**
     * Timestamps in ms of the last entity sound and the last track save; both start at 0.
     */
    private long mLastEntitySound;
    private long mLastSnapshot;

    /**
     * Shared random source for spawn points, wandering, the chase-or-wander choice and sound
     * picks.
     */
    private Random mRandom = new Random();

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, HordeTrackActivity.class);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, a running instance at the top of the task gets the intent in
     * onNewIntent instead of a new instance being created. loadTrack relies on this for horde
     * tracks.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horde_track);

        mHandler = new Handler();
        mAudioPlayer = new AudioPlayer(getApplicationContext());
        mSoundPlayer = new SoundPlayer(this);
        mCompassSensor = new CompassSensor();
        // Heading changes arrive in onHeadingChanged once the sensor is resumed in onResume.
        mCompassSensor.setHeadingListener(this);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mFabMyLocation = (FloatingActionButton) findViewById(R.id.fab_my_location);
        mInstructionCard = (CardView) findViewById(R.id.instruction_card);
        tvInstruction = (TextView) findViewById(R.id.instruction);
        mPanicLayer = (ImageView) findViewById(R.id.panic_layer);
        mPanicAnimator = new InfiniteFadeAnimator(mPanicLayer);
        mBigScore = (TextView) findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);
        mFabMyLocation.setOnClickListener(this);
        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);

        // Without a current experience there is nothing to play, so the user is sent back to the
        // experience list.
        mCurrentExperience = DataProvider.getCurrentExperience();

        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack only assigns mCurrentTrack when the current track is a HordeTrack. A
        // missing track or another track type leaves it null, and the screen closes.
        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            // Theme is a shared singleton. It is loaded from the experience only when colors or
            // resources are not yet initialized, so a theme already loaded is kept.
            if (!(Theme.getInstance().colorsInitialized && Theme.getInstance().resInitialized)) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        // The start time is stamped once and saved, so reopening the screen keeps measuring the
        // run from its first start. calculateScore and the enrage check both depend on it.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Pending actions are applied before the UI is set up. A load_scenario or load_track
        // action may launch another screen right away.
        handlePendingActions();

        if (mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playNormalMusic();

        // Removing before posting keeps a single horde loop running even when this code runs
        // again.
        mHandler.removeCallbacks(mUpdateHordeThread);
        mHandler.post(mUpdateHordeThread);

        SessionProvider.reportSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Reached when launch() targets a running instance, for example after a load_track action
        // for a horde track. The track id may have changed, so the track is read again and the map
        // rebuilt.
        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            if (!(Theme.getInstance().colorsInitialized && Theme.getInstance().resInitialized)) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // If the map is not ready yet, onMapReady loads it later.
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

        playNormalMusic();

        mHandler.removeCallbacks(mUpdateHordeThread);
        mHandler.post(mUpdateHordeThread);

        SessionProvider.reportSession();
    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();

        Config.getInstance().fetch();
        mCompassSensor.onResume(this);
        loadSounds();
        // Timer checks restart here and are removed in onPause, so timers are checked only while
        // the screen is in the foreground.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // With permission granted, the Play services client is built. Its auto-managed connection
        // leads to onConnected and then to the location settings check.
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
        // Location updates stop here. They start again through onConnected and a successful
        // settings result once the auto-managed client reconnects.
        stopLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable, including both loops and any delayed camera move, so
        // none of them runs after destruction.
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

        // clearMap also closes the tile providers opened for tile overlays.
        clearMap();

        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().applyPrimary(mFabMyLocation);
        Theme.getInstance().applyAccent(mBigScore);
    }

    /**
     * Builds the client at most once. enableAutoManage ties connecting and disconnecting to this
     * activity's lifecycle and sends failures to onConnectionFailed.
     */
    private synchronized void buildGoogleApiClient() {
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
        // Each requested permission is handled on its own. A denial shows either a retry rationale
        // or a link to app settings, depending on whether the system still allows asking. A grant
        // builds the client.
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION: {
                // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            // Permission denied without 'Never ask again'
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            // Permission denied with 'Never ask again'
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        // Permission granted.
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        buildGoogleApiClient();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The retry action runs only while permission is still granted. It builds the client if
        // needed and connects explicitly.
        Log.w(TAG, "Exception while connecting to Google Play services: " + connectionResult.getErrorMessage());
        if (mContainer != null) {
            Snackbar
                    .make(mContainer, "Error connecting to Google Play Services", Snackbar.LENGTH_INDEFINITE)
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
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Connection suspended. Error code: " + cause);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "GoogleApiClient connected");
        // Location updates start only after onResult reports satisfied settings, or after the user
        // accepts the resolution dialog.
        checkLocationSettings();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    /**
     * Request permissions. It's possible this can be auto answered if device policy
     * sets the permission in a given state or the user denied the permission
     * previously and checked "Never ask again".
     */
    private void requestPermissions() {
        // Request permission
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Shows a {@link Snackbar} linking to the app settings screen.
     */
    private void showLinkToSettingsSnackbar() {
        if(mContainer == null) {
            return;
        }
        // Shown when the system will no longer prompt. The action opens this app's details page in
        // system settings, where the permission can be granted by hand.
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

    private void showRequestPermissionsSnackbar() {
        if(mContainer == null) {
            return;
        }
        // Shown after a denial the system can still prompt for again. The OK action asks with the
        // same request code, so the answer returns through onRequestPermissionsResult.
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request permission
                        ActivityCompat.requestPermissions(HordeTrackActivity.this,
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
        // Marker clicks go through MarkerManager to the collection's own listener. That listener
        // returns true, marking every click on these markers as handled.
        mMap.setOnMarkerClickListener(mMarkerManager);
        mMarkers = mMarkerManager.newCollection();
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // loadMap posts its work to the Handler, so drawing runs after mMap and mMarkers are set
        // here.
        loadMap();

        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // A last known fix from the platform LocationManager places the player before the fused
        // provider sends its first update.
        Location lastLocation = LocationUtils.getLastKnownLocation((LocationManager) getSystemService(Context.LOCATION_SERVICE), 1);

        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        // firstLocation is computed before mCurrentLocation is replaced. The first fix frames the
        // whole track and, in follow mode, jumps straight to the base zoom instead of animating.
        boolean firstLocation = (mCurrentLocation == null);
        SessionProvider.updateLocation(location);
        mCurrentLocation = location;
        mCurrentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

        if (firstLocation) {
            animateToBounds();
        }

        if (mFollowing) {
            if (firstLocation) {
                safeMoveCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
            } else {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mCurrentLatLng));
            }
        }

        // Objectives are checked on every fix. Once one has been reached, the validated latch
        // makes this return at once.
        updateCurrentLocationMarkers();

        checkObjectives();
    }

    @Override
    public void onHeadingChanged(float rotation, int bearing) {
        // A bearing of 0 is ignored, and the previous heading stays in place.
        boolean changeBearing = (bearing != 0);
        if (!changeBearing) {
            return;
        }

        mCurrentHeading = rotation;
        if (mLocationMarker != null) {
            mLocationMarker.setRotation(rotation);
        }

        if (mFollowingHeading) {
            // In heading-follow mode the camera keeps its zoom and tilt but is recentred on the
            // player and rotated to the new heading.
            CameraPosition tempCameraPos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(rotation).build();
            safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(tempCameraPos));
        }
    }

    /**
     * Asks Play services whether the device settings allow a high-accuracy request with the
     * configured intervals. The answer comes back to onResult on this activity.
     */
    private void checkLocationSettings() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestAccurateInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            LocationSettingsRequest.Builder locationSettingsRequest = new LocationSettingsRequest.Builder();
            locationSettingsRequest.addLocationRequest(locationRequest);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest.build());
            result.setResultCallback(this);
        } catch (SecurityException sex) {
        } catch (Exception ex) {
            Log.e(TAG, "Error while requesting location updates", ex);
        }
    }

    /**
     * Uses the same request as checkLocationSettings.
     */
    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestAccurateInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // The fused provider's last location is delivered first so the player appears at once.
            // Later updates flow into onLocationChanged.
            Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (l != null) {
                onLocationChanged(l);
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } catch (SecurityException sex) {
        } catch (Exception ex) {
            Log.e(TAG, "Error while requesting location updates", ex);
        }
    }

    private void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception ex) {
            Log.e(TAG, "Error stopping location updates", ex);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    /**
     * While following without heading the button shows the heading icon; otherwise it shows the
     * location icon. It stays hidden until location is enabled.
     */
    private void updateMyLocationButton() {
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
     * If the stored id does not resolve to a HordeTrack, mCurrentTrack keeps its previous value,
     * which is null on first use.
     */
    private void refreshTrack() {
        String trackId = DataProvider.getCurrentTrack();
        Track track = DataProvider.getTrack(trackId);

        if (track != null && track instanceof HordeTrack) {
            mCurrentTrack = (HordeTrack) track;
        }
    }

    /**
     * Posted to the Handler, so it runs after the current callback. Every call tears down all
     * overlays and markers and draws the track again from scratch.
     */
    private void loadMap() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                clearMap();

                // Fresh list instances, rather than cleared ones, let pending download callbacks
                // detect that they belong to an earlier load.
                mTileProviders = new ArrayList<>();
                mTileOverlays = new ArrayList<>();
                mGroundOverlays = new ArrayList<>();
                mSegments = new ArrayList<>();
                mEntityIndexer = new HashMap<>();

                if (mCurrentExperience == null) {
                    return;
                }

                loadTrack();

                animateToBounds();
            }
        });
    }

    private void loadTrack() {
        // The objective table is rebuilt and the track read again from DataProvider before
        // drawing, so point changes stored there are picked up.
        mObjectives = new HashMap<>();
        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // Without a map nothing is drawn; onMapReady calls loadMap again once the map exists.
        if (mMap == null) {
            return;
        }

        // Zoom limits and camera bounds are reset and reapplied for each track; values of 0 or
        // less leave that limit unset.
        mMap.resetMinMaxZoomPreference();
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }

        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }

        if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                // LatLngBounds rejects a south-west corner that lies north of the north-east one.
                // Such bounds are logged and the camera is left unbounded.
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(mCurrentTrack.southWestBound.getLatitude(), mCurrentTrack.southWestBound.getLongitude()),
                        new LatLng(mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude()));
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Exception ex) {
                CrashlyticsManager.logException(new Throwable("Track bounds error: " + ex.getMessage()).fillInStackTrace());
            }
        }

        // Default base map, replaced below when the track lists its own maps.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
            // When the track lists maps, the base map is switched off. Each entry then adds an
            // overlay or sets a base type, and a base type from a later entry in iteration order
            // overrides an earlier one.
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

            for (String mapId : mCurrentTrack.maps.keySet()) {
                final Map map = mCurrentExperience.maps.get(mapId);
                // The track stores a z-index per map id; values of 0 or less become 0.
                final int   zIndex = (mCurrentTrack.maps.get(mapId) > 0) ? mCurrentTrack.maps.get(mapId) : 0;

                if (map == null) {
                    continue;
                }

                // Ground overlays download the image asynchronously and place it inside the map's
                // own corner bounds.
                if ("ground".equals(map.type) && !Strings.isNullOrEmpty(map.resource)) {
                    String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));

                    if (resource != null) {
                        final ArrayList<GroundOverlay> groundOverlays = mGroundOverlays;
                        ResourceLoader.downloadFile(this, resource)
                                      .setCallback(new FutureCallback<File>() {
                                           @Override
                                           public void onCompleted(Exception e, File result) {
                                               // An identity check on the list: if loadMap ran
                                               // again during the download, the list was replaced
                                               // and the stale image is discarded.
                                               if (result != null && groundOverlays == mGroundOverlays) {
                                                   try {
                                                       LatLngBounds bounds = new LatLngBounds(
                                                               new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude()),
                                                               new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()));

                                                       GroundOverlayOptions options = new GroundOverlayOptions()
                                                           .image(BitmapDescriptorFactory.fromPath(result.getAbsolutePath()))
                                                           .positionFromBounds(bounds)
                                                           .zIndex(zIndex);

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
                        String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                        final ArrayList<TileOverlay> tileOverlays = mTileOverlays;
                        ResourceLoader.downloadFile(this, resource)
                                      .setCallback(new FutureCallback<File>() {
                                          @Override
                                          public void onCompleted(Exception e, File result) {
                                              // Same identity check as for ground overlays. The
                                              // provider reads tiles from the downloaded file
                                              // through a disk cache keyed by the map resource,
                                              // and it is kept so clearMap can close it.
                                              if (result != null && tileOverlays == mTileOverlays) {
                                                  DiskLruCache cache = MapUtils.openDiskCache(HordeTrackActivity.this);
                                                  ZipTileProvider zipTileProvider = new ZipTileProvider(result);
                                                  CachedTileProvider cachedTileProvider = new CachedTileProvider(String.valueOf(map.resource), zipTileProvider, cache);
                                                  TileOverlayOptions overlayOptions = new TileOverlayOptions()
                                                          .tileProvider(cachedTileProvider)
                                                          .zIndex(zIndex);
                                                  mTileProviders.add(cachedTileProvider);
                                                  mTileOverlays.add(mMap.addTileOverlay(overlayOptions));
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

        loadRoutes(mCurrentTrack.routes);
        loadObjectives(mCurrentTrack.points);
        loadEntities(mCurrentTrack.entities);
    }

    private void loadRoutes(List<Route> routes) {
        int color = 0;
        if (routes == null) {
            return;
        }
        for (Route route : routes) {
            // Routes refer to segments defined on the experience. A missing segment table or
            // segment id is logged, and the route is skipped.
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
                // If a point fails to convert, the points collected before it are still drawn. An
                // empty list skips the route.
                List<LatLng> points = new ArrayList<>();
                try {
                    for (Location location : segment.points) {
                        points.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error occurred parsing segment", ex);
                    CrashlyticsManager.logException(new Throwable("Error parsing segment", ex));
                }

                if (points.size() == 0) {
                    continue;
                }

                Resources resources = getResources();
                // A route color overrides its segment's color. A missing or unparsable color
                // leaves 0, which falls back to the theme's primary color.
                String segmentColor = (route.color != null) ? route.color : segment.color;
                color = 0;

                if (!Strings.isNullOrEmpty(segmentColor)) {
                    try {
                        color = Color.parseColor(segmentColor);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error occurred parsing segment color", ex);
                    }
                }

                int width = (route.width > 0) ? route.width : segment.width;
                // The dimension is truncated to int before multiplying. With a 2.5 px dimension
                // and no positive width on the route or segment, the line is 2 * 4 = 8 px wide.
                int linePx = (int) resources.getDimension(R.dimen.map_polyline_width) * ((width > 0) ? width : DEFAULT_SEGMENT_WIDTH);

                PolylineOptions options = new PolylineOptions()
                        .addAll(points)
                        .zIndex(route.zIndex)
                        .color((color != 0) ? color : Theme.getInstance().colorPrimary)
                        .startCap(new RoundCap())
                        .endCap(new RoundCap())
                        .width(linePx);

                // Polylines are kept so that animateToBounds can include their points.
                mSegments.add(mMap.addPolyline(options));
            }
        }
    }

    private void loadObjectives(List<ObjectivePoint> points) {
        if (points == null) {
            return;
        }

        IconGenerator iconGenerator = MapUtils.getLabelIconGenerator(this);

        for (ObjectivePoint point : points) {
            // Only active points with a location are registered and drawn, so inactive points
            // never reach checkObjectives.
            if (point.active && point.location != null) {
                mObjectives.put(point._id, point);
                LatLng latlng = new LatLng(point.location.getLatitude(), point.location.getLongitude());
                MarkerOptions markerOptions = null;

                // Marker sources are tried in order: first the point's normal marker definition
                // (an image resource with tint, size and anchor, or else a text label), then the
                // theme's map marker image, then a built-in default. A failure falls through to
                // the next source.
                if (point.markers != null && point.markers.containsKey("normal")) {
                    MapMarker markerDef = point.markers.get("normal");
                    int markerColor = 0;

                    if (!Strings.isNullOrEmpty(markerDef.tint)) {
                        try {
                            markerColor = Color.parseColor(markerDef.tint);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error occurred parsing marker tint color", ex);
                        }
                    }

                    if (!Strings.isNullOrEmpty(markerDef.resource)) {
                        try {
                            String res = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(markerDef.resource));

                            if (res != null) {
                                // The synchronous download lets the marker be built in this same
                                // pass.
                                File f = ResourceLoader.downloadFileSync(this, res);

                                if (f != null) {
                                    markerOptions = MapUtils
                                            .createIconMarker(this, latlng, f.getAbsolutePath(), markerColor, markerDef.size);

                                    if (markerDef.anchor != null) {
                                        markerOptions = markerOptions.anchor(markerDef.anchor.x, markerDef.anchor.y);
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            Log.e(TAG, "Error while creating marker", throwable);
                        }
                    } else if (!Strings.isNullOrEmpty(markerDef.label)) {
                        markerOptions = MapUtils.createLabelMarker(iconGenerator, latlng, markerDef.label);
                    }
                }

                if (markerOptions == null) {
                    try {
                        String res = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapMarker));

                        if (res != null) {
                            File f = ResourceLoader.downloadFileSync(this, res);

                            if (f != null) {
                                markerOptions = MapUtils
                                        .createIconMarker(this, latlng, f.getAbsolutePath(), 0, 1.0F);
                            }
                        }
                    } catch (Throwable throwable) {
                        Log.e(TAG, "Error while creating marker", throwable);
                    }
                }

                if (markerOptions == null) {
                    markerOptions = MapUtils
                            .createIconMarker(this, latlng, 0, 1.0F);
                }

                // Hidden points still get a marker and still count as objectives; only the
                // marker's visibility follows point.visible.
                markerOptions.visible(point.visible);
                mMarkers.addMarker(markerOptions);
            }
        }
    }

    private void loadEntities(List<HordeEntity> entities) {
        if (entities == null) {
            return;
        }

        IconGenerator iconGenerator = MapUtils.getLabelIconGenerator(this);
        // Entities without a stored position spawn around the track's spawn location. If there is
        // none, they use the player's position, and failing that, latitude and longitude 0.
        Location spawnLocation = (mCurrentTrack.spawnLocation != null) ? mCurrentTrack.spawnLocation : mCurrentLocation;

        if (spawnLocation == null) {
            spawnLocation = new Location("");
            spawnLocation.setLatitude(0.0);
            spawnLocation.setLongitude(0.0);
        }

        for (HordeEntity entity : entities) {
            Location location = entity.location;

            if (location == null) {
                // Random point in a disc around the spawn location
                double distance = (mRandom.nextFloat() * (entity.spawnDistanceMax - entity.spawnDistanceMin) + entity.spawnDistanceMin) * DEGREES_BY_KM;
                double w = distance * Math.sqrt(mRandom.nextFloat());
                double t = 2 * Math.PI * mRandom.nextFloat();
                double x = w * Math.sin(t);
                double y = w * Math.cos(t);
                // Dividing by cos(latitude) keeps the ground size of the east-west offset: at
                // latitude 60, cos is 0.5, so the longitude offset doubles.
                double longitude = spawnLocation.getLongitude() + y / Math.cos(Math.toRadians(spawnLocation.getLatitude()));
                double latitude = spawnLocation.getLatitude() + x;
                location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                // The chosen point is stored on the entity, so later map reloads reuse it instead
                // of spawning again.
                entity.location = location;
            }

            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions markerOptions = null;
            int markerColor = 0;

            if (entity.marker != null) {
                if (!Strings.isNullOrEmpty(entity.marker.tint)) {
                    try {
                        markerColor = Color.parseColor(entity.marker.tint);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error occurred parsing marker tint color", ex);
                    }
                }

                if (!Strings.isNullOrEmpty(entity.marker.resource)) {
                    try {
                        String res = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(entity.marker.resource));

                        if (res != null) {
                            File f = ResourceLoader.downloadFileSync(this, res);

                            if (f != null) {
                                markerOptions = MapUtils
                                        .createIconMarker(this, latlng, f.getAbsolutePath(), markerColor, entity.marker.size);

                                if (entity.marker.anchor != null) {
                                    markerOptions = markerOptions.anchor(entity.marker.anchor.x, entity.marker.anchor.y);
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        Log.e(TAG, "Error while creating marker", throwable);
                    }
                } else if (!Strings.isNullOrEmpty(entity.marker.label)) {
                    markerOptions = MapUtils.createLabelMarker(iconGenerator, latlng, entity.marker.label);
                }
            }

            // Without a usable marker definition, the built-in horde icon is used, still tinted
            // with any tint color that parsed.
            if (markerOptions == null) {
                markerOptions = MapUtils
                        .createIconMarker(this, latlng, R.drawable.horde_entity_marker, markerColor, 1.0F);
            }

            markerOptions.visible(true);
            Marker marker = mMarkers.addMarker(markerOptions);
            // Recorded so updateHorde can move this marker by entity id.
            mEntityIndexer.put(entity._id, marker.getId());
        }
    }

    private void updateCurrentLocationMarkers() {
        // Waits until onMapReady has created the collection. The player marker is then created
        // once and moved on every fix.
        if (mMarkers == null) {
            return;
        }

        if (mLocationMarker == null) {
            mLocationMarker = generateLocationMarker();
        }

        mLocationMarker.setPosition(mCurrentLatLng);
        // The heading is reapplied because the marker may have just been created.
        mLocationMarker.setRotation(mCurrentHeading);
    }

    private Marker generateLocationMarker() {
        MarkerOptions markerOptions = null;

        // Same fallback order as objective markers: the track's locationMarker definition, then
        // the theme's location marker image, then a built-in default. It is called after
        // mCurrentLatLng is set.
        if (mCurrentTrack != null && mCurrentTrack.locationMarker != null) {
            int markerColor = 0;

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.tint)) {
                try {
                    markerColor = Color.parseColor(mCurrentTrack.locationMarker.tint);
                } catch (Exception ex) {
                    Log.e(TAG, "Error occurred parsing marker tint color", ex);
                }
            }

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.resource)) {
                try {
                    String res = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mCurrentTrack.locationMarker.resource));

                    if (res != null) {
                        File f = ResourceLoader.downloadFileSync(this, res);

                        if (f != null) {
                            markerOptions = MapUtils
                                    .createIconMarker(this, mCurrentLatLng, f.getAbsolutePath(), markerColor, mCurrentTrack.locationMarker.size);

                            if (mCurrentTrack.locationMarker.anchor != null) {
                                markerOptions = markerOptions.anchor(mCurrentTrack.locationMarker.anchor.x, mCurrentTrack.locationMarker.anchor.y);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    Log.e(TAG, "Error while creating marker", throwable);
                }
            } else if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.label)) {
                markerOptions = MapUtils.createLabelMarker(MapUtils
                        .getLabelIconGenerator(this), mCurrentLatLng, mCurrentTrack.locationMarker.label);
            }
        }

        if (markerOptions == null) {
            try {
                String res = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapLocationMarker));

                if (res != null) {
                    File f = ResourceLoader.downloadFileSync(this, res);

                    if (f != null) {
                        markerOptions = MapUtils
                                .createMyLocationMarker(this, mCurrentLatLng, f.getAbsolutePath(), 0, 1.0F);
                    }
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Error while creating marker", throwable);
            }
        }

        if (markerOptions == null) {
            markerOptions = MapUtils
                    .createMyLocationMarker(this, mCurrentLatLng, 0, 1.0F);
        }

        markerOptions.visible(true);
        return mMarkers.addMarker(markerOptions);
    }

    /**
     * Removes everything drawn and empties the bookkeeping. The lists stay allocated, and loadMap
     * replaces them right after.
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

        // mMap.clear removed the player marker, so dropping the reference makes the next location
        // update create a new one.
        mLocationMarker = null;

        if (mMarkers != null) {
            mMarkers.clear();
        }

        if (mEntityIndexer != null) {
            mEntityIndexer.clear();
        }

        if (mObjectives != null) {
            mObjectives.clear();
        }
    }

    private void closeTileProviders() {
        if (mTileProviders == null) {
            return;
        }

        // An IOException from one provider is ignored so the remaining providers are still closed.
        for (int i = 0; i < mTileProviders.size(); i++) {
            try {
                mTileProviders.get(i).close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Effects are loaded into SoundPlayer on resume and unloaded on pause. Of these, only
     * point_triggered is played through SoundPlayer here; buzzer and score_ring go through
     * AudioPlayer.
     */
    private void loadSounds() {
        if (mSoundPlayer == null) {
            return;
        }

        mSoundPlayer.loadSound(R.raw.point_triggered);
        mSoundPlayer.loadSound(R.raw.buzzer);
        mSoundPlayer.loadSound(R.raw.score_ring);
    }

    private void unloadSounds() {
        if (mSoundPlayer == null) {
            return;
        }

        mSoundPlayer.unloadSound(R.raw.point_triggered);
        mSoundPlayer.unloadSound(R.raw.buzzer);
        mSoundPlayer.unloadSound(R.raw.score_ring);
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraIdle() {
        if (!mFollowing || mCurrentLatLng == null) {
            return;
        }

        // When the user has panned far from the player, both follow modes end.
        if (isCameraTooFar()) {
            mFollowing = false;
            mFollowingHeading = false;
            updateMyLocationButton();
        } else {
            // Heading-follow recentres at once. Plain follow waits 2000 ms and then animates back
            // to the player with the idle camera's zoom and bearing.
            if (mFollowingHeading) {
                CameraPosition tempCameraPos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(mCurrentHeading).build();
                safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(tempCameraPos));
            } else {
                final CameraPosition tempCameraPos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).build();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(tempCameraPos));
                    }
                }, 2000);
            }
        }
    }

    /**
     * A missing map, camera position or fix counts as not far.
     */
    private boolean isCameraTooFar() {
        if (mMap == null) {
            return false;
        }

        CameraPosition pos = mMap.getCameraPosition();
        boolean isFar = false;
        if (pos != null && mCurrentLocation != null) {
            // The threshold is 10,000,000 / 2^zoom in the units of LocationUtils.distanceBetween,
            // so it halves at each zoom level. At zoom 15 it is about 305; at zoom 10, about 9766.
            double heightFactor = 10000000 / Math.pow(2, pos.zoom);
            isFar = LocationUtils.distanceBetween(mCurrentLatLng, pos.target) > heightFactor;
        }

        return isFar;
    }

    /**
     * Each tap moves one step through a cycle. If not following, the camera recentres at base zoom
     * and follows. If following, it also follows heading after resetting the bearing to north. If
     * already following heading, it drops heading but keeps following. Without a fix the tap does
     * nothing.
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
        } else if (!mFollowingHeading) {
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
                mFollowingHeading = true;
                CameraPosition pos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(0).build();
                safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(pos));
            }
        } else {
            mFollowingHeading = false;
        }

        updateMyLocationButton();
        return true;
    }

    /**
     * Frames the player, every registered objective and every drawn route point. With nothing
     * included, build() throws; that is swallowed and the camera does not move.
     */
    private void animateToBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        if (mCurrentLocation != null) {
            builder.include(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
        }

        if (mObjectives != null) {
            for (ObjectivePoint point : mObjectives.values()) {
                if (point.location != null) {
                    builder.include(new LatLng(point.location.getLatitude(), point.location.getLongitude()));
                }
            }
        }

        if (mSegments != null) {
            for (Polyline segment : mSegments) {
                for (LatLng location : segment.getPoints()) {
                    builder.include(location);
                }
            }
        }

        LatLngBounds bounds = null;
        try {
            bounds = builder.build();
        } catch (Exception ignored) {
        }

        if (bounds != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            safeMoveCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * moveCamera with a bounds update throws IllegalStateException before the map is laid out. The
     * same update is then retried from the map-loaded callback, and since the map keeps a single
     * loaded callback, a later deferral replaces an earlier one. Other errors are only logged.
     */
    private void safeMoveCamera(GoogleMap map, CameraUpdate update) {
        try {
            map.moveCamera(update);
        } catch (IllegalStateException ise) {
            map.setOnMapLoadedCallback(new MapLoadedCameraMoveCallback(map, update));
        } catch (Throwable ex) {
            Log.e(TAG, "Error moving map camera", ex);
        }
    }

    /**
     * Same deferral as safeMoveCamera, but the retry animates instead of jumping.
     */
    private void safeAnimateCamera(GoogleMap map, CameraUpdate update) {
        try {
            map.animateCamera(update);
        } catch (IllegalStateException ise) {
            map.setOnMapLoadedCallback(new MapLoadedCameraAnimateCallback(map, update));
        } catch (Throwable ex) {
            Log.e(TAG, "Error animating map camera", ex);
        }
    }

    private void checkObjectives() {
        if (validated || mCurrentLocation == null || mObjectives == null) {
            return;
        }

        ObjectivePoint objective = null;
        double objectiveDistance = Double.MAX_VALUE;

        // Among objectives whose trigger radius contains the player, the closest wins. Example: A
        // is 30 m away with radius 50, and B is 10 m away with radius 5. B is outside its radius,
        // so A is chosen.
        for (ObjectivePoint point : mObjectives.values()) {
            double distance = mCurrentLocation.distanceTo(point.location);
            if (distance <= point.distance) {
                if (distance < objectiveDistance) {
                    objective = point;
                    objectiveDistance = distance;
                }
            }
        }

        if (objective == null) {
            return;
        }

        // Latched before any side effect, so later fixes and horde ticks stop at once.
        validated = true;

        // Chase music and the panic effect stop immediately, before the score sequence starts.
        mAudioPlayer.stopAll();

        if (mPanicAnimator != null) {
            mPanicAnimator.stop();
        }

        mSoundPlayer.play(R.raw.point_triggered, 1.0F);
        VibrationUtil.vibratePattern(this, 0, 100);

        // The track score is added to the running total, and the track is saved before the score
        // is shown.
        mCurrentTrack.score = calculateScore();
        DataProvider.setScore(DataProvider.getScore() + mCurrentTrack.score);
        DataProvider.updateTrack(mCurrentTrack);
        showScore(mCurrentTrack.score);

        final String scenario = objective.scenario;
        // After the transition delay, a non-empty scenario is launched for result, and the screen
        // finishes either way.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Strings.isNullOrEmpty(scenario)) {
                    launchScenario(scenario);
                }

                finish();
            }
        }, TRANSITION_DELAY);
    }

    private void checkTimers() {
        if (mCurrentExperience == null || mCurrentExperience.timers == null) {
            return;
        }

        // A timer fires when it has started (startTime > 0), has not yet triggered, and is past
        // its duration, given in seconds against ms times. Example: duration 60 with startTime
        // 61,000 ms ago gives 60,000 - 61,000 < 0, so it fires.
        for (Timer timer : mCurrentExperience.timers.values()) {
            if (timer.startTime <= 0 || timer.triggered) {
                continue;
            }

            long elapsed = System.currentTimeMillis() - timer.startTime;

            if (timer.duration * 1000 - elapsed > 0) {
                continue;
            }

            timer.triggered = true;
            SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
            // The experience is stored with the triggered flag. The timer's actions are then
            // queued and handled right away.
            DataProvider.setCurrentExperience(mCurrentExperience);

            if (timer.actions != null) {
                DataProvider.addPendingActions(timer.actions);
                handlePendingActions();
            }
        }
    }

    /**
     * Deferred camera changes registered by safeMoveCamera and safeAnimateCamera when the map was
     * not yet laid out. Each one holds the map and the update to apply once the map reports it has
     * loaded.
     */
    private static class MapLoadedCameraMoveCallback implements GoogleMap.OnMapLoadedCallback {
        final GoogleMap     map;
        final CameraUpdate  cameraUpdate;

        MapLoadedCameraMoveCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        @Override
        public void onMapLoaded() {
            map.moveCamera(cameraUpdate);
        }
    }

    private static class MapLoadedCameraAnimateCallback implements GoogleMap.OnMapLoadedCallback {
        final GoogleMap     map;
        final CameraUpdate  cameraUpdate;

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
     * Drains the shared action queue in order, removing each action as it is applied, and drops
     * unknown types. Point changes only mark the map as dirty, so a single loadMap after the loop
     * redraws once for any number of them.
     */
    public void handlePendingActions() {
        boolean mapUpdated = false;
        LinkedList<Action> actions = DataProvider.getPendingActions();

        if (actions == null) {
            actions = new LinkedList<>();
        }

        Iterator<Action> iterator = actions.iterator();

        while (iterator.hasNext()) {
            Action action = iterator.next();

            if ("load_scenario".equals(action.type)) {
                iterator.remove();
                // The shortened queue is saved before launching, so the actions after this one
                // stay queued.
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario);
                return;
            } else if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                iterator.remove();
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                iterator.remove();
                mapUpdated = true;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                iterator.remove();
                mapUpdated = true;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                iterator.remove();
                mapUpdated = true;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                iterator.remove();
                mapUpdated = true;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                iterator.remove();
                mapUpdated = true;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                iterator.remove();
                mapUpdated = true;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                iterator.remove();
                mapUpdated = true;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                iterator.remove();
                mapUpdated = true;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                // Timer actions change the experience's timers in DataProvider, so the local copy
                // is read again for checkTimers.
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
                // The new track id is stored and the remaining queue saved before the screen
                // switches, and the loop stops here.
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
                continue;
            }
        }

        // Writing the queue back keeps applied actions from being replayed.
        DataProvider.setPendingActions(actions);

        if (mapUpdated) {
            loadMap();
        }
    }

    /**
     * Opens the screen for the new track's type and closes this one with RESULT_OK. A horde track
     * instead relaunches this activity, which arrives through onNewIntent. A type that matches no
     * branch starts nothing but still finishes.
     */
    private void loadTrack(Track track) {
        DataProvider.setCurrentTrack(track._id);
        SessionProvider.reportTrackLoadedEvent(track);
        boolean shouldFinish = true;
        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(track.type)) {
            QRCodeVisitTrackActivity.launch(this);
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(track.type)) {
            shouldFinish = false;
            launch(this);
        } else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }

        if (shouldFinish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Scales maxScore by the share of elapsed time not spent in aggro range, clamped to 0..1.
     * Example: maxScore 1000, 100,000 ms since start and 25,000 ms of aggro give 1000 * 0.75 =
     * 750. Aggro time equal to or above the elapsed time gives 0.
     */
    private int calculateScore() {
        if (mCurrentTrack == null || mCurrentTrack.startTime <= 0) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();

        // Clamped to at least 1 ms so the division below never divides by zero.
        long duration = Math.max(currentTime - mCurrentTrack.startTime, 1);
        return (int) ((float) mCurrentTrack.maxScore * Math.min(Math.max(((float) (duration - mCurrentTrack.aggroDuration)) / (float) duration, 0.0F), 1.0F));
    }

    /**
     * A score of 0 shows the wasted text with the buzzer; any positive score shows the score
     * template with the ring sound.
     */
    private void showScore(final int score) {
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                String scoreText = getString(R.string.module_score_wasted);
                int scoreSound = R.raw.buzzer;
                if (score > 0) {
                    scoreText = getString(R.string.module_score_template, score);
                    scoreSound = R.raw.score_ring;
                }

                playSound(scoreSound);
                mScoreAnimator.start(scoreText);
            }
        }, SCORE_DELAY);
    }

    /**
     * The scenario's result returns to onActivityResult under REQ_SCENARIO. An empty id finishes
     * the screen instead.
     */
    private void launchScenario(String scenarioId) {
        if (Strings.isNullOrEmpty(scenarioId)) {
            finish();
            return;
        }

        Intent intent = ScenarioActivity.getLaunchIntent(this, scenarioId);
        startActivityForResult(intent, REQ_SCENARIO);
    }

    private void playNormalMusic() {
        playMusic(mCurrentTrack.music, "horde_normal_music");
    }

    private void playAggroMusic() {
        playMusic(mCurrentTrack.aggroMusic, "horde_aggro_music");
    }

    private void playEnrageMusic() {
        playMusic(mCurrentTrack.enrageMusic, "horde_enrage_music");
    }

    /**
     * Skips empty music and music whose tag is already playing, so the horde loop can call this on
     * every tick without restarting it. A new request first cancels the previous download, then
     * plays the file under the tag with playTrackExclusive.
     */
    private void playMusic(String music, final String tag) {
        if (!Strings.isNullOrEmpty(music) && !mAudioPlayer.isPlaying(tag)) {
            if (mSoundRequest != null) {
                mSoundRequest.cancel(true);
            }

            String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(music));

            if (resource != null) {
                mSoundRequest = ResourceLoader.downloadFile(this, resource)
                                              .setCallback(new FutureCallback<File>() {
                                                  @Override
                                                  public void onCompleted(Exception e, File result) {
                                                      if (e != null) {
                                                          Log.e(TAG, "Error loading sound", e);
                                                      }

                                                      if (result != null) {
                                                          try {
                                                              mAudioPlayer.playTrackExclusive(tag, Uri.fromFile(result), true);
                                                          } catch (Exception ex) {
                                                              Log.e(TAG, "Error playing sound", ex);
                                                          }
                                                      }
                                                  }
                                              });
            }
        }
    }

    private void playEntitySound() {
        if (mCurrentTrack == null) {
            return;
        }

        // Picks evenly among the entities' non-empty sounds, so a sound shared by several entities
        // is more likely. With three entities, two of which share a sound, that sound has a 2 in 3
        // chance.
        ArrayList<String> sounds = new ArrayList<>();
        if (mCurrentTrack.entities != null) {
            for (HordeEntity entity : mCurrentTrack.entities) {
                if (!Strings.isNullOrEmpty(entity.sound)) {
                    sounds.add(entity.sound);
                }
            }
        }

        if (sounds.size() > 0) {
            String sound = sounds.get(mRandom.nextInt(sounds.size()));
            playSound(sound);
        }
    }

    /**
     * Resolves the name through DataProvider and ResourceLoader and plays it once downloaded;
     * playSound(int) plays a bundled raw resource directly.
     */
    private void playSound(String sound) {
        if (Strings.isNullOrEmpty(sound)) {
            return;
        }

        String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(sound));

        if (resource != null) {
            ResourceLoader.downloadFile(this, resource)
                          .setCallback(new FutureCallback<File>() {
                              @Override
                              public void onCompleted(Exception e, File result) {
                                  if (e != null) {
                                      Log.e(TAG, "Error loading sound", e);
                                  }

                                  if (result != null) {
                                      try {
                                          mAudioPlayer.playTrack(Uri.fromFile(result), false);
                                      } catch (Exception ex) {
                                          Log.e(TAG, "Error playing sound", ex);
                                      }
                                  }
                              }
                          });
        }
    }

    private void playSound(int sound) {
        try {
            mAudioPlayer.playTrack(sound, false);
        } catch (Exception ex) {
            Log.e(TAG, "Error playing sound", ex);
        }
    }

    /**
     * Reschedules itself every UPDATE_DELAY ms until onDestroy removes all callbacks. After
     * validated is set it keeps ticking but no longer updates the horde.
     */
    private Runnable mUpdateHordeThread = new Runnable() {
        @Override
        public void run() {
            if (!validated) {
                updateHorde();
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, UPDATE_DELAY);
            }
        }
    };

    /**
     * Reschedules itself every TIMERS_CHECK_INTERVAL ms until onPause or onDestroy removes it.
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


    private void updateHorde() {
        if (mCurrentTrack == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Enrage starts enrageTime seconds after the track start; 0 or less disables it. Example:
        // enrageTime 300 turns enrage on once 300,000 ms have passed since startTime.
        boolean enrage = mCurrentTrack.enrageTime > 0 && mCurrentTrack.startTime + (mCurrentTrack.enrageTime * 1000) < currentTime;
        boolean aggro = false;

        if (mCurrentTrack.entities != null) {
            for (HordeEntity entity : mCurrentTrack.entities) {
                // Without a player fix no entity moves, and aggro stays false.
                if (mCurrentLocation == null) {
                    continue;
                }

                Location location = entity.location;

                // An entity with no position yet spawns here the way it does in loadEntities. Its
                // movement clock starts now, so it does not move on this tick.
                if (location == null) {
                    // Random point in a disc around the spawn location
                    Location spawnLocation = (mCurrentTrack.spawnLocation != null) ? mCurrentTrack.spawnLocation : mCurrentLocation;
                    double distance = (mRandom.nextFloat() * (entity.spawnDistanceMax - entity.spawnDistanceMin) + entity.spawnDistanceMin) * DEGREES_BY_KM;
                    double w = distance * Math.sqrt(mRandom.nextFloat());
                    double t = 2 * Math.PI * mRandom.nextFloat();
                    double x = w * Math.sin(t);
                    double y = w * Math.cos(t);
                    double longitude = spawnLocation.getLongitude() + y / Math.cos(Math.toRadians(spawnLocation.getLatitude()));
                    double latitude = spawnLocation.getLatitude() + x;

                    location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);

                    entity.location = location;
                    entity.lastMove = currentTime;
                } else {
                    double distance = mCurrentLocation.distanceTo(location);

                    // An entity placed by loadEntities has lastMove 0, so its clock starts now and
                    // its first step covers no distance.
                    if (entity.lastMove <= 0) {
                        entity.lastMove = currentTime;
                    }

                    float rand = mRandom.nextFloat();

                    // An entity chases when enraged, when inside its aggro distance, or when the
                    // random draw is at or above moveRandomness; otherwise it wanders. With
                    // moveRandomness 0.7, an entity out of range chases on about 30% of ticks.
                    if (enrage || distance <= entity.aggroDistance || rand >= entity.moveRandomness) {
                        // Move straight towards the player
                        float delta = (currentTime - entity.lastMove) / 1000.0F;
                        // distanceTo returns meters, so speed acts as meters per second over the
                        // real time since the entity last moved. A step that would overshoot puts
                        // the entity on a copy of the player's location, so later edits to the
                        // entity leave the player's fix alone.
                        double distanceToTravel = entity.speed * delta;

                        if (distance < distanceToTravel) {
                            entity.location = new Location(mCurrentLocation);
                        } else {
                            double[] dir = new double[]{location.getLatitude() - mCurrentLocation
                                    .getLatitude(), location
                                    .getLongitude() - mCurrentLocation
                                    .getLongitude()};
                            // The degree offset from player to entity is scaled by the step's
                            // share of the distance and then subtracted. Example: at 50 m away,
                            // speed 2 and 2 s since the last move give a 4 m step, so the entity
                            // moves 8% of the way toward the player.
                            dir[0] = dir[0] * (distanceToTravel / distance);
                            dir[1] = dir[1] * (distanceToTravel / distance);

                            entity.location.setLatitude(location
                                    .getLatitude() - dir[0]);
                            entity.location.setLongitude(location
                                    .getLongitude() - dir[1]);
                        }
                    } else {
                        // Wander randomly
                        float delta = (currentTime - entity.lastMove) / 1000.0F;
                        double distanceToTravel = entity.speed * delta;

                        // A wander step uses the same distance budget as a chase but in a random
                        // direction. Its length is spread evenly over the disc of that radius, and
                        // the longitude part is again divided by cos(latitude).
                        double mov  = distanceToTravel * DEGREES_BY_KM;
                        double w    = mov * Math.sqrt(mRandom.nextFloat());
                        double t    = 2 * Math.PI * mRandom.nextFloat();
                        double x    = w * Math.cos(t);
                        double y    = w * Math.sin(t);
                        double lng  = x / Math.cos(Math.toRadians(entity.location.getLatitude()));

                        entity.location.setLatitude(entity.location.getLatitude() + y);
                        entity.location.setLongitude(entity.location.getLongitude() + lng);
                    }
                }

                // Aggro is judged after moving, so an entity that closes in on this tick already
                // triggers it.
                if (mCurrentLocation.distanceTo(entity.location)
                        <= entity.aggroDistance) {
                    aggro = true;
                }

                // Updating lastMove on every tick makes the next step cover only the time since
                // this one.
                entity.lastMove = currentTime;

                if (mEntityIndexer != null) {
                    String markerId = mEntityIndexer.get(entity._id);
                    Marker marker = mMarkers.getMarker(markerId);

                    if (marker != null) {
                        marker.setPosition(new LatLng(entity.location.getLatitude(), entity.location
                                .getLongitude()));
                    }
                }
            }
        }

        // Aggro wins over enrage when choosing the music. Both show the pulsing panic layer and
        // vibrate on every tick; the calm state hides the layer and returns to normal music.
        if (aggro) {
            playAggroMusic();
            VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
            mPanicLayer.setVisibility(View.VISIBLE);
            if (!mPanicAnimator.isRunning()) {
                mPanicAnimator.start();
            }
        } else if (enrage) {
            playEnrageMusic();
            VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
            mPanicLayer.setVisibility(View.VISIBLE);
            if (!mPanicAnimator.isRunning()) {
                mPanicAnimator.start();
            }
        } else {
            playNormalMusic();
            mPanicLayer.setVisibility(View.GONE);
            mPanicAnimator.stop();
        }

        if (mLastEntitySound + ENTITY_SOUND_DELAY <= currentTime) {
            mLastEntitySound = currentTime;
            playEntitySound();
        }

        String gameState = aggro ? "aggro" : "normal";
        // When the previous tick ended in aggro, the interval since that check is added to
        // aggroDuration. With 2000 ms ticks, each tick that follows an aggro tick adds about 2000
        // ms, which lowers the final score.
        if ("aggro".equals(mCurrentTrack.state) && mCurrentTrack.lastStateCheck > 0) {
            mCurrentTrack.aggroDuration += (currentTime - mCurrentTrack.lastStateCheck);
            Log.d(TAG, "aggro duration: " + mCurrentTrack.aggroDuration);
        }

        mCurrentTrack.state = gameState;
        mCurrentTrack.lastStateCheck = currentTime;

        // The track, including entity positions and aggroDuration, is saved at most once every
        // SNAPSHOT_DELAY ms rather than on every tick.
        if (mLastSnapshot + SNAPSHOT_DELAY <= currentTime) {
            mLastSnapshot = currentTime;
            DataProvider.updateTrack(mCurrentTrack);
            Log.d(TAG, "snapshot done");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            // startResolutionForResult shows the system dialog. Acceptance arrives in
            // onActivityResult as REQ_LOCATION_SETTINGS with RESULT_OK, which starts updates.
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. Show the user a dialog to upgrade location settings
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(this, REQ_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            // No location updates are started in this case.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are inadequate, and cannot be fixed here. Dialog not created.
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();

        // A confirmed lock screen ends the experience the same way the exit dialog does when lock
        // task mode is off.
        if (requestCode == REQ_LOCK && resultCode == RESULT_OK) {
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(this, false);
            finish();
        } else if (requestCode == REQ_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            startLocationUpdates();
            checkTimers();
        } else {
            checkTimers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves the screen directly: it opens the exit warning and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press also shows the warning, then falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Stopping ends the experience and returns to the list. In lock task mode it first goes
     * through the lock activity, whose result onActivityResult handles under REQ_LOCK.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AdminUtils.isLockTaskModeEnabled(HordeTrackActivity.this)) {
                            AdminUtils.launchLockActivityForResult(HordeTrackActivity.this, REQ_LOCK, true);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(HordeTrackActivity.this, false);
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
        // The dialog's buttons exist only after show(), so the theme is applied to them
        // afterwards.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
