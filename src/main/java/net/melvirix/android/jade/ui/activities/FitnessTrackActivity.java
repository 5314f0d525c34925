/*
 * Runs a map-based fitness track on a Google map. It draws the current track's map layers, routes
 * and point markers, and follows the user's position from fused location, the last known fix or
 * Bluetooth beacon positioning. Points trigger by distance, by beacon proximity or by a tap, and
 * lead to point checks or scenarios. Their results, timers, events and menu items all feed a
 * shared pending-action queue kept by DataProvider, which handlePendingActions drains, redrawing
 * the map or switching tracks. A fitness session starts and stops through FitnessService, whose
 * status, session and measured data come back as local broadcasts that update the session panel.
 * loadMap rebuilds the map as a whole on the main handler, and late overlay downloads check that
 * no newer rebuild has happened before adding themselves.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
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

import games.explor.android.fabmenu.listeners.OnFABMenuSelectedListener;
import games.explor.android.fabmenu.listeners.OnMenuStateChangedListener;
import games.explor.android.fabmenu.model.FABMenuItem;
import games.explor.android.fabmenu.view.FABMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.beacon.BluetoothClient;
import net.melvirix.android.jade.cache.disklrucache.DiskLruCache;
import net.melvirix.android.jade.map.CachedTileProvider;
import net.melvirix.android.jade.map.MapScaleView;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.map.MarkerManager;
import net.melvirix.android.jade.map.ZipTileProvider;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Condition;
import net.melvirix.android.jade.models.Event;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Map;
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;
import net.melvirix.android.jade.models.PointFilter;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.FitnessTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.service.FitnessService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.map.PointFilterFragment;
import net.melvirix.android.jade.ui.fragments.map.SessionInfoFragment;
import net.melvirix.android.jade.ui.fragments.map.SlideableInfoListFragment;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.LocationUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;
import net.melvirix.android.location.bluetooth.BluetoothPositioning;
import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.FilteredBeaconUpdateListener;
import net.melvirix.android.location.bluetooth.ble.beacon.filter.MacAddressesBeaconFilter;
import net.melvirix.android.location.bluetooth.location.Location;
import net.melvirix.android.location.bluetooth.location.provider.LocationProvider;

/**
 * The activity implements the listener interfaces itself. Map readiness, marker and camera events,
 * Play services connection, location settings, point filter, card list, location and compass
 * updates, view clicks and FAB menu events are all delivered to this one instance.
 */
public class FitnessTrackActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, PointFilterFragment.Callbacks, SlideableInfoListFragment.Callback,
        LocationListener, CompassSensor.HeadingListener, View.OnClickListener, OnFABMenuSelectedListener,
        OnMenuStateChangedListener {
    private static final String TAG = FitnessTrackActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult and the permission request. onActivityResult and
     * onRequestPermissionsResult branch on them, so each must stay distinct from the others and
     * from BluetoothClient.REQUEST_ENABLE_BLUETOOTH.
     */
    private static final int REQ_FIT_OAUTH = 3333;
    /**
     * When a result arrives under this code, onActivityResult only clears mFitAuthInProgress.
     */
    private static final int REQ_FIT_OAUTH_RETRY = 4444;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_POINT_CHECK = 6666;
    private static final int REQ_SCENARIO = 5555;
    private static final int REQ_LOCK = 7777;

    /**
     * Period in milliseconds of mCheckTimers. A timer can therefore end up to about 5 s after its
     * deadline before its actions run.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000; // 5s
    /**
     * Period in milliseconds at which mUpdateSessionData asks FitnessService for distance, speed
     * and calories.
     */
    private static final int SESSION_UPDATE_INTERVAL = 5000; // 5s
    /**
     * Multiplier that loadRoutes uses when neither the route nor its segment gives a positive
     * width.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    /**
     * Overlay UI above the map. Its bottom padding follows the height of the card list (see
     * onInfoSizeChanged).
     */
    private View mExtraUi;
    private ViewGroup mContainer;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private SessionInfoFragment mSessionInfoFragment;
    private SlideableInfoListFragment mInfoListFragment;
    private MapScaleView mMapScale;
    private FloatingActionButton mFabMyLocation;
    private FloatingActionButton mFabSession;
    /**
     * Single floating button. With one menu item it runs that item directly; with several it is
     * the anchor that opens mMenu.
     */
    private FloatingActionButton mSingleButtonMenu;
    private FABMenu mMenu;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Set once FitnessService reports a successful connection. It decides whether the session
     * button first connects, starts a session or stops one.
     */
    private boolean mFitConnected = false;
    /**
     * Set while a Fit resolution screen is open, so failures that arrive meanwhile don't open a
     * second one. onActivityResult or a successful connection clears it.
     */
    private boolean mFitAuthInProgress = false;
    /**
     * Resolvable Fit failure kept for the next session button tap, which starts its resolution.
     */
    private ConnectionResult mFitConnectionResult = null;
    /**
     * Records that the user asked for a session, so handleFitConnection starts one as soon as the
     * connection succeeds.
     */
    private boolean mPendingSessionStart = false;

    /**
     * Whether the my-location button is shown. It is set once fine location permission is
     * confirmed.
     */
    private boolean mMyLocationEnabled;
    /**
     * Position arrow in mNeutralMarkers. updateCurrentLocationMarkers creates it lazily, and
     * clearMap sets it to null because mMap.clear() removes it from the map.
     */
    private Marker mLocationMarker;
    private CompassSensor mCompassSensor;
    /**
     * Last fix from any source, null until the first one. onLocationChanged uses that null to jump
     * the camera on the first fix instead of animating.
     */
    private android.location.Location mCurrentLocation;
    private float mCurrentHeading;
    private LatLng mCurrentLatLng;
    /**
     * Camera follow modes cycled by the my-location button. mFollowing keeps the camera centred on
     * the user; mFollowingHeading also turns it to the compass heading. Both start off, and both
     * drop when the user pans too far away.
     */
    private boolean mFollowing = false;
    private boolean mFollowingHeading = false;
    /**
     * Makes onResume ask for permission only once per activity instance, so a denial does not
     * trigger a new request on every resume.
     */
    private boolean mPermissionRequested;
    /**
     * Tag filter from PointFilterFragment; null means all points are drawn.
     */
    private PointFilter mFilter;

    private SoundPlayer mSoundPlayer;

    private Experience mCurrentExperience;
    private FitnessTrack mCurrentTrack;
    /**
     * Running Fit session delivered by mSessionUpdateReceiver. Null makes the session button start
     * a session and makes the clock show zero.
     */
    private Session mSession = null;
    /**
     * Active points with a location of the drawn track, keyed by _id. loadTrack rebuilds it, and
     * the trigger checks iterate over it.
     */
    private HashMap<String, MapPoint> mPoints;
    /**
     * Points that have a card, in sorted marker order. The card list shows this list and is
     * positioned by index into it.
     */
    private ArrayList<MapPoint> mCardPoints;
    /**
     * Current map padding, shared by both setMapInsets overloads.
     */
    private Rect mMapInsets = new Rect();
    /**
     * The trigger checks compare the chosen point against this one to decide whether to play the
     * sound and vibration.
     */
    private MapPoint mTriggeredPoint;

    /**
     * Overlays, tile providers and polylines of the current map load. loadMap swaps in new lists,
     * so a late download callback can tell by list identity whether its load is still current.
     */
    private ArrayList<TileOverlay> mTileOverlays;
    private ArrayList<GroundOverlay> mGroundOverlays;
    private ArrayList<Polyline> mSegments;
    /**
     * Installed as the map's marker click listener; it splits clicks between the two collections
     * below.
     */
    private MarkerManager mMarkerManager;
    /**
     * Track point markers; clicks on them go to onMarkerClick.
     */
    private MarkerManager.Collection mPointMarkers;
    /**
     * Markers that are not track points, such as the position arrow. Their click listener returns
     * true, so taps on them do nothing.
     */
    private MarkerManager.Collection mNeutralMarkers;
    /**
     * Maps a marker id to a point _id, used to find the point behind a clicked marker.
     */
    private HashMap<String, String> mPointIndexer;
    /**
     * Maps a point _id to a marker id, used to find the marker of a triggered or swiped-to point.
     */
    private HashMap<String, String> mMarkerIndexer;
    /**
     * Marker whose card is showing; onInfoButtonClicked acts on its point.
     */
    private Marker mActiveMarker = null;
    private ArrayList<CachedTileProvider> mTileProviders;

    private PointFilterFragment mFilterFragment;

    private Handler mHandler;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, FitnessTrackActivity.class);
    }

    /**
     * REORDER_TO_FRONT with SINGLE_TOP reuses a running instance, which then gets onNewIntent
     * instead of onCreate. loadTrack(Track) relies on this to move to another fitness track
     * without stacking a second screen.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are set up first, then the method returns early when no experience
        // or fitness track is stored. The map itself is filled later in onMapReady, because
        // getMapAsync hands it over asynchronously.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_track);

        mHandler = new Handler();

        mSoundPlayer = new SoundPlayer(this);

        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);

        mContainer = findViewById(R.id.container);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = findViewById(R.id.mapscale);
        mMenu = findViewById(R.id.fab_menu);
        mSingleButtonMenu = findViewById(R.id.fab_menu_item);
        mFabMyLocation = findViewById(R.id.fab_my_location);
        mFabSession = findViewById(R.id.fab_session);
        mMenu.setOnFABMenuSelectedListener(this);
        mMenu.setOnMenuStateChangedListener(this);

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
        mFilterFragment = (PointFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
        // commitAllowingStateLoss avoids an exception if state was already saved. loadTrack shows
        // the fragment again only when the track's points carry tags.
        try {
            getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding filter fragment", e);
        }
        mSessionInfoFragment = (SessionInfoFragment) getSupportFragmentManager().findFragmentById(R.id.session_info);
        mInfoListFragment = (SlideableInfoListFragment) getSupportFragmentManager().findFragmentById(R.id.map_info_list);
        mInfoListFragment.hide();

        mFabMyLocation.setOnClickListener(this);
        mFabSession.setOnClickListener(this);
        // Animation that draws attention to the session button. It is started in onStart and
        // released in onStop.
        mFabStartAnimator = new ClickMeAnimator(mFabSession);

        setMapInsets(mMapInsets);

        mCurrentExperience = DataProvider.getCurrentExperience();
        // Without an experience there is nothing to show, so the experience list opens and this
        // activity ends.
        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }
        refreshTrack();
        // refreshTrack leaves mCurrentTrack null when the stored track is missing or is not a
        // FitnessTrack.
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // The experience theme is loaded only when part of Theme is still uninitialised, so an
        // already themed app is not reloaded.
        if (mCurrentExperience != null && mCurrentExperience.theme != null &&
            (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        // The track's start time is stamped only the first time it is opened. A positive value
        // from an earlier visit is kept as is.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        if (mCurrentTrack.showScale) {
            mMapScale.setVisibility(View.VISIBLE);
        } else {
            mMapScale.setVisibility(View.GONE);
        }

        // Runs actions queued before this screen opened. A load_scenario or load_track action
        // among them may move away from this screen immediately.
        handlePendingActions();

        if (mSessionInfoFragment != null) {
            mSessionInfoFragment.setName(mCurrentExperience.name);
        }
        // The answer arrives as a broadcast to mFitStatusReceiver, which onResume registers.
        FitnessService.requestConnection(this);

        loadMenu();
        SessionProvider.reportSession();
        // Events are evaluated at once, so an event with no unmet points_checked condition fires
        // on entry.
        checkEvents();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when launch() brings the running instance forward, for example after a
        // load_track action picks another fitness track. It repeats the track setup from onCreate
        // but keeps the views and the current experience.
        super.onNewIntent(intent);
        refreshTrack();
        if (mCurrentTrack == null) {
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
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        if (mCurrentTrack.showScale) {
            mMapScale.setVisibility(View.VISIBLE);
        } else {
            mMapScale.setVisibility(View.GONE);
        }

        // Before onMapReady there is no map to redraw, and onMapReady calls loadMap itself.
        if (mMap != null) {
            loadMap();
        }
        handlePendingActions();

        if (mSessionInfoFragment != null) {
            mSessionInfoFragment.setName(mCurrentExperience.name);
        }
        FitnessService.requestConnection(this);

        loadMenu();
        SessionProvider.reportSession();
        checkEvents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mFabStartAnimator != null) {
            mFabStartAnimator.start();
        }
    }

    @Override
    protected void onResume() {
        // Starts the work that onPause undoes: compass, sounds, timer polling, the three
        // FitnessService receivers and Bluetooth scanning. mUpdateTime is removed before it is
        // posted, so repeated resumes keep a single clock loop.
        System.gc();
        super.onResume();

        // Refreshes Config, which supplies the map base zoom and the location request intervals
        // used later.
        Config.getInstance().fetch();
        mHandler.removeCallbacks(mUpdateTime);
        mHandler.post(mUpdateTime);
        mCompassSensor.onResume(this);
        loadSounds();
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mFitStatusReceiver,
                FitnessService.getFitStatusNotificationIntent());
        LocalBroadcastManager.getInstance(this).registerReceiver(mSessionUpdateReceiver,
                FitnessService.getSessionNotificationIntent());
        LocalBroadcastManager.getInstance(this).registerReceiver(mDataUpdateReceiver,
                FitnessService.getDataNotificationIntent());

        // With permission, the Play services client is built; enableAutoManage then connects it.
        // Without permission, it is requested only once per instance.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
        // Bluetooth starts only for experiences with beacons or tracks with beacon triggers.
        if (isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume. stopBluetooth runs even when scanning never started, and each of its
        // steps catches its own exception. mUpdateTime keeps running until onDestroy.
        stopBluetooth();
        mCompassSensor.onPause(this);
        mHandler.removeCallbacks(mCheckTimers);
        unloadSounds();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFitStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSessionUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataUpdateReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mFabStartAnimator != null) {
            mFabStartAnimator.release();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable on mHandler, including the clock, session
        // polling, timer checks and delayed camera moves.
        mHandler.removeCallbacksAndMessages(null);
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
        clearMap();
        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().applyPrimary(mFabMyLocation);
    }

    @Override
    public void onFilterChanged(PointFilter filter) {
        // Any filter change rebuilds the whole map so that the markers match the new filter.
        mFilter = filter;
        loadMap();
    }

    private synchronized void buildGoogleApiClient() {
        // The client is created once; later calls return at once. enableAutoManage ties connect
        // and disconnect to this activity's lifecycle and sends unresolved failures to
        // onConnectionFailed. onConnected continues with checkLocationSettings.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .build();
        }
    }

    private void requestBluetooth() {
        // Indefinite snackbar offering to turn Bluetooth on. The result returns to
        // onActivityResult under BluetoothClient.REQUEST_ENABLE_BLUETOOTH, and a refusal shows
        // this snackbar again.
        if (mContainer != null) {
            Snackbar snackbar = Snackbar.make(mContainer, R.string.bluetooth_disabled_message,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothClient.requestBluetoothEnabling(FitnessTrackActivity.this);
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only fine location is requested, so in practice the loop sees one entry. A denial that
        // can still be asked again shows the rationale snackbar, a permanent denial links to app
        // settings, and a grant builds the Play services client.
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION: {
                for (int i = 0; i < permissions.length; i++) {
                    final String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        buildGoogleApiClient();
                    }
                }
            }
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
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Connection suspended. Error code: " + cause);
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient connected");
        // Location updates begin only after the settings check succeeds in onResult.
        checkLocationSettings();
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Shown after a permanent denial, when the system dialog would no longer appear. It opens this
     * app's details screen in system settings.
     */
    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) return;
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
     * Shown after a denial that can still be asked again. OK re-requests with the same request
     * code, so the answer returns through onRequestPermissionsResult.
     */
    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) return;
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(FitnessTrackActivity.this,
                                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    private boolean isBluetoothNeeded() {
        // Returns true as soon as the experience lists any beacon or any track point has a beacon
        // trigger.
        if (mCurrentExperience != null && mCurrentExperience.beacons != null && mCurrentExperience.beacons.size() > 0) {
            return true;
        }
        if (mCurrentTrack != null && mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.hasBeaconTrigger()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startBluetooth() {
        // Sets up two beacon roles. Experience beacons with both a MAC and a location become known
        // positions for Bluetooth positioning. Those MACs plus every beacon-trigger MAC form the
        // filter that limits mBeaconUpdateListener to relevant beacons. A MAC found in both
        // sources appears twice in the list. A bad beacon entry is logged and skipped.
        LinkedHashMap<String, Location> locations = new LinkedHashMap<>();
        List<String> macAddresses = new ArrayList<>();
        if (mCurrentExperience.beacons != null) {
            for (net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                try {
                    if (!Strings.isNullOrEmpty(beacon.macAddress) && beacon.location != null) {
                        macAddresses.add(beacon.macAddress);
                        Location location = new Location();
                        location.setLatitude(beacon.location.getLatitude());
                        location.setLongitude(beacon.location.getLongitude());
                        location.setAltitude(beacon.location.getAltitude());
                        location.setElevation(beacon.elevation);
                        locations.put(beacon.macAddress, location);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing experience beacon", e);
                }
            }
        }

        // Beacon triggers need only their MAC to be matched, not a position.
        if (mCurrentTrack != null && mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.triggers == null) continue;
                for (MapPoint.Trigger trigger : point.triggers) {
                    if (trigger.type.equals("beacon") && !Strings.isNullOrEmpty(trigger.macAddress)) {
                        macAddresses.add(trigger.macAddress);
                    }
                }
            }
        }

        BluetoothClient.initialize(this);
        BluetoothClient.setBeaconLocations(locations);
        try {
            MacAddressesBeaconFilter beaconFilter = new MacAddressesBeaconFilter(macAddresses);
            beaconFilter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(beaconFilter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }
        try {
            BluetoothPositioning.registerLocationListener(mBeaconLocationListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth positioning location listener", e);
        }
        // Scanning is still attempted when Bluetooth is off. The snackbar lets the user enable it,
        // and onActivityResult restarts scanning after success.
        if (!BluetoothClient.isBluetoothEnabled()) {
            requestBluetooth();
        }
        try {
            BluetoothClient.startScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error starting bluetooth scan", e);
        }
    }

    private void stopBluetooth() {
        // Each step is wrapped on its own, so a failure in one still lets the others run.
        try {
            BeaconManager.unregisterBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering bluetooth beacon update listener", e);
        }
        try {
            BluetoothPositioning.unregisterLocationListener(mBeaconLocationListener);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering bluetooth positioning location listener", e);
        }
        try {
            BluetoothClient.stopScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping bluetooth scan", e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Marker collections and the camera and click listeners are set up before loadMap, because
        // loadTrack adds markers to mPointMarkers.
        mMap = googleMap;
        updateMapScale();

        mMarkerManager = new MarkerManager(mMap);
        mMap.setOnMarkerClickListener(mMarkerManager);
        mPointMarkers = mMarkerManager.newCollection();
        mNeutralMarkers = mMarkerManager.newCollection();

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMapClickListener(this);
        mPointMarkers.setOnMarkerClickListener(this);
        // Returning true consumes the click, which stops the map's default handling of a marker
        // tap for the position arrow.
        mNeutralMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        loadMap();

        // Repeats the permission step of onResume now that the map exists.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // The last fix known to the system LocationManager goes through onLocationChanged, so the
        // position arrow can appear before fused updates start.
        android.location.Location lastKnownLocation = LocationUtils.getLastKnownLocation(
                (LocationManager) getSystemService(Context.LOCATION_SERVICE), 1);
        if (lastKnownLocation != null) {
            onLocationChanged(lastKnownLocation);
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Single entry point for fused, last-known and Bluetooth positions. The first fix jumps to
        // the base zoom and later fixes animate, but only while following. Every fix updates the
        // arrow and then the location triggers, which do nothing until mPoints is loaded.
        if (location == null) {
            return;
        }
        boolean first = mCurrentLocation == null;
        SessionProvider.updateLocation(location);
        mCurrentLocation = location;
        mCurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (mFollowing) {
            if (first) {
                safeMoveCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng,
                        Config.getInstance().getMapBaseZoom()));
            } else {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mCurrentLatLng));
            }
        }
        updateCurrentLocationMarkers();
        checkLocationTriggers();
    }

    @Override
    public void onHeadingChanged(float heading, int headingChange) {
        // A headingChange of 0 means nothing worth acting on, so the marker and camera are left
        // alone.
        if (headingChange == 0) {
            return;
        }
        mCurrentHeading = heading;
        if (mLocationMarker != null) {
            mLocationMarker.setRotation(mCurrentHeading);
        }
        // In heading-follow mode the camera moves instantly instead of animating, since compass
        // readings arrive often.
        if (mFollowingHeading) {
            CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                    .target(mCurrentLatLng)
                    .bearing(mCurrentHeading)
                    .build();
            safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void checkLocationSettings() {
        // Asks Play services whether the device settings allow a high-accuracy request at the
        // configured intervals. onResult then starts updates or shows the dialog that fixes the
        // settings.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest);
            result.setResultCallback(this);
        } catch (SecurityException e) {
            // Permission isn't granted
        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    private void startLocationUpdates() {
        // The cached fused fix is delivered first so the map reacts at once, then this activity
        // subscribes as LocationListener. A SecurityException is ignored.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            android.location.Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            // User didn't grant location permission
        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    private void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping location updates", e);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    /**
     * The icon shows the next mode: the heading icon while plain following (the next tap adds
     * heading), and the location icon otherwise.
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

    private void refreshTrack() {
        // Reads the track id stored by DataProvider and keeps the track only if it is a
        // FitnessTrack. Otherwise the previous mCurrentTrack stays, which is null on the first
        // call.
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null) {
            if (track instanceof FitnessTrack) {
                mCurrentTrack = (FitnessTrack) track;
            }
        }
    }

    private void loadMap() {
        // Hides the card list, then posts the rebuild to the main handler so it runs after the
        // current callback. The rebuild clears the map and creates fresh collections and indexers,
        // which invalidates earlier download callbacks. It then redraws the track and fits the
        // camera to it. Without a handler nothing happens.
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                clearMap();
                mTileProviders = new ArrayList<>();
                mTileOverlays = new ArrayList<>();
                mGroundOverlays = new ArrayList<>();
                mSegments = new ArrayList<>();

                mPointIndexer = new HashMap<>();
                mMarkerIndexer = new HashMap<>();

                // State stays cleared when there is no experience, and nothing is drawn.
                if (mCurrentExperience == null) {
                    return;
                }

                loadTrack();
                animateToBounds();
            }
        });
    }

    private void loadTrack() {
        // Redraws everything about the current track: zoom limits, camera bounds, base map and
        // overlays, routes, then point markers filtered by tag. The track is re-read from
        // DataProvider first, so point state changed by actions is picked up. A missing track ends
        // the activity.
        mPoints = new HashMap<>();
        mCardPoints = new ArrayList<>();

        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }
        if (mMap == null) {
            return;
        }
        // The previous zoom limits are reset first, so a zoom limit of 0 or less leaves the map
        // unrestricted.
        mMap.resetMinMaxZoomPreference();
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }
        // Restricts where the camera centre can go. Invalid coordinates are reported, and the
        // camera then stays unrestricted.
        if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                LatLngBounds latLngBounds = new LatLngBounds(new LatLng(mCurrentTrack.southWestBound.getLatitude(),
                        mCurrentTrack.southWestBound.getLongitude()),
                        new LatLng(mCurrentTrack.northEastBound.getLatitude(),
                                mCurrentTrack.northEastBound.getLongitude()));
                mMap.setLatLngBoundsForCameraTarget(latLngBounds);
            } catch (Exception e) {
                CrashlyticsManager.logException(new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace());
            }
        }
        // Default base map. With custom maps the type becomes NONE so that only overlays show,
        // unless one of the maps sets a type; when several do, the last one in keySet order wins.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            for (final String mapId : mCurrentTrack.maps.keySet()) {
                final Map map = mCurrentExperience.maps.get(mapId);
                // The track maps each map id to a z-index, and non-positive values become 0. For
                // example, -2 and 0 both draw at 0.
                final int zIndex = mCurrentTrack.maps.get(mapId) > 0 ? mCurrentTrack.maps.get(mapId) : 0;
                if (map == null) {
                    continue;
                }

                if ("ground".equals(map.type) && !Strings.isNullOrEmpty(map.resource)) {
                    // getBestAvailableResource may return null, and then this ground map is
                    // skipped.
                    String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                    if (resource != null) {
                        // The download is asynchronous, so ground overlays appear after the route
                        // and markers are drawn, unless the map was reloaded meanwhile.
                        final ArrayList<GroundOverlay> groundOverlays = mGroundOverlays;
                        ResourceLoader.downloadFile(this, resource).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                // The list captured before the download is compared by identity
                                // with the current field. Once loadMap has swapped in a new list
                                // they differ, and the file is ignored.
                                if (file != null && groundOverlays == mGroundOverlays) {
                                    try {
                                        // The bounds come from the map's own corners. A missing
                                        // corner raises an exception, which is reported, and the
                                        // overlay is skipped.
                                        LatLngBounds bounds = new LatLngBounds(
                                                new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude()),
                                                new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()));
                                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                                .image(BitmapDescriptorFactory.fromPath(file.getAbsolutePath()))
                                                .positionFromBounds(bounds)
                                                .zIndex(zIndex);
                                        mGroundOverlays.add(mMap.addGroundOverlay(groundOverlayOptions));
                                    } catch (Exception ex) {
                                        CrashlyticsManager.logException(new Throwable("Ground overlay not loaded: " + ex.getMessage())
                                            .fillInStackTrace());
                                    }
                                }
                            }
                        });
                    }
                }

                // Tiles come from a downloaded zip and are served through a disk LRU cache keyed
                // by the map resource.
                if ("tiles".equals(map.type)) {
                    if (!Strings.isNullOrEmpty(map.resource)) {
                        final ArrayList<TileOverlay> tileOverlays = mTileOverlays;
                        ResourceLoader.downloadFile(this,
                                ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource)))
                                .setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        // Same staleness test as for ground overlays. The provider
                                        // is kept in mTileProviders so that clearMap can close it.
                                        if (file != null && tileOverlays == mTileOverlays) {
                                            DiskLruCache diskLruCache = MapUtils.openDiskCache(FitnessTrackActivity.this);
                                            ZipTileProvider zipTileProvider = new ZipTileProvider(file);
                                            CachedTileProvider cacheTileProvider =
                                                    new CachedTileProvider(String.valueOf(map.resource), zipTileProvider, diskLruCache);
                                            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                                                    .tileProvider(cacheTileProvider)
                                                    .zIndex(zIndex);
                                            mTileProviders.add(cacheTileProvider);
                                            mTileOverlays.add(mMap.addTileOverlay(tileOverlayOptions));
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
        // Collects the distinct tags of all track points, inactive ones included, in first-seen
        // order for the filter UI.
        ArrayList<String> tags = new ArrayList<>();
        if (mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.tags != null) {
                    for (String tag : point.tags) {
                        if (!tags.contains(tag)) {
                            tags.add(tag);
                        }
                    }
                }
            }
        }
        // The filter is shown only when at least one tag exists.
        if (mFilterFragment != null) {
            mFilterFragment.setTags(tags);
            if (tags.size() > 0) {
                try {
                    getSupportFragmentManager().beginTransaction().show(mFilterFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing filter fragment", e);
                }
            } else {
                try {
                    getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error hiding filter fragment", e);
                }
            }
        }
        // The points are copied so that sorting in loadPoints never reorders mCurrentTrack.points.
        List<MapPoint> allPoints = mCurrentTrack.points != null
                ? new ArrayList<>(mCurrentTrack.points) : new ArrayList<MapPoint>();
        List<MapPoint> filteredPoints = mFilter != null ? mFilter.filterPoints(allPoints) : allPoints;
        loadPoints(filteredPoints);
    }

    private void loadRoutes(List<Route> routes) {
        // Draws one polyline per route from the segment it names in the experience. Missing
        // segments are reported and skipped, and empty segments are skipped silently. Route color
        // and width override those of the segment. A parse error partway through keeps the points
        // read so far.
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
            if (segment.points == null || segment.points.size() <= 0) {
                continue;
            }
            List<LatLng> points = new ArrayList<>();
            try {
                for (android.location.Location position : segment.points) {
                    points.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing segment", e);
                CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
            }
            if (points.size() == 0) {
                continue;
            }
            Resources resources = getResources();
            int color = 0;
            // route.color is used whenever it is non-null, even if empty. An empty or invalid
            // color leaves 0, which selects the theme's primary color.
            String segmentColor = route.color != null ? route.color : segment.color;
            if (!Strings.isNullOrEmpty(segmentColor)) {
                try {
                    color = Color.parseColor(segmentColor);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment color", e);
                }
            }
            int width = route.width > 0 ? route.width : segment.width;
            // Example: route.width 0 and segment.width 3 give 3, and with both at 0 the multiplier
            // is 4. The dimension is cast to int before the multiplication, so 2.75 px times 3
            // gives 6.
            width = (int) resources.getDimension(R.dimen.map_polyline_width) * (width > 0 ? width : DEFAULT_SEGMENT_WIDTH);
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(points)
                    .zIndex(route.zIndex);
            if (color != 0) {
                polylineOptions.color(color);
            } else {
                polylineOptions.color(Theme.getInstance().colorPrimary);
            }
            polylineOptions.startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .width(width);

            mSegments.add(mMap.addPolyline(polylineOptions));
        }
    }

    private void loadPoints(List<MapPoint> points) {
        // Sorts the points by order, then adds one marker per active point that has a location and
        // registers it in mPoints, mCardPoints and both indexers. A marker's look falls back in
        // steps: the point's own "checked" or "normal" marker as an image file or a label, then
        // the theme's marker file, then a built-in icon. Each failed step is logged and the next
        // one is tried.
        if (points == null) {
            return;
        }
        IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(this);

        // Collections.sort is stable, so points with equal order keep their list order.
        Collections.sort(points, new PointOrderComparator());
        for (MapPoint point : points) {
            // Inactive or unlocated points get no marker and are left out of mPoints, so they
            // can't be tapped or triggered.
            if (!point.active || point.location == null) {
                continue;
            }

            mPoints.put(point._id, point);
            if (point.card != null) {
                mCardPoints.add(point);
            }

            LatLng latLng = new LatLng(point.location.getLatitude(), point.location.getLongitude());
            MarkerOptions markerOptions = null;
            // For checked points the last step is the built-in checked drawable, which comes
            // before the generic fallbacks further down.
            if (point.checked) {
                MapMarker checkedMarker = point.markers != null ? point.markers.get("checked") : null;
                // 0 means no tint. The same tint is reused for the theme's checked-marker file.
                int checkedMarkerTint = 0;
                if (checkedMarker != null) {
                    if (!Strings.isNullOrEmpty(checkedMarker.tint)) {
                        try {
                            checkedMarkerTint = Color.parseColor(checkedMarker.tint);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing marker tint color", e);
                        }
                    }
                    if (!Strings.isNullOrEmpty(checkedMarker.resource)) {
                        try {
                            String markerResource =
                                    ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(checkedMarker.resource));
                            if (markerResource != null) {
                                File markerFile = ResourceLoader.downloadFileSync(this, markerResource);
                                if (markerFile != null) {
                                    markerOptions = MapUtils.createIconMarker(this, latLng, markerFile.getAbsolutePath(),
                                            checkedMarkerTint, checkedMarker.size);
                                    if (checkedMarker.anchor != null) {
                                        markerOptions.anchor(checkedMarker.anchor.x, checkedMarker.anchor.y);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "Error while creating marker", e);
                        }
                    } else if (!Strings.isNullOrEmpty(checkedMarker.label)) {
                        markerOptions = MapUtils.createLabelMarker(labelIconGenerator, latLng, checkedMarker.label);
                    }
                }

                if (markerOptions == null) {
                    try {
                        String checkedMarkerResource =
                                ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapCheckedMarker));
                        if (checkedMarkerResource != null) {
                            File markerFile = ResourceLoader.downloadFileSync(this, checkedMarkerResource);
                            if (markerFile != null) {
                                markerOptions = MapUtils.createIconMarker(this, latLng, markerFile.getAbsolutePath(), checkedMarkerTint, 1);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error while creating marker", e);
                    }
                }
                if (markerOptions == null) {
                    markerOptions = MapUtils.createIconMarker(this, latLng, R.drawable.map_checked_marker, checkedMarkerTint, 1);
                }
            } else {
                MapMarker defaultMarker = point.markers != null ? point.markers.get("normal") : null;
                if (defaultMarker != null) {
                    int defaultMarkerTint = 0;
                    if (!Strings.isNullOrEmpty(defaultMarker.tint)) {
                        try {
                            defaultMarkerTint = Color.parseColor(defaultMarker.tint);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing marker tint color", e);
                        }
                    }
                    if (!Strings.isNullOrEmpty(defaultMarker.resource)) {
                        try {
                            String markerResource =
                                    ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(defaultMarker.resource));
                            if (markerResource != null) {
                                File markerFile = ResourceLoader.downloadFileSync(this, markerResource);
                                if (markerFile != null) {
                                    markerOptions = MapUtils.createIconMarker(this, latLng, markerFile.getAbsolutePath(),
                                            defaultMarkerTint, defaultMarker.size);
                                    if (defaultMarker.anchor != null) {
                                        markerOptions.anchor(defaultMarker.anchor.x, defaultMarker.anchor.y);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, "Error while creating marker", e);
                        }
                    } else if (!Strings.isNullOrEmpty(defaultMarker.label)) {
                        markerOptions = MapUtils.createLabelMarker(labelIconGenerator, latLng, defaultMarker.label);
                    }
                }
            }

            if (markerOptions == null) {
                try {
                    String markerResource =
                            ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapMarker));
                    if (markerResource != null) {
                        File markerFile = ResourceLoader.downloadFileSync(this, markerResource);
                        if (markerFile != null) {
                            markerOptions = MapUtils.createIconMarker(this, latLng, markerFile.getAbsolutePath(), 0, 1);
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
            }

            if (markerOptions == null) {
                markerOptions = MapUtils.createIconMarker(this, latLng, 0, 1);
            }

            // Hidden points still get a marker and index entries and stay in mPoints, so they can
            // trigger while invisible.
            markerOptions.visible(point.visible);
            Marker marker = mPointMarkers.addMarker(markerOptions);
            // Both directions are stored: clicks look up points, and triggers look up markers.
            mPointIndexer.put(marker.getId(), point._id);
            mMarkerIndexer.put(point._id, marker.getId());
        }
    }

    /**
     * Sorts ascending by order; for example, orders 3, 1, 2 become 1, 2, 3.
     */
    private static class PointOrderComparator implements Comparator<MapPoint> {
        @Override
        public int compare(MapPoint lhs, MapPoint rhs) {
            return lhs.order - rhs.order;
        }
    }

    private void updateCurrentLocationMarkers() {
        // Needs the neutral collection created in onMapReady. Before that, a fix only updates the
        // stored position.
        if (mNeutralMarkers == null) {
            return;
        }
        if (mLocationMarker == null) {
            mLocationMarker = generateLocationMarker();
        }
        mLocationMarker.setPosition(mCurrentLatLng);
        mLocationMarker.setRotation(mCurrentHeading);
    }

    private Marker generateLocationMarker() {
        // Uses the same fallback order as point markers: the track's locationMarker as an image or
        // a label, then the theme's location marker file, then a built-in icon. The marker is
        // placed in mNeutralMarkers, so taps on it are ignored.
        MarkerOptions markerOptions = null;
        if (mCurrentTrack != null && mCurrentTrack.locationMarker != null) {
            int defaultLocationMarkerTint = 0;
            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.tint)) {
                try {
                    defaultLocationMarkerTint = Color.parseColor(mCurrentTrack.locationMarker.tint);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing marker tint color", e);
                }
            }
            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.resource)) {
                try {
                    String markerResource =
                            ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mCurrentTrack.locationMarker.resource));
                    if (markerResource != null) {
                        File markerFile = ResourceLoader.downloadFileSync(this, markerResource);
                        if (markerFile != null) {
                            markerOptions = MapUtils.createIconMarker(this, mCurrentLatLng, markerFile.getAbsolutePath(),
                                    defaultLocationMarkerTint, mCurrentTrack.locationMarker.size);
                            if (mCurrentTrack.locationMarker.anchor != null) {
                                markerOptions.anchor(mCurrentTrack.locationMarker.anchor.x, mCurrentTrack.locationMarker.anchor.y);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
            } else if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.label)) {
                IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(this);
                markerOptions = MapUtils.createLabelMarker(labelIconGenerator, mCurrentLatLng, mCurrentTrack.locationMarker.label);
            }
        }
        if (markerOptions == null) {
            try {
                String markerResource =
                        ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapLocationMarker));
                if (markerResource != null) {
                    File markerFile = ResourceLoader.downloadFileSync(this, markerResource);
                    if (markerFile != null) {
                        markerOptions = MapUtils.createMyLocationMarker(this, mCurrentLatLng, markerFile.getAbsolutePath(), 0, 1);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error while creating marker", e);
            }
        }
        if (markerOptions == null) {
            markerOptions = MapUtils.createMyLocationMarker(this, mCurrentLatLng, 0, 1);
        }
        markerOptions.visible(true);
        return mNeutralMarkers.addMarker(markerOptions);
    }

    private void clearMap() {
        // Removes everything from the map and resets it to the styled normal type. It then closes
        // tile providers and empties every collection and index. Clearing mLocationMarker makes
        // the next fix recreate the arrow.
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
        if (mPointMarkers != null) {
            mPointMarkers.clear();
        }
        if (mNeutralMarkers != null) {
            mNeutralMarkers.clear();
        }
        if (mPointIndexer != null) {
            mPointIndexer.clear();
        }
        if (mMarkerIndexer != null) {
            mMarkerIndexer.clear();
        }
        if (mPoints != null) {
            mPoints.clear();
        }
        if (mCardPoints != null) {
            mCardPoints.clear();
        }
    }

    private void closeTileProviders() {
        // Close failures are ignored, so one bad provider doesn't stop the rest from closing.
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

    private void loadSounds() {
        // Only the trigger sound is used. It is loaded on resume and unloaded on pause.
        if (mSoundPlayer == null) return;
        mSoundPlayer.loadSound(R.raw.point_triggered);
    }

    private void unloadSounds() {
        if (mSoundPlayer == null) return;
        mSoundPlayer.unloadSound(R.raw.point_triggered);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Always returns true, which keeps the map from applying its default marker behaviour. A
        // point with a card only shows its card here, and its actions run from the card's button.
        // For other points, once the point is triggered or allows manual triggering, a pending
        // check opens the point check; otherwise the point is marked checked, reported the first
        // time, and its scenario opens.
        focusOnMarker(marker);
        MapPoint point = getPointForMarker(marker);
        if (point == null) {
            return true;
        }
        if (point.triggered || point.hasManualTrigger()) {
            triggerPoint(point);
            if (point.card == null) {
                if (point.check != null && !point.checked) {
                    // The check comes before the scenario. Its result returns as REQ_POINT_CHECK,
                    // which resumes the pending-action queue.
                    launchPointCheck(point._id);
                } else {
                    if (!point.checked) {
                        SessionProvider.reportPointCheckedEvent(point._id, point.name);
                    }
                    point.checked = true;
                    DataProvider.updatePoint(point);
                    launchScenario(point.scenario);
                }
            }
        }
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping the map background closes the card list.
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }

    private MapPoint getPointForMarker(Marker marker) {
        if (mPointIndexer == null || mPoints == null) {
            return null;
        }
        String pointId = mPointIndexer.get(marker.getId());
        if (pointId == null) {
            return null;
        }
        return mPoints.get(pointId);
    }

    private void focusOnMarker(Marker marker) {
        // For a card point, shows the card list at that point's position in mCardPoints and
        // centres the camera on the marker; any other marker closes the list. Example: if
        // mCardPoints holds a, b and c and b was tapped, the list opens at index 1.
        MapPoint point = getPointForMarker(marker);
        if (point != null) {
            if (point.card != null) {
                mActiveMarker = marker;
                int index = -1;
                for (int i = 0; i < mCardPoints.size(); i++) {
                    if (point._id.equals(mCardPoints.get(i)._id)) {
                        index = i;
                        break;
                    }
                }
                if (mInfoListFragment != null && index != -1) {
                    mInfoListFragment.show(mCardPoints, index);
                }
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(marker.getPosition()));
            } else if (mInfoListFragment != null) {
                mInfoListFragment.hide();
            }
        } else if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }

    private void triggerPoint(MapPoint point) {
        // Saves mCurrentTrack after setting the flag. The trigger checks skip points already
        // flagged.
        point.triggered = true;
        DataProvider.updateTrack(mCurrentTrack);
    }

    @Override
    public void onInfoSizeChanged(int left, int top, int right, int bottom) {
        // Pads both the overlay UI and the map by the card list's height, so the controls and the
        // map's own UI stay above it. Example: top 1200 and bottom 1800 give 600 px of bottom
        // padding.
        if (mExtraUi != null) {
            mExtraUi.setPadding(0, 0, 0, bottom - top);
        }
        setMapInsets(0, 0, 0, bottom - top);
    }

    @Override
    public void onInfoPointChanged(String id) {
        // Called when the card list moves to another point. The camera follows that point's
        // marker, which also becomes the target of the card button.
        mActiveMarker = null;
        if (mCardPoints == null || mMarkerIndexer == null) {
            return;
        }
        MapPoint point = mPoints.get(id);
        if (point == null) {
            return;
        }
        String markerId = mMarkerIndexer.get(point._id);
        mActiveMarker = mPointMarkers.getMarker(markerId);
        if (mActiveMarker == null) {
            return;
        }
        safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mActiveMarker.getPosition()));
    }

    @Override
    public void onInfoButtonClicked() {
        // Runs a card point's actions, with the rules onMarkerClick applies to points without a
        // card.
        if (mActiveMarker == null || mPointIndexer == null) {
            return;
        }
        String pointId = mPointIndexer.get(mActiveMarker.getId());
        if (pointId == null) {
            return;
        }
        MapPoint point = mPoints.get(pointId);
        if (point == null) {
            return;
        }
        if (point.triggered || point.hasManualTrigger()) {
            triggerPoint(point);
            if (point.check != null && !point.checked) {
                launchPointCheck(point._id);
            } else {
                if (!point.checked) {
                    SessionProvider.reportPointCheckedEvent(point._id, point.name);
                }
                point.checked = true;
                DataProvider.updatePoint(point);
                launchScenario(point.scenario);
            }
        }
    }

    public void setMapInsets(int left, int top, int right, int bottom) {
        // Keeps the insets in mMapInsets and applies them as map padding when the map exists.
        mMapInsets.set(left, top, right, bottom);
        if (mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        }
    }

    public void setMapInsets(Rect mapInsets) {
        mMapInsets.set(mapInsets.left, mapInsets.top, mapInsets.right, mapInsets.bottom);
        if (mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        }
    }

    private void updateMapScale() {
        // The scale bar needs both zoom and latitude, because ground distance per pixel shrinks
        // away from the equator.
        if (mMap != null && mMapScale != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            mMapScale.update(cameraPosition.zoom, cameraPosition.target.latitude);
        }
    }

    @Override
    public void onCameraMove() {
        updateMapScale();
    }

    @Override
    public void onCameraIdle() {
        // Ties the camera back to the user after gestures or animations end. Panning further than
        // isCameraTooFar allows leaves follow mode. Heading mode snaps back at once, while plain
        // following animates back after 2 s.
        if (mFollowing && mCurrentLatLng != null) {
            if (isCameraTooFar()) {
                mFollowing = false;
                mFollowingHeading = false;
                updateMyLocationButton();
            } else if (mFollowingHeading) {
                CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .target(mCurrentLatLng)
                        .bearing(mCurrentHeading)
                        .build();
                safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                final CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .target(mCurrentLatLng)
                        .build();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }, 2000);
            }
        }
    }

    private boolean isCameraTooFar() {
        if (mMap == null) return false;
        CameraPosition cameraPosition = mMap.getCameraPosition();
        if (cameraPosition == null || mCurrentLocation == null) {
            return false;
        }
        // The allowed distance halves with each zoom level: 10,000,000 / 2^zoom, about 305 at zoom
        // 15 and 610 at zoom 14. It is compared with LocationUtils.distanceBetween from the fix to
        // the camera target. Without a camera position or a fix, the camera never counts as too
        // far.
        double maxDistance = 10000000 / Math.pow(2, cameraPosition.zoom);
        double distance = LocationUtils.distanceBetween(mCurrentLatLng, cameraPosition.target);
        return distance > maxDistance;
    }

    public boolean onMyLocationButtonClick() {
        // Does nothing before the first fix. Otherwise it cycles: off, then following (centred at
        // the base zoom), then following with heading (bearing reset to 0, after which compass
        // updates rotate it), then back to plain following. Always returns true.
        if (mCurrentLatLng == null) return true;
        if (!mFollowing) {
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng,
                        Config.getInstance().getMapBaseZoom()));
                mFollowing = true;
            }
        } else if (!mFollowingHeading) {
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng,
                        Config.getInstance().getMapBaseZoom()));
                mFollowingHeading = true;
                CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .target(mCurrentLatLng)
                        .bearing(0)
                        .build();
                safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } else {
            mFollowingHeading = false;
        }
        updateMyLocationButton();
        return true;
    }

    public void onSessionButtonClick() {
        // Handles three states. When not connected to Fit, it runs a stored resolution, or else
        // asks FitnessService to connect and start afterwards. When connected with no session, it
        // starts one. When a session is running, it asks before stopping.
        if (!mFitConnected) {
            if (!mFitAuthInProgress && mFitConnectionResult != null) {
                try {
                    mFitAuthInProgress = true;
                    mFitConnectionResult.startResolutionForResult(this, REQ_FIT_OAUTH);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Google Fit Exception while starting resolution activity", e);
                }
            } else {
                mPendingSessionStart = true;
                FitnessService.requestConnection(this);
            }
        } else if (mSession == null) {
            startSession();
        } else {
            displaySessionStopWarning();
        }
    }

    private void animateToBounds() {
        // Fits the camera to all marked points and route vertices. LatLngBounds.Builder.build
        // throws when nothing was included, and the camera then stays put. Overlays still
        // downloading are not part of the bounds.
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        if (mPoints != null) {
            for (MapPoint point : mPoints.values()) {
                if (point.location != null) {
                    boundsBuilder.include(new LatLng(point.location.getLatitude(), point.location.getLongitude()));
                }
            }
        }
        if (mSegments != null) {
            for (Polyline segment : mSegments) {
                for (LatLng latLng : segment.getPoints()) {
                    boundsBuilder.include(latLng);
                }
            }
        }
        LatLngBounds bounds = null;
        try {
            bounds = boundsBuilder.build();
        } catch (Exception e) {
            // No points to include
        }
        if (bounds != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            safeMoveCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    private void safeMoveCamera(GoogleMap map, CameraUpdate cameraUpdate) {
        // moveCamera with bounds throws IllegalStateException before the map has been laid out,
        // and the update is then replayed from the map-loaded callback. The map holds one such
        // callback, so a later deferral replaces an earlier one. Other errors are only logged.
        try {
            map.moveCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            map.setOnMapLoadedCallback(new MapLoadedCameraMoveCallback(map, cameraUpdate));
        } catch (Throwable e) {
            Log.e(TAG, "Error moving map camera", e);
        }
    }

    private void safeAnimateCamera(GoogleMap map, CameraUpdate cameraUpdate) {
        // Same deferral as safeMoveCamera, for animated moves.
        try {
            map.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            map.setOnMapLoadedCallback(new MapLoadedCameraAnimateCallback(map, cameraUpdate));
        } catch (Throwable e) {
            Log.e(TAG, "Error animating map camera", e);
        }
    }

    /**
     * Holds one camera update to apply once the map reports it has loaded.
     */
    private static class MapLoadedCameraMoveCallback implements  GoogleMap.OnMapLoadedCallback {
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

    private static class MapLoadedCameraAnimateCallback implements  GoogleMap.OnMapLoadedCallback {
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

    private void launchPointCheck(String pointId) {
        // Empty ids are ignored. The result returns as REQ_POINT_CHECK, after which pending
        // actions run and the map is redrawn.
        if (Strings.isNullOrEmpty(pointId)) {
            return;
        }
        startActivityForResult(PointCheckActivity.getLaunchIntent(this, pointId), REQ_POINT_CHECK);
    }

    private void launchScenario(String scenarioId) {
        // Empty scenario ids are ignored. The result returns as REQ_SCENARIO, which resumes the
        // pending-action queue.
        if (Strings.isNullOrEmpty(scenarioId)) {
            return;
        }
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenarioId), REQ_SCENARIO);
    }

    private void checkLocationTriggers() {
        // Picks the nearest untriggered point whose location-trigger radius contains the fix. For
        // example, a point 10 m away with radius 15 beats one 20 m away with radius 30. The winner
        // is flagged, focused and handled like a tap. Sound and vibration play when it differs
        // from mTriggeredPoint or that field is null.
        if (mCurrentLocation == null || mPoints == null) {
            return;
        }
        MapPoint triggeredPoint = null;
        double triggeredDistance = Double.MAX_VALUE;
        for (MapPoint point : mPoints.values()) {
            if (point.triggered || point.triggers == null) {
                continue;
            }
            for (MapPoint.Trigger trigger : point.triggers) {
                if (!"location".equals(trigger.type)) {
                    continue;
                }
                // Location.distanceTo gives metres, so trigger.distance is compared in metres.
                double distance = mCurrentLocation.distanceTo(point.location);
                if (distance <= trigger.distance && distance < triggeredDistance) {
                    triggeredPoint = point;
                    triggeredDistance = distance;
                }
            }
        }
        if (triggeredPoint == null) {
            return;
        }
        if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(triggeredPoint._id)) {
            // New point triggered
            mSoundPlayer.play(R.raw.point_triggered, 1);
            VibrationUtil.vibratePattern(this, 0, 100);
        }
        triggerPoint(triggeredPoint);
        String markerId = mMarkerIndexer.get(triggeredPoint._id);
        Marker triggeredMarker = mPointMarkers.getMarker(markerId);
        focusOnMarker(triggeredMarker);
        if (triggeredPoint.card == null) {
            if (triggeredPoint.check != null && !triggeredPoint.checked) {
                launchPointCheck(triggeredPoint._id);
            } else {
                if (!triggeredPoint.checked) {
                    SessionProvider.reportPointCheckedEvent(triggeredPoint._id, triggeredPoint.name);
                }
                triggeredPoint.checked = true;
                DataProvider.updatePoint(triggeredPoint);
                launchScenario(triggeredPoint.scenario);
            }
        }
    }

    private void checkBeaconTrigger(Beacon beacon) {
        // Beacon counterpart of checkLocationTriggers. Only triggers whose MAC matches the updated
        // beacon count, the distance is the beacon's estimate, and a trigger distance of 0 accepts
        // any range. Example: at 12.0, a trigger of 0 matches and a trigger of 5 doesn't.
        if (beacon == null || mPoints == null) {
            return;
        }
        MapPoint triggeredPoint = null;
        double triggeredDistance = Double.MAX_VALUE;
        for (MapPoint point : mPoints.values()) {
            if (point.triggered || point.hasBeaconTrigger() == false) {
                continue;
            }
            for (MapPoint.Trigger trigger : point.triggers) {
                if (!"beacon".equals(trigger.type) || !beacon.getMacAddress().equals(trigger.macAddress)) {
                    continue;
                }
                double distance = beacon.getDistance();
                if ((trigger.distance == 0 || distance <= trigger.distance) && distance < triggeredDistance) {
                    triggeredPoint = point;
                    triggeredDistance = distance;
                }
            }
        }
        if (triggeredPoint == null) {
            return;
        }
        if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(triggeredPoint._id)) {
            // New point triggered
            mSoundPlayer.play(R.raw.point_triggered, 1);
            VibrationUtil.vibratePattern(this, 0, 100);
        }
        triggerPoint(triggeredPoint);
        String markerId = mMarkerIndexer.get(triggeredPoint._id);
        Marker triggeredMarker = mPointMarkers.getMarker(markerId);
        focusOnMarker(triggeredMarker);
        if (triggeredPoint.card == null) {
            if (triggeredPoint.check != null && !triggeredPoint.checked) {
                launchPointCheck(triggeredPoint._id);
            } else {
                if (!triggeredPoint.checked) {
                    SessionProvider.reportPointCheckedEvent(triggeredPoint._id, triggeredPoint.name);
                }
                triggeredPoint.checked = true;
                DataProvider.updatePoint(triggeredPoint);
                launchScenario(triggeredPoint.scenario);
            }
        }
    }

    private void checkTimers() {
        // Checks every timer that has a start time and has not fired yet; duration is in seconds
        // and compared with elapsed milliseconds. A fired timer is reported, the experience is
        // saved with its flag, and its actions are queued and run.
        if (mCurrentExperience == null || mCurrentExperience.timers == null) {
            return;
        }
        for (Timer timer : mCurrentExperience.timers.values()) {
            if (timer.startTime <= 0 || timer.triggered) {
                continue;
            }
            // Example: duration 60 with 61,000 ms elapsed gives 60,000 - 61,000 = -1000, so the
            // timer fires; at 59,000 ms it keeps waiting.
            long duration = System.currentTimeMillis() - timer.startTime;
            if (timer.duration * 1000 - duration <= 0) {
                // Timer ended.
                timer.triggered = true;
                SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
                DataProvider.setCurrentExperience(mCurrentExperience);
                if (timer.actions != null) {
                    DataProvider.addPendingActions(timer.actions);
                    handlePendingActions();
                }
            }
        }
    }

    private void checkEvents() {
        // Counts checked points across the whole track, then fires each active event that is not
        // spent. Only points_checked conditions are evaluated, so other condition types never hold
        // an event back. Events without conditions fire at once, and repeat events fire on every
        // call.
        if (mCurrentTrack == null || mCurrentTrack.events == null) {
            return;
        }
        int pointsChecked = 0;
        if (mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.checked) {
                    pointsChecked++;
                }
            }
        }
        for (Event event : mCurrentTrack.events) {
            if (!event.active || (event.triggered && !event.repeat)) {
                continue;
            }
            boolean triggered = true;
            if (event.conditions != null) {
                for (Condition condition : event.conditions) {
                    // Example: with 3 points checked, a condition whose number is 4 holds the
                    // event back.
                    if ("points_checked".equals(condition.type) && pointsChecked < condition.number) {
                        triggered = false;
                        break;
                    }
                }
            }
            if (!triggered) {
                continue;
            }
            event.triggered = true;
            SessionProvider.reportEventTriggeredEvent(event._id, event.name);
            DataProvider.updateTrack(mCurrentTrack);
            if (event.actions != null) {
                DataProvider.addPendingActions(event.actions);
                handlePendingActions();
            }
        }
    }

    public void handlePendingActions() {
        // Drains the shared queue from front to back. Most actions apply at once through
        // DataProvider and are removed, and unknown types are dropped. load_scenario and
        // load_track stop the loop after storing the rest of the queue, which runs when this
        // method is called again after the scenario or in the next track's screen. Point changes
        // are batched into one loadMap at the end.
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        boolean requireMapRefresh = false;
        Iterator<Action> iterator = pendingActions.iterator();
        while (iterator.hasNext()) {
            Action action = iterator.next();
            if ("load_scenario".equals(action.type)) {
                iterator.remove();
                // A scenario action without an id is dropped and the loop continues.
                if (Strings.isNullOrEmpty(action.scenario)) continue;
                DataProvider.setPendingActions(pendingActions);
                launchScenario(action.scenario);
                return;
            } else if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                iterator.remove();
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                iterator.remove();
                requireMapRefresh = true;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                iterator.remove();
                requireMapRefresh = true;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                iterator.remove();
                requireMapRefresh = true;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                iterator.remove();
                requireMapRefresh = true;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                iterator.remove();
                requireMapRefresh = true;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                iterator.remove();
                requireMapRefresh = true;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                iterator.remove();
                requireMapRefresh = true;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                iterator.remove();
                requireMapRefresh = true;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                // Timer actions change the experience inside DataProvider, so the local copy is
                // re-read for checkTimers.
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
                DataProvider.setPendingActions(pendingActions);
                Track track = DataProvider.getTrack(action.track);
                if (track != null) {
                    loadTrack(track);
                }
                return;
            } else {
                iterator.remove();
            }
        }
        DataProvider.setPendingActions(pendingActions);
        if (requireMapRefresh) {
            loadMap();
        }
    }

    private void loadTrack(Track track) {
        // Stores and reports the new track, then opens the activity for its type. A fitness track
        // reuses this activity through launch's SINGLE_TOP flags and onNewIntent, so this screen
        // stays open; for the other types listed it returns RESULT_OK and finishes.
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
            finish = false;
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }
        if (finish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the two floating buttons to their handlers.
        if (v.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        } else if (v.getId() == R.id.fab_session) {
            onSessionButtonClick();
        }
    }

    private void loadMenu() {
        // Rebuilds the menu from the track. No items hides both controls, one item makes the
        // single button run that item's action directly, and several items fill the FAB menu
        // anchored to the single button. Custom icons download asynchronously and replace the
        // default when ready, with the tint cleared so the image keeps its own colours.
        try {
            mMenu.setMenuItems(new ArrayList<FABMenuItem>());
            if (mCurrentTrack.menu == null || mCurrentTrack.menu.size() <= 0) {
                mMenu.setVisibility(View.GONE);
                mSingleButtonMenu.setVisibility(View.GONE);
            } else {
                Theme.getInstance().apply(mSingleButtonMenu);
                if (mCurrentTrack.menu.size() == 1) {
                    final MenuItem item = mCurrentTrack.menu.get(0);
                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
                    String icon = !Strings.isNullOrEmpty(item.icon) ? item.icon : Theme.getInstance().resIconMenu;
                    if (!Strings.isNullOrEmpty(icon)) {
                        try {
                            String menuResource =
                                    ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(icon));
                            if (menuResource != null) {
                                ResourceLoader.downloadFile(this, menuResource).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File result) {
                                        if (result != null) {
                                            BitmapDrawable backgroundImage =
                                                    new BitmapDrawable(getResources(), result.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(backgroundImage);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }
                    mSingleButtonMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.action != null) {
                                LinkedList<Action> pendingActions = DataProvider.getPendingActions();
                                if (pendingActions == null) {
                                    pendingActions = new LinkedList<>();
                                }
                                // addFirst puts the chosen action ahead of any leftover queued
                                // actions, so it runs first.
                                pendingActions.addFirst(item.action);
                                DataProvider.setPendingActions(pendingActions);
                                handlePendingActions();
                            }
                        }
                    });
                    mSingleButtonMenu.setVisibility(View.VISIBLE);
                    mMenu.setVisibility(View.GONE);
                } else {
                    ArrayList<FABMenuItem> fabMenuItems = new ArrayList<>();
                    for (int i = 0; i < mCurrentTrack.menu.size(); i++) {
                        fabMenuItems.add(generateMenuFab(mCurrentTrack.menu.get(i), i));
                    }
                    mMenu.setMenuItems(fabMenuItems);
                    mMenu.setVisibility(View.VISIBLE);
                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
                    mSingleButtonMenu.setVisibility(View.VISIBLE);
                    if (!Strings.isNullOrEmpty(Theme.getInstance().resIconMenu)) {
                        try {
                            String menuResource =
                                    ResourceLoader.getBestAvailableResource(this,
                                            DataProvider.getResource(Theme.getInstance().resIconMenu));
                            if (menuResource != null) {
                                ResourceLoader.downloadFile(this, menuResource)
                                        .setCallback(new FutureCallback<File>() {
                                            @Override
                                            public void onCompleted(Exception e, File result) {
                                                if (result != null) {
                                                    BitmapDrawable backgroundImage =
                                                            new BitmapDrawable(getResources(), result.getAbsolutePath());
                                                    mSingleButtonMenu.setImageDrawable(backgroundImage);
                                                    ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }
                    mMenu.bindAnchorView(mSingleButtonMenu);
                    mMenu.setMenuBackgroundColor(Theme.getInstance().colorAccent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading menu", e);
        }
    }

    private FABMenuItem generateMenuFab(final MenuItem item, int id) {
        // The item's index becomes its id, which onMenuItemSelected uses to look the item up
        // again.
        final FABMenuItem button = new FABMenuItem(id,
                item.label,
                ContextCompat.getDrawable(this, R.drawable.ic_menu));
        String icon = !Strings.isNullOrEmpty(item.icon) ? item.icon : Theme.getInstance().resIconMenu;
        if (!Strings.isNullOrEmpty(icon)) {
            try {
                String menuResource =
                        ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(icon));
                if (menuResource != null) {
                    ResourceLoader.downloadFile(this, menuResource).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (result != null) {
                                BitmapDrawable backgroundImage =
                                        new BitmapDrawable(getResources(), result.getAbsolutePath());
                                button.setIconDrawable(backgroundImage);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while loading menu icon", e);
            }
        }
        return button;
    }

    @Override
    public void onMenuItemSelected(View clickedView, int id) {
        // id is the list index assigned by generateMenuFab.
        MenuItem item = mCurrentTrack.menu.get(id);
        if (item != null && item.action != null) {
            LinkedList<Action> pendingActions = DataProvider.getPendingActions();
            if (pendingActions == null) {
                pendingActions = new LinkedList<>();
            }
            pendingActions.addFirst(item.action);
            DataProvider.setPendingActions(pendingActions);
            handlePendingActions();
        }
    }

    @Override
    public void onCollapse() {
        // Ignore
    }

    @Override
    public void onExpand() {
        // Opening the menu closes the card list.
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }

    private void startSession() {
        // Starts polling FitnessService every SESSION_UPDATE_INTERVAL. Data returns through
        // mDataUpdateReceiver and the session through mSessionUpdateReceiver. The button switches
        // to a stop icon.
        FitnessService.startSession(this, mCurrentExperience.name);
        mHandler.removeCallbacks(mUpdateSessionData);
        mHandler.post(mUpdateSessionData);
        if (mFabSession != null) {
            mFabSession.setImageResource(R.drawable.ic_stop);
        }
    }

    private void stopSession() {
        // Ending a session opens the session summary screen and closes this track.
        FitnessService.stopSession(this);
        FitnessSessionActivity.launch(this);
        finish();
    }

    private void handleFitConnection() {
        // Clears the auth state, and starts a session only if the user asked for one meanwhile and
        // none is running.
        mFitConnected = true;
        mFitAuthInProgress = false;
        if (mSession == null && mPendingSessionStart) {
            startSession();
        }
        mPendingSessionStart = false;
    }

    private void handleFitFailedConnection(ConnectionResult result) {
        // Unresolvable failures show Play services' error dialog. While a resolution is already
        // open, nothing else happens. Error code 5000 starts the resolution right away, and other
        // resolvable failures are kept for the next session-button tap. Both paths drop any
        // pending session start.
        if (!result.hasResolution()) {
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0 /* requestCode */).show();
            return;
        }

        if (!mFitAuthInProgress) {
            mFitConnected = false;
            mPendingSessionStart = false;

            if (result.getErrorCode() == 5000) {
                try {
                    Log.d(TAG, "Google Fit connection failed with OAuth failure. Trying to ask for consent (again)");
                    result.startResolutionForResult(this, REQ_FIT_OAUTH);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Error while starting resolution activity", e);
                }
            } else {
                Log.i(TAG, "Google Fit Attempting to resolve failed connection");
                mFitConnectionResult = result;
            }
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult result) {
        // Answers checkLocationSettings. Success starts updates; RESOLUTION_REQUIRED shows the
        // system dialog, whose result returns as REQ_LOCATION_SETTINGS; an unfixable state leaves
        // location updates off.
        final Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");
                try {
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
        // Every returning screen reports the session. Scenario and point-check results resume the
        // queue and redraw the map, Fit, Bluetooth and location-settings results continue their
        // flows, and a successful lock screen leaves for the experience list.
        super.onActivityResult(requestCode, resultCode, data);
        SessionProvider.reportSession();
        if (requestCode == REQ_FIT_OAUTH) {
            mFitAuthInProgress = false;
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Fit auth completed.  Asking for reconnect.");
                // A completed consent reconnects and asks for a session to start as soon as the
                // connection succeeds.
                mPendingSessionStart = true;
                FitnessService.requestConnection(this);
            }
        } else if (requestCode == REQ_FIT_OAUTH_RETRY) {
            mFitAuthInProgress = false;
        } else if (requestCode == BluetoothClient.REQUEST_ENABLE_BLUETOOTH) {
            // Bluetooth enabling request
            if (resultCode == RESULT_OK) {
                try {
                    BluetoothClient.startScanning();
                } catch (Exception e) {
                    Log.e(TAG, "Error starting bluetooth scan", e);
                }
            } else {
                requestBluetooth();
            }
        } else if (requestCode == REQ_SCENARIO) {
            handlePendingActions();
            loadMap();
        } else if (requestCode == REQ_POINT_CHECK) {
            handlePendingActions();
            loadMap();
        } else if (requestCode == REQ_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            startLocationUpdates();
        } else if (requestCode == REQ_LOCK) {
            if (resultCode == RESULT_OK) {
                DataProvider.markShouldContinue(false);
                ExperiencesActivity.launch(this, false);
                finish();
                return;
            }
        }
        // A load_track action may have switched the stored track away from this one, and then this
        // screen's events and timers are left alone.
        if (mCurrentTrack != null && !mCurrentTrack._id.equals(DataProvider.getCurrentTrack())) {
            return;
        }
        checkEvents();
        checkTimers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly: it closes an open menu or asks for confirmation. Returning
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
            } else {
                displayExitWarning();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
            } else {
                displayExitWarning();
            }
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    private void displaySessionStopWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.session_stop_warning_title)
                .setPositiveButton(R.string.session_stop_warning_action_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stopSession();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "User dismissed session stop warning dialog");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are themed after show(), because AlertDialog.getButton returns null before
        // the dialog is shown.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // In lock task mode, leaving goes through the lock activity, whose result
                        // arrives as REQ_LOCK. Otherwise the experience is marked not to continue
                        // and the experience list opens.
                        if (AdminUtils.isLockTaskModeEnabled(FitnessTrackActivity.this)) {
                            AdminUtils.launchLockActivityForResult(FitnessTrackActivity.this, REQ_LOCK, true);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(FitnessTrackActivity.this, false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "User dismissed exit warning dialog");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private net.melvirix.android.location.bluetooth.location.LocationListener mBeaconLocationListener =
            new net.melvirix.android.location.bluetooth.location.LocationListener() {
        @Override
        public void onLocationUpdated(LocationProvider locationProvider, Location location) {
            // Turns Bluetooth positioning results into android Locations with the provider
            // "bluetooth" and feeds them to onLocationChanged. Beacon positions thus drive the
            // camera, the arrow and location triggers just as GPS fixes do. Only latitude,
            // longitude and altitude are copied.
            android.location.Location androidLocation = new android.location.Location("bluetooth");
            androidLocation.setLatitude(location.getLatitude());
            androidLocation.setLongitude(location.getLongitude());
            androidLocation.setAltitude(location.getAltitude());
            FitnessTrackActivity.this.onLocationChanged(androidLocation);
        }
    };

    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            // Receives only beacons that pass the MAC filter set in startBluetooth and checks them
            // against beacon triggers.
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());
            checkBeaconTrigger(beacon);
        }
    };

    private ClickMeAnimator mFabStartAnimator;

    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Clock of the session panel: milliseconds since the Fit session started, or 0 with no
            // session, refreshed every 150 ms. Example: a session that started 90,000 ms ago shows
            // 90,000.
            long timestamp = Calendar.getInstance().getTimeInMillis();
            long duration = timestamp - (mSession != null ? mSession.getStartTime(TimeUnit.MILLISECONDS) : timestamp);
            if (mSessionInfoFragment != null) {
                mSessionInfoFragment.setTime(duration);
            }
            mHandler.postDelayed(this, 150);
        }
    };

    private Runnable mUpdateSessionData = new Runnable() {
        @Override
        public void run() {
            // The reply arrives as a broadcast handled by mDataUpdateReceiver.
            FitnessService.requestData(FitnessTrackActivity.this);
            mHandler.postDelayed(this, SESSION_UPDATE_INTERVAL);
        }
    };

    private Runnable mCheckTimers = new Runnable() {
        @Override
        public void run() {
            // Posts itself again while mHandler exists. onPause removes it and onResume posts it
            // again.
            checkTimers();
            if (mHandler != null) {
                mHandler.postDelayed(this, TIMERS_CHECK_INTERVAL);
            }
        }
    };

    private BroadcastReceiver mFitStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure carries an error code and a PendingIntent, rebuilt into a ConnectionResult
            // so the normal resolution flow can run. A connection_message extra signals success.
            // One intent may carry both, and the failure is handled first.
            if (intent.hasExtra("failed_status_code") && intent.hasExtra("failed_intent")) {
                // Connection failed, so we know we're disconnected.
                mFitConnected = false;

                // Attempt to resolve the failed connection.
                int errorCode = intent.getIntExtra("failed_status_code", 0);
                PendingIntent failureIntent = intent.getParcelableExtra("failed_intent");
                ConnectionResult result = new ConnectionResult(errorCode, failureIntent);
                Log.d(TAG, "Fit connection failed - opening connect screen.");
                handleFitFailedConnection(result);

            }

            if (intent.hasExtra("connection_message")) {
                Log.d(TAG, "Fit connection successful - closing connect screen if it's open.");
                handleFitConnection();
            }
        }
    };

    private BroadcastReceiver mSessionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the latest session from FitnessService; mUpdateTime reads it for the clock.
            if (intent.hasExtra("fit_session")) {
                mSession = intent.getParcelableExtra("fit_session");
            }
        }
    };

    private BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, and the panel shows 0 for them.
            final float distance = intent.getFloatExtra("fit_data_distance", 0);
            final float calories = intent.getFloatExtra("fit_data_calories", 0);
            final float speed = intent.getFloatExtra("fit_data_speed", 0);
            final float avgSpeed = intent.getFloatExtra("fit_data_avgspeed", 0);
            if (mSessionInfoFragment != null) {
                mSessionInfoFragment.setDistance(distance);
                mSessionInfoFragment.setSpeed(speed);
                mSessionInfoFragment.setCalories(calories);
                mSessionInfoFragment.setAvgSpeed(avgSpeed);
            }
        }
    };
}
