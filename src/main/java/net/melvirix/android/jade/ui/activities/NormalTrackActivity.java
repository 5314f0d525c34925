/*
 * Runs the map screen of a normal track: it draws the track's map layers, routes and points on a
 * Google map, follows the user's position from fused location or Bluetooth beacons, and fires
 * point triggers, events, timers and queued actions. Location arrives through a chain of steps:
 * permission, GoogleApiClient connection, a settings check, then location updates. Beacon data
 * comes through BeaconManager and BluetoothPositioning, and feeds onLocationChanged or
 * checkBeaconTrigger. Map content is rebuilt by loadMap on the handler, which clears the map and
 * every index before loadTrack refills them, so marker and point lookups hold only between
 * reloads. Actions wait in a pending queue kept by DataProvider; handlePendingActions drains it
 * and stops at the first action that opens another screen, resuming when that screen returns.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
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
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import games.explor.android.fabmenu.listeners.OnFABMenuSelectedListener;
import games.explor.android.fabmenu.listeners.OnMenuStateChangedListener;
import games.explor.android.fabmenu.model.FABMenuItem;
import games.explor.android.fabmenu.view.FABMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.admin.AdminUtils;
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
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.map.PointFilterFragment;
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
 * The activity implements the map, camera, location, compass, fragment and FAB menu listener
 * interfaces itself. One instance therefore receives all of these callbacks, and they share the
 * fields below.
 */
public class NormalTrackActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>,
        PointFilterFragment.Callbacks, SlideableInfoListFragment.Callback, LocationListener, CompassSensor.HeadingListener,
        View.OnClickListener, OnFABMenuSelectedListener, OnMenuStateChangedListener {

    private static final String TAG = "NormalTrackActivity";

    /**
     * Request code for location permission request.
     *
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;

    /**
     * Request code for location settings resolution.
     */
    private static final int REQ_LOCATION_SETTINGS = 2222;

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell a return from a
     * scenario screen apart from a return from a point check screen; in both cases it drains
     * pending actions and rebuilds the map so new checked and triggered states show.
     */
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_POINT_CHECK = 4444;

    /**
     * Request code for the lock screen opened from the exit dialog when lock task mode is on. A
     * RESULT_OK return marks the experience as not to be continued and leaves for the experiences
     * list.
     */
    private static final int REQ_LOCK = 5555;

    /**
     * Width multiplier used for a route line when neither the route nor its segment gives a
     * positive width. The drawn stroke is this count times the map_polyline_width dimension.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    /**
     * Delay in milliseconds between timer checks. mCheckTimers reposts itself with this delay
     * while the activity is resumed.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000;

    private ViewGroup mContainer;
    private CardView mScoreCard;
    private TextView mScoreView;
    private View mExtraUi;
    private MapScaleView mMapScale;
    private FABMenu mMenu;
    private FloatingActionButton mSingleButtonMenu;
    private FloatingActionButton mFabMyLocation;

    private SoundPlayer mSoundPlayer;
    private Handler mHandler;

    /**
     * Current map padding. setMapInsets stores it here and passes it to the map only when mMap
     * already exists.
     */
    private Rect mMapInsets = new Rect();

    private NormalTrack mCurrentTrack;
    /**
     * Marker whose card is on show in the info list. onInfoButtonClicked acts on the point behind
     * it, and onInfoPointChanged replaces it as the user moves between cards.
     */
    private Marker mActiveMarker = null;

    /**
     * Marker for the user's own position. updateCurrentLocationMarkers creates it on first use,
     * and clearMap sets it to null because map.clear() removes it from the map.
     */
    private Marker mLocationMarker;


    private GoogleApiClient mGoogleApiClient;
    /**
     * Location button state. mMyLocationEnabled shows the button, mFollowing keeps the camera on
     * each new fix, and mFollowingHeading also turns the camera with the compass heading.
     * mFollowingHeading is only switched on while mFollowing is already true, and onCameraIdle
     * clears both together.
     */
    private boolean mMyLocationEnabled = false;
    private boolean mFollowing = false;
    private boolean mFollowingHeading = false;
    /**
     * Set by the first permission request made from onResume, so that later resumes of the same
     * instance do not ask again.
     */
    private boolean mPermissionRequested;
    private android.location.Location mCurrentLocation = null;
    private LatLng mCurrentLatLng = null;
    private float mCurrentHeading;

    private GoogleMap mMap;

    private SupportMapFragment mMapFragment;
    private PointFilterFragment mFilterFragment;
    private SlideableInfoListFragment mInfoListFragment;

    private CompassSensor mCompassSensor;

    private Experience mCurrentExperience;

    /**
     * Compared by id with the nearest newly triggered point to decide whether the trigger sound
     * and vibration play. While it is null, every trigger plays them.
     */
    private MapPoint mTriggeredPoint;

    /**
     * Points on the map, keyed by point id. mPointIndexer maps a marker id to a point id, and
     * mMarkerIndexer maps a point id back to its marker id. All three are emptied and refilled
     * together on each load, so a lookup through them only finds points of the current load.
     */
    private HashMap<String, MapPoint> mPoints;
    private HashMap<String, String> mPointIndexer;
    private HashMap<String, String> mMarkerIndexer;

    /**
     * Collections for one map load. loadMap replaces them with new lists, and the asynchronous
     * overlay callbacks compare the list they captured with the current field. This lets them drop
     * a result that belongs to an earlier load.
     */
    private ArrayList<TileOverlay> mTileOverlays;
    private ArrayList<CachedTileProvider> mTileProviders;
    private ArrayList<GroundOverlay> mGroundOverlays;
    private ArrayList<Polyline> mSegments;
    /**
     * Points that carry a card, in the sorted order used by loadPoints. The info list fragment
     * shows this list, and focusOnMarker looks up a point's index in it.
     */
    private ArrayList<MapPoint> mCardPoints;

    private MarkerManager mMarkerManager;
    /**
     * Two marker collections share one MarkerManager. The point collection sends clicks to
     * onMarkerClick. The neutral collection, which holds the location marker, consumes clicks
     * without acting on them.
     */
    private MarkerManager.Collection mPointMarkers;
    private MarkerManager.Collection mNeutralMarkers;

    /**
     * Filter chosen in the filter fragment. While it is null, every active point with a location
     * gets a marker.
     */
    private PointFilter mFilter;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, NormalTrackActivity.class);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought to the top and
     * receives onNewIntent instead of a new instance being created. loadTrack(Track) relies on
     * this to switch to another normal track.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_normal_track);

        mHandler = new Handler();

        mSoundPlayer = new SoundPlayer(this);
        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);
        mContainer = (ViewGroup) findViewById(R.id.container);
        mScoreCard = (CardView) findViewById(R.id.score_card);
        mScoreView = (TextView) findViewById(R.id.score);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = (MapScaleView) findViewById(R.id.mapscale);
        mMenu = (FABMenu) findViewById(R.id.fab_menu);
        mSingleButtonMenu = (FloatingActionButton) findViewById(R.id.fab_menu_item);
        mFabMyLocation = (FloatingActionButton) findViewById(R.id.fab_my_location);

        mMenu.setOnFABMenuSelectedListener(this);
        mMenu.setOnMenuStateChangedListener(this);

        // The map arrives asynchronously in onMapReady. Until then mMap is null, and a loadMap
        // call only resets the lists without drawing anything.
        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mMapFragment.getMapAsync(this);

        mFilterFragment = (PointFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
        // The filter fragment starts hidden; loadTrack shows it only when the track's points carry
        // tags. commitAllowingStateLoss lets the transaction proceed even after the state has been
        // saved, and any failure is only logged.
        try {
            getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding filter fragment", e);
        }

        mInfoListFragment = (SlideableInfoListFragment) getSupportFragmentManager().findFragmentById(R.id.map_info_list);
        mInfoListFragment.hide();

        mFabMyLocation.setOnClickListener(this);

        setMapInsets(mMapInsets);

        // Without a current experience there is nothing to show. The experiences list opens and
        // this screen closes before any track state is read.
        mCurrentExperience = DataProvider.getCurrentExperience();

        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack only sets mCurrentTrack when the stored current track is a NormalTrack. A
        // missing track, or a track of another type, leaves the field null and the screen closes.
        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // The theme is loaded from the experience only while its colours or resources are not yet
        // initialized. An already loaded theme stays in place.
        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        // The start time is stamped and saved on the first opening only. A value above zero marks
        // a track that has already started.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        if (mCurrentTrack.showScale) {
            mMapScale.setVisibility(View.VISIBLE);
        } else {
            mMapScale.setVisibility(View.GONE);
        }

        // Actions left in the queue run before the menu is built and events are checked. If
        // checkEvents fires events, it queues their actions and handles them itself.
        handlePendingActions();

        loadMenu();

        SessionProvider.reportSession();

        // Events whose conditions already hold fire at once. For example, an event that needs 3
        // checked points fires here if the track already has 3 checked points.
        checkEvents();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached through launch() while an instance already exists, for example when a load_track
        // action picks another normal track. The track is read again. The map is rebuilt here only
        // if it is ready; otherwise onMapReady loads it later.
        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }


        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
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

        if (mMap != null) {
            loadMap();
        }

        handlePendingActions();

        loadMenu();

        SessionProvider.reportSession();

        checkEvents();
    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();

        // Work that must only run while the screen is visible starts here and stops in onPause.
        // This covers the config fetch, compass, score, sounds, timer polling, location and
        // Bluetooth.
        Config.getInstance().fetch();

        mCompassSensor.onResume(this);
        loadScore();
        loadSounds();

        // Starts the timer poll. onPause removes this callback, so timers are only checked while
        // the activity is resumed.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // With permission, the location button shows and the client is built; enableAutoManage
        // connects it, and onConnected continues with the settings check. Without permission, the
        // request is made only once per instance, and the answer arrives in
        // onRequestPermissionsResult.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // Bluetooth scanning runs only when the experience lists beacons or some point of the
        // track has a beacon trigger.
        if (isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    @Override
    protected void onPause() {
        // Undoes the work started in onResume, so no scanning, compass listening or timer polling
        // runs while paused. stopBluetooth is called even when Bluetooth was never started.
        stopBluetooth();
        mCompassSensor.onPause(this);
        mHandler.removeCallbacks(mCheckTimers);

        unloadSounds();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message. This includes a queued loadMap
        // and the delayed recentring posted by onCameraIdle, so neither runs after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
        // clearMap also closes the tile providers opened for tile overlays.
        clearMap();
        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mScoreCard);
        Theme.getInstance().applyForCardviewText(mScoreView);
        Theme.getInstance().applyPrimary(mFabMyLocation);
    }

    @Override
    public void onFilterChanged(PointFilter filter) {
        // A new filter rebuilds the whole map; loadTrack applies it to a copy of the track's
        // points.
        mFilter = filter;
        loadMap();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        // Built once per instance. enableAutoManage ties connecting and disconnecting to this
        // activity's lifecycle and reports failures to onConnectionFailed. Only the retry action
        // there calls connect explicitly.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .build();
        }
    }

    /**
     * Request user to enable bluetooth
     */
    private void requestBluetooth() {
        // The snackbar stays until dismissed. onActivityResult handles the
        // BluetoothClient.REQUEST_ENABLE_BLUETOOTH result: RESULT_OK starts scanning, and any
        // other result shows this snackbar again.
        if (mContainer != null) {
            Snackbar snackbar;
            snackbar = Snackbar.make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothClient.requestBluetoothEnabling(NormalTrackActivity.this);
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the location request is handled, and each permission is read on its own. A denial
        // that may still show a rationale offers to ask again, a denial with never-ask-again links
        // to the app settings page, and a grant builds the client.
        if (requestCode != REQ_PERMISSIONS_LOCATION) return;

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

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

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.w(TAG, "Exception while connecting to Google Play services: " + result.getErrorMessage());

        if (mContainer != null) {
            Snackbar.make(mContainer, "Error connecting to Google Play Services", Snackbar.LENGTH_INDEFINITE)
                    .setAction("retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry only acts when permission is held. It builds the client if
                            // needed and then connects it explicitly.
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

    /**
     * Called when the GoogleApiClient is connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "GoogleApiClient connected");
        // Next step of the location chain. The result of the settings check arrives in onResult.
        checkLocationSettings();
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSIONS_LOCATION);
    }

    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) return;
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
        if (mContainer == null) return;
        Snackbar.make(mContainer, R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(
                                NormalTrackActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQ_PERMISSIONS_LOCATION
                        );
                    }
                })
                .show();
    }

    /**
     * True when the experience lists at least one beacon. Otherwise the track's points are
     * scanned, and the first point with a beacon trigger ends the search.
     */
    private boolean isBluetoothNeeded() {
        boolean needed = false;
        if (mCurrentExperience != null && mCurrentExperience.beacons != null && mCurrentExperience.beacons.size() > 0) {
            needed = true;
        } else if (mCurrentTrack != null && mCurrentTrack.points != null){
            for (MapPoint point : mCurrentTrack.points) {
                if (point.hasBeaconTrigger()) {
                    needed = true;
                    break;
                }
            }
        }
        return needed;
    }

    private void  startBluetooth() {
        // Experience beacons that have both a MAC address and a location provide a filter entry
        // and a known position for Bluetooth positioning. Beacon triggers on points only add their
        // MAC to the filter, so the address list can contain the same entry twice.
        final LinkedHashMap<String, Location> beaconLocations = new LinkedHashMap<>();
        List<String> macAddresses = new ArrayList<>();

        if (mCurrentExperience.beacons != null) {
            for (net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                // Each beacon is parsed inside its own try block, so one bad entry is logged and
                // skipped without losing the rest.
                try {
                    if (!Strings.isNullOrEmpty(beacon.macAddress) && beacon.location != null) {
                        macAddresses.add(beacon.macAddress);

                        Location location = new Location();
                        location.setLatitude(beacon.location.getLatitude());
                        location.setLongitude(beacon.location.getLongitude());
                        location.setAltitude(beacon.location.getAltitude());
                        location.setElevation(beacon.elevation);

                        beaconLocations.put(beacon.macAddress, location);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error parsing experience beacon", ex);
                }
            }
        }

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
        BluetoothClient.setBeaconLocations(beaconLocations);

        // Each setup step has its own try block. A failure while registering the beacon listener
        // therefore still lets positioning, the enable prompt and the scan go ahead.
        try {
            MacAddressesBeaconFilter macAddressesBeaconFilter = new MacAddressesBeaconFilter(macAddresses);
            macAddressesBeaconFilter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(macAddressesBeaconFilter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }

        try {
            BluetoothPositioning.registerLocationListener(mBeaconLocationListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth positioning location listener", e);
        }

        // A disabled adapter only triggers the prompt; scanning is still started below. Scanning
        // is started again when the enable request returns RESULT_OK.
        if (!BluetoothClient.isBluetoothEnabled()) {
            requestBluetooth();
        }

        try {
            BluetoothClient.startScanning();
        } catch (Exception ex) {
            Log.e(TAG, "Error starting bluetooth scan", ex);
        }
    }

    private void stopBluetooth() {
        // Each teardown step has its own try block, so unregistering carries on even when an
        // earlier step throws. This matters because onPause calls this whether or not
        // startBluetooth ever ran.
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
        } catch (Exception ex) {
            Log.e(TAG, "Error stopping bluetooth scan", ex);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The marker manager becomes the map's click listener and hands each click to the
        // collection that owns the marker. Point markers reach onMarkerClick, and neutral markers
        // return true so the map does not centre on them.
        mMap = map;
        updateMapScale();
        mMarkerManager = new MarkerManager(mMap);
        mMap.setOnMarkerClickListener(mMarkerManager);
        mPointMarkers = mMarkerManager.newCollection();
        mNeutralMarkers = mMarkerManager.newCollection();
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMapClickListener(this);
        mPointMarkers.setOnMarkerClickListener(this);
        mNeutralMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true; // Return true, otherwise map centers on the clicked marker
            }
        });
        // Drawing is posted to the handler, so it runs after the rest of this method.
        loadMap();

        // Unlike onResume, this asks for permission whenever it is missing, whatever the value of
        // mPermissionRequested.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // A last known position from LocationManager, if there is one, places the location marker
        // and runs triggers before the fused client delivers fixes.
        android.location.Location location = LocationUtils.getLastKnownLocation((LocationManager)getSystemService(Context.LOCATION_SERVICE), 1);
        if (location != null) {
            onLocationChanged(location);
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        if (location == null) return;
        // Each fix, fused or converted from Bluetooth, is reported to the session, moves the
        // location marker and runs the location triggers. While following, the very first fix
        // jumps to the base zoom from Config, and later fixes pan smoothly at the current zoom.
        boolean first = mCurrentLocation == null;
        SessionProvider.updateLocation(location);

        mCurrentLocation = location;
        mCurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (mFollowing) {
            if (first) {
                safeMoveCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
            } else {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mCurrentLatLng));
            }
        }

        updateCurrentLocationMarkers();
        checkLocationTriggers();
    }


    @Override
    public void onHeadingChanged(float heading, int accuracy) {
        // Readings flagged as unreliable are dropped, so the marker keeps its last good rotation.
        // While following the heading, each reading recentres the camera on the user and sets the
        // bearing without animation.
        boolean good = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
        if (!good) return;
        mCurrentHeading = heading;
        if (mLocationMarker != null) mLocationMarker.setRotation(mCurrentHeading);
        if (mFollowingHeading) {
            CameraPosition newCameraPosition = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(mCurrentHeading).build();
            safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(newCameraPosition));
        }
    }

    /**
     * Checks whether the device location settings satisfy a high accuracy location request;
     * the outcome is delivered to {@link #onResult(LocationSettingsResult)}.
     */
    private void checkLocationSettings() {
        // Builds the same high accuracy request as startLocationUpdates, with the Config
        // intervals. It is used only to ask the settings API whether the device can satisfy such a
        // request.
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
        } catch (SecurityException ex) {
            // Should never happen
        } catch (Exception ex) {
            Log.e(TAG, "Error while requesting location updates", ex);
        }
    }

    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            // The last fused fix is applied first, so the marker and triggers update before the
            // first new fix arrives. Updates then come to onLocationChanged at the Config
            // intervals.
            android.location.Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } catch (SecurityException ex) {
            // Should never happen
        } catch (Exception ex) {
            Log.e(TAG, "Error while requesting location updates", ex);
        }

    }

    private void stopLocationUpdates() {
        try {
            // Removes this activity as a fused location listener; any error is logged and ignored.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        } catch (Exception ex) {
            Log.e(TAG, "Error stopping location updates", ex);
        }
    }

    /**
     * Shows or hides the location button. The icon it shows also depends on the follow state.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    private void updateMyLocationButton() {
        // The icon is ic_my_heading only while following without heading. When not following, or
        // when the heading is followed, the icon is ic_my_location.
        if (mMyLocationEnabled) {
            if (!mFollowing || mFollowingHeading) {
                mFabMyLocation.setImageResource(R.drawable.ic_my_location);
            } else {
                mFabMyLocation.setImageResource(R.drawable.ic_my_heading);
            }
            mFabMyLocation.setVisibility(View.VISIBLE);
        } else {
            mFabMyLocation.setVisibility(View.GONE);
        }
    }

    private void refreshTrack() {
        // Reads the current track id from DataProvider. When the lookup returns null or a track of
        // another type, the previous mCurrentTrack is kept.
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null && track instanceof NormalTrack) {
            mCurrentTrack = (NormalTrack)track;
        }
    }

    private void loadMap() {
        // Hides the card list at once and posts the rebuild. Several calls in one pass each queue
        // a full rebuild, and these run in order on the handler's thread.
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
        if (mHandler == null) return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                clearMap();
                // New lists are created instead of clearing the old ones. Overlay callbacks from a
                // previous load still hold the old lists, see that they differ from the current
                // fields, and drop their result.
                mTileProviders = new ArrayList<>();
                mTileOverlays = new ArrayList<>();
                mGroundOverlays = new ArrayList<>();
                mSegments = new ArrayList<>();
                mPointIndexer = new HashMap<>();
                mMarkerIndexer = new HashMap<>();
                // With no experience, the map is left cleared.
                if (mCurrentExperience == null) return;
                loadTrack();
                animateToBounds();
            }
        });
    }

    private void loadTrack() {
        // The track is read again before drawing, so changes made by actions or by other screens
        // show up. A track that can no longer be read closes the screen.
        mPoints = new HashMap<>();
        mCardPoints = new ArrayList<>();

        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // Before the map is ready, only the empty point collections are set up; onMapReady calls
        // loadMap again.
        if (mMap == null) return;

        // The previous zoom limits are reset first, so values of 0 or less leave the map
        // unrestricted.
        mMap.resetMinMaxZoomPreference();
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }

        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }

        // The camera target is bounded only when both corners are set. LatLngBounds rejects a
        // south-west corner that lies north of the north-east corner, and that error is logged
        // instead of stopping the load.
        if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null){
            try {
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(mCurrentTrack.southWestBound.getLatitude(), mCurrentTrack.southWestBound.getLongitude()),
                        new LatLng(mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude()));
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Exception ex) {
                CrashlyticsManager.logException(
                        new Throwable("Track bounds error: " + ex.getMessage()).fillInStackTrace());
            }
        }

        // The styled normal map is the default. When the track names maps, the base layer is
        // turned off, and each map entry may add an overlay or choose the base type. The last base
        // type in key order wins.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            for (String reference : mCurrentTrack.maps.keySet()) {
                // Each reference is resolved in the experience's maps. The value the track stores
                // per reference is the overlay's z-index, with 0 or less turned into 0: for
                // example, 3 stays 3 and -2 becomes 0.
                final Map map = mCurrentExperience.maps.get(reference);
                int zIndex;
                if (mCurrentTrack.maps.get(reference) > 0) {
                    zIndex = mCurrentTrack.maps.get(reference);
                } else {
                    zIndex = 0;
                }

                // References without a matching experience map are skipped, after their z-index
                // has been read.
                if (map == null) continue;

                // A ground map is a single image stretched between the map's south-west and
                // north-east corners. It is only requested when the best available resource name
                // resolves.
                if ("ground".equals(map.type) && !Strings.isNullOrEmpty(map.resource)) {
                    String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                    if (fileName != null) {
                        final int finalZIndex = zIndex;
                        // Downloads complete later, so overlays appear after the rest of the
                        // track unless the map was reloaded meanwhile. A missing file is skipped
                        // without notice.
                        final ArrayList<GroundOverlay> groundOverlays = mGroundOverlays;
                        ResourceLoader.downloadFile(this, fileName).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                if (file != null && groundOverlays == mGroundOverlays) {
                                    try {
                                        LatLngBounds bounds = new LatLngBounds(
                                                new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude()),
                                                new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()));

                                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                                .image(BitmapDescriptorFactory.fromPath(file.getAbsolutePath()))
                                                .positionFromBounds(bounds)
                                                .zIndex(finalZIndex);

                                        mGroundOverlays.add(mMap.addGroundOverlay(groundOverlayOptions));
                                    } catch (Exception ex) {
                                        CrashlyticsManager.logException(
                                                new Throwable("Ground overlay not loaded: " + ex.getMessage()).fillInStackTrace());
                                    }
                                }
                            }
                        });
                    }
                }

                // A tile map is read from a downloaded zip archive through a provider that caches
                // tiles on disk under the map's resource key. The provider is kept in
                // mTileProviders so clearMap can close it.
                if ("tiles".equals(map.type)) {
                    if (!Strings.isNullOrEmpty(map.resource)) {
                        final int finalZIndex1 = zIndex;
                        String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                        final ArrayList<TileOverlay> tileOverlays = mTileOverlays;
                        ResourceLoader.downloadFile(this, fileName).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                if (file != null && tileOverlays == mTileOverlays) {
                                    DiskLruCache cache = MapUtils.openDiskCache(NormalTrackActivity.this);
                                    ZipTileProvider zipTileProvider = new ZipTileProvider(file);
                                    CachedTileProvider cachedTileProvider = new CachedTileProvider(String.valueOf(map.resource), zipTileProvider, cache);

                                    TileOverlayOptions overlayOptions = new TileOverlayOptions()
                                            .tileProvider(cachedTileProvider)
                                            .zIndex(finalZIndex1);

                                    mTileProviders.add(cachedTileProvider);
                                    mTileOverlays.add(mMap.addTileOverlay(overlayOptions));
                                }
                            }
                        });
                    }
                }

                // Base types are checked after the overlay types. An overlay map of type ground or
                // tiles therefore leaves the base layer switched off.
                if ("normal".equals(map.type)) {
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

        // Routes are drawn before points, so their polylines already exist when animateToBounds
        // reads them.
        loadRoutes(mCurrentTrack.routes);

        // Collects the distinct tags in first-seen order across all points, whether active or not.
        // The filter fragment is shown only when there is at least one tag.
        ArrayList<String> tags = new ArrayList<>();
        if (mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.tags == null) continue;
                for (String tag : point.tags) {
                    if (!tags.contains(tag)) {
                        tags.add(tag);
                    }
                }
            }
        }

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

        // The track's list is copied, so sorting and filtering do not change the order stored in
        // the track. The copy still holds the track's own point objects.
        List<MapPoint> pointsToLoad = mCurrentTrack.points != null
                ? new ArrayList<MapPoint>(mCurrentTrack.points) : new ArrayList<MapPoint>();
        if (mFilter != null) {
            pointsToLoad = mFilter.filterPoints(pointsToLoad);
        }

        loadPoints(pointsToLoad);
    }

    /**
     * Each route names a segment in the experience. Routes are skipped when there is no segment
     * map, the segment is unknown, or no points can be read; the first two cases are logged to
     * Crashlytics.
     */
    private void loadRoutes(List<Route> routes) {
        if (routes == null) return;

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
                List<LatLng> latLngs = new ArrayList<>();
                // A failure while reading coordinates stops reading the segment, but the points
                // read before it are still drawn.
                try {
                    for (android.location.Location location : segment.points) {
                        latLngs.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error occurred parsing segment", ex);
                    CrashlyticsManager.logException(new Throwable("Error parsing segment", ex));
                }

                if (latLngs.size() == 0) continue;

                int color = 0;

                String colorString = null;

                // The route's colour takes priority over the segment's. An empty or unparsable
                // string leaves 0, which is then replaced by the theme's primary colour. A parsed
                // colour that equals 0, fully transparent black, is replaced in the same way.
                if (route.color != null) {
                    colorString = route.color;
                } else {
                    colorString = segment.color;
                }

                if (!Strings.isNullOrEmpty(colorString)) {
                    try {
                        color = Color.parseColor(colorString);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error occurred parsing segment color", ex);
                    }
                }

                int width = 4;

                // Width multiplier: the route's value if positive, else the segment's, else
                // DEFAULT_SEGMENT_WIDTH. The dimension is cast to int before multiplying. For
                // example, a map_polyline_width of 2.5 px with width 0 on both gives a stroke of 2
                // * 4 = 8 px.
                if (route.width > 0) {
                    width = route.width;
                } else {
                    width = segment.width;
                }

                width = (int) this.getResources().getDimension(R.dimen.map_polyline_width) * (width > 0 ? width : DEFAULT_SEGMENT_WIDTH);

                // The route's zIndex orders its line against the ground and tile overlays, whose
                // z-index comes from the track's maps.
                PolylineOptions options = new PolylineOptions()
                        .addAll(latLngs)
                        .zIndex(route.zIndex);

                if (color == 0) {
                    color = Theme.getInstance().colorPrimary;
                }

                options.color(color)
                        .startCap(new RoundCap())
                        .endCap(new RoundCap())
                        .width(width);

                Polyline polyline = mMap.addPolyline(options);
                mSegments.add(polyline);
            }
        }
    }

    private void loadPoints(List<MapPoint> points) {
        if (points == null) return;

        // Points are sorted by ascending order. This also sets the order of mCardPoints, and so
        // the order of the card list.
        IconGenerator mLabelIconGenerator = MapUtils.getLabelIconGenerator(this);

        Collections.sort(points, new PointOrderComparator());

        for (MapPoint mapPoint : points) {
            // Inactive points and points without a location get no marker and no index entry.
            // Clicks, triggers and cards ignore them until an enable action reloads the map.
            if (!mapPoint.active || mapPoint.location == null) continue;
            mPoints.put(mapPoint._id, mapPoint);
            if (mapPoint.card != null) {
                mCardPoints.add(mapPoint);
            }

            MarkerOptions markerOptions = null;
            LatLng location = new LatLng(mapPoint.location.getLatitude(), mapPoint.location.getLongitude());
            MapMarker mapMarker = null;

            int tint = 0;

            // Checked points try, in turn: the point's checked marker (a downloaded image with its
            // tint, size and anchor, or else a text label), the theme's checked marker image, and
            // the built-in checked drawable. That last step always yields options, so checked
            // points never reach the defaults below.
            if (mapPoint.checked) {
                if (mapPoint.markers != null) {
                    mapMarker = mapPoint.markers.get("checked");
                }
                if (mapMarker != null) {
                    if (!Strings.isNullOrEmpty(mapMarker.tint)) {
                        try {
                            tint = Color.parseColor(mapMarker.tint);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error occurred parsing marker tint color", ex);
                        }
                    }

                    if (!Strings.isNullOrEmpty(mapMarker.resource)) {
                        try {
                            String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mapMarker.resource));
                            if (fileName != null) {
                                File file = ResourceLoader.downloadFileSync(this, fileName);
                                if (file != null) {
                                    markerOptions = MapUtils.createIconMarker(this, location, file.getAbsolutePath(),
                                            tint, mapMarker.size);
                                    if (mapMarker.anchor != null) markerOptions.anchor(mapMarker.anchor.x, mapMarker.anchor.y);
                                }
                            }
                        } catch (Throwable ex) {
                            Log.e(TAG, "Error while creating marker", ex);
                        }
                    } else if (!Strings.isNullOrEmpty(mapMarker.label)) {
                        markerOptions = MapUtils.createLabelMarker(mLabelIconGenerator, location, mapMarker.label);
                    }
                }
                if (markerOptions == null) {
                    try {
                        String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapCheckedMarker));
                        if (fileName != null) {
                            File file = ResourceLoader.downloadFileSync(this, fileName);
                            if (file != null) {
                                markerOptions = MapUtils.createIconMarker(this, location, file.getAbsolutePath(), tint, 1);
                            }
                        }
                    } catch (Throwable ex) {
                        Log.e(TAG, "Error while creating marker", ex);
                    }
                }
                if (markerOptions == null) {
                    markerOptions = MapUtils.createIconMarker(this, location, R.drawable.map_checked_marker, tint, 1);
                }
            } else {
                // Unchecked points try their normal marker in the same way. If it yields nothing,
                // they fall through to the theme's default marker image and then the built-in
                // marker, both untinted.
                if (mapPoint.markers != null) {
                    mapMarker = mapPoint.markers.get("normal");
                }

                if (mapMarker != null) {
                    if (!Strings.isNullOrEmpty(mapMarker.tint)) {
                        try {
                            tint = Color.parseColor(mapMarker.tint);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error occurred parsing marker tint color", ex);
                        }
                    }

                    if (!Strings.isNullOrEmpty(mapMarker.resource)) {
                        try {
                            String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mapMarker.resource));
                            if (fileName != null) {
                                File file = ResourceLoader.downloadFileSync(this, fileName);
                                if (file != null) {
                                    markerOptions = MapUtils.createIconMarker(this, location, file.getAbsolutePath(),
                                            tint, mapMarker.size);
                                    if (mapMarker.anchor != null) markerOptions.anchor(mapMarker.anchor.x, mapMarker.anchor.y);
                                }
                            }
                        } catch (Throwable ex) {
                            Log.e(TAG, "Error while creating marker", ex);
                        }
                    } else if (!Strings.isNullOrEmpty(mapMarker.label)) {
                        markerOptions = MapUtils.createLabelMarker(mLabelIconGenerator, location, mapMarker.label);
                    }
                }
            }

            if (markerOptions == null) {
                try {
                    String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapMarker));
                    if (fileName != null) {
                        File file = ResourceLoader.downloadFileSync(this, fileName);
                        if (file != null) {
                            markerOptions = MapUtils.createIconMarker(this, location, file.getAbsolutePath(), 0, 1);
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, "Error while creating marker", ex);
                }
            }

            if (markerOptions == null) {
                markerOptions = MapUtils.createIconMarker(this, location, 0, 1);
            }

            // Hidden points still get a marker, created invisible, so they stay indexed and can
            // still be triggered.
            markerOptions.visible(mapPoint.visible);

            Marker marker = mPointMarkers.addMarker(markerOptions);

            // Both directions are recorded. A click can then find its point, and a point reached
            // by a trigger or a card can find its marker.
            mPointIndexer.put(marker.getId(), mapPoint._id);
            mMarkerIndexer.put(mapPoint._id, marker.getId());
        }
    }

    private void updateCurrentLocationMarkers() {
        // Skipped until onMapReady has created the collections. The marker is created on first
        // use, and again after clearMap has dropped it, then moved to the latest position and
        // rotated to the latest heading.
        if (mNeutralMarkers == null) return;

        if (mLocationMarker == null) {
            mLocationMarker = generateLocationMarker();
        }
        mLocationMarker.setPosition(mCurrentLatLng);
        mLocationMarker.setRotation(mCurrentHeading);
    }

    /**
     * Uses the same kind of fallback as point markers: the track's location marker, then the
     * theme's location marker image, then the built-in one. Only the track's own marker takes a
     * tint, size and anchor.
     */
    private Marker generateLocationMarker() {
        MarkerOptions markerOptions = null;
        int tint = 0;
        if (mCurrentTrack != null && mCurrentTrack.locationMarker != null) {

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.tint)) {
                try {
                    tint = Color.parseColor(mCurrentTrack.locationMarker.tint);
                } catch (Exception ex) {
                    Log.e(TAG, "Error occurred parsing marker tint color", ex);
                }
            }

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.resource)) {
                try {
                    String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mCurrentTrack.locationMarker.resource));
                    if (fileName != null) {
                        File file = ResourceLoader.downloadFileSync(this, fileName);
                        if (file != null) {
                            markerOptions = MapUtils.createIconMarker(this, mCurrentLatLng, file.getAbsolutePath(),
                                    tint, mCurrentTrack.locationMarker.size);
                            if (mCurrentTrack.locationMarker.anchor != null) markerOptions.anchor(
                                    mCurrentTrack.locationMarker.anchor.x,
                                    mCurrentTrack.locationMarker.anchor.y);
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, "Error while creating marker", ex);
                }
            } else if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.label)) {
                markerOptions = MapUtils.createLabelMarker(MapUtils.getLabelIconGenerator(this), mCurrentLatLng,
                        mCurrentTrack.locationMarker.label);
            }
        }

        if (markerOptions == null) {
            try {
                String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapLocationMarker));
                if (fileName != null) {
                    File file = ResourceLoader.downloadFileSync(this, fileName);
                    if (file != null) {
                        markerOptions = MapUtils.createMyLocationMarker(this, mCurrentLatLng, file.getAbsolutePath(), 0, 1);
                    }
                }
            } catch (Throwable ex) {
                Log.e(TAG, "Error while creating marker", ex);
            }
        }

        if (markerOptions == null) {
            markerOptions = MapUtils.createMyLocationMarker(this, mCurrentLatLng, 0, 1);
        }

        markerOptions.visible(true);

        return mNeutralMarkers.addMarker(markerOptions);
    }

    /**
     * map.clear() removes every marker, overlay and polyline. The lists and indexes held here are
     * emptied to match, and mLocationMarker is dropped so it is created again.
     */
    private void clearMap() {
        if (mMap != null) {
            mMap.clear();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        }
        closeTileProviders();
        if (mTileProviders != null) mTileProviders.clear();
        if (mTileOverlays != null) mTileOverlays.clear();
        if (mGroundOverlays != null) mGroundOverlays.clear();
        if (mSegments != null) mSegments.clear();
        mLocationMarker = null;
        if (mPointMarkers != null) mPointMarkers.clear();
        if (mNeutralMarkers != null) mNeutralMarkers.clear();
        if (mPointIndexer != null) mPointIndexer.clear();
        if (mMarkerIndexer != null) mMarkerIndexer.clear();
        if (mPoints != null) mPoints.clear();
        if (mCardPoints != null) mCardPoints.clear();
    }

    private void closeTileProviders() {
        // An IOException on close is ignored, so one failing provider does not stop the others
        // from being closed.
        if (mTileProviders == null) return;
        for (int i = 0; i < mTileProviders.size(); i ++) {
            try {
                mTileProviders.get(i).close();
            } catch (IOException e) {
            }
        }
    }

    private void loadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.point_triggered);
        }
    }

    private void unloadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.unloadSound(R.raw.point_triggered);
        }
    }

    /**
     * The card is shown once the score is above zero. With a score of 0 it keeps its current
     * visibility, since this method never hides it.
     */
    private void loadScore() {
        try {
            int score = DataProvider.getScore();
            mScoreView.setText(getString(R.string.map_score_template, score));
            if (score > 0) {
                mScoreCard.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error loading score", ex);
        }
    }

    /**
     * The marker is focused first, which shows the card if the point has one. A point is acted on
     * only when already triggered or when it has a manual trigger. Card points then wait for the
     * card button; other points go to the point check or straight to the scenario. Returning true
     * stops the map from centring on the marker and opening an info window itself.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        focusOnMarker(marker);
        final MapPoint point = getPointForMarker(marker);
        if (point == null) return true;
        if (point.triggered || point.hasManualTrigger()) {
            triggerPoint(point);

            if (point.card == null) {
                if (point.check != null && !point.checked) {
                    launchPointCheck(point._id);
                } else {
                    // The check is reported only the first time. A point that is already checked
                    // still launches its scenario again on each click.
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
        // Tapping the map away from any marker closes the card list.
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }

    private MapPoint getPointForMarker(Marker marker) {
        if (mPointIndexer == null || mPoints == null) return null;
        String pointId = mPointIndexer.get(marker.getId());
        if (pointId == null) return null;
        return mPoints.get(pointId);
    }

    /**
     * A point with a card opens the card list at its index in mCardPoints and centres on its
     * marker. Other points, or markers with no point, close the list. If the point is missing from
     * mCardPoints, the list stays as it is while the camera still moves.
     */
    private void focusOnMarker(Marker marker) {
        MapPoint point = getPointForMarker(marker);
        if (point == null) {
            if (mInfoListFragment != null) {
                mInfoListFragment.hide();
            }
            return;
        } else {
            if (point.card != null) {
                mActiveMarker = marker;
                int idx = -1;
                for (int i = 0; i < mCardPoints.size(); i ++) {
                    if (point._id.equals(mCardPoints.get(i)._id)) {
                        idx = i;
                        break;
                    }
                }
                if (mInfoListFragment != null && idx != -1) {
                    mInfoListFragment.show(mCardPoints, idx);
                }
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(marker.getPosition()));
            } else {
                if (mInfoListFragment != null) {
                    mInfoListFragment.hide();
                }
            }
        }
    }

    /**
     * The flag is set on the point object, and the whole current track is saved. This persists the
     * flag because loadTrack indexes copies of the list that still hold the track's own point
     * objects.
     */
    private void triggerPoint(MapPoint point) {
        point.triggered = true;
        DataProvider.updateTrack(mCurrentTrack);
    }

    /**
     * The card list's height becomes bottom padding for the extra UI and the map, so map controls
     * and camera centring stay above it. For example, top 1200 and bottom 1600 give 400 px of
     * padding.
     */
    @Override
    public void onInfoSizeChanged(int left, int top, int right, int bottom) {
        if (mExtraUi != null) {
            mExtraUi.setPadding(0,0,0, bottom - top);
        }
        setMapInsets(0, 0, 0, bottom - top);
    }

    /**
     * Called as the user moves through the cards. The active marker becomes the one for the new
     * card, and the camera pans to it. An unknown id leaves no active marker.
     */
    @Override
    public void onInfoPointChanged(String pointId) {
        mActiveMarker = null;
        if (mCardPoints == null || mMarkerIndexer == null) return;
        MapPoint point = null;
        point = mPoints.get(pointId);
        if (point == null) return;
        String markerId = mMarkerIndexer.get(point._id);
        mActiveMarker = mPointMarkers.getMarker(markerId);
        if (mActiveMarker == null) return;
        safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mActiveMarker.getPosition()));
    }

    /**
     * Acts on the active card's point by the same rules as a marker click, without the card check,
     * since this button belongs to the card itself.
     */
    @Override
    public void onInfoButtonClicked() {
        if (mActiveMarker != null) {
            if (mPointIndexer == null) return;
            String pointId = mPointIndexer.get(mActiveMarker.getId());
            if (pointId == null) return;
            MapPoint point = mPoints.get(pointId);
            if (point == null) return;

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
    }

    /**
     * Both overloads store the padding; it reaches the map only when mMap exists.
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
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

    /**
     * On every camera move, the scale view receives the current zoom and the latitude of the
     * camera target.
     */
    private void updateMapScale() {
        if (mMap == null || mMapScale == null) return;
        CameraPosition cameraPosition = mMap.getCameraPosition();
        mMapScale.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }

    @Override
    public void onCameraMove() {
        updateMapScale();
    }

    /**
     * Runs only while following with a known position. A pan by the user beyond the zoom-based
     * distance stops following. Otherwise, heading mode snaps back at once, and plain following
     * animates back after 2000 ms.
     */
    @Override
    public void onCameraIdle() {
        if (!mFollowing || mCurrentLatLng == null) return;
        if (isCameraTooFar()) {
            mFollowing = false;
            mFollowingHeading = false;
            updateMyLocationButton();
        } else if (mFollowingHeading) {
            final CameraPosition newCameraPosition = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(mCurrentHeading).build();
            safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(newCameraPosition));
        } else {
            final CameraPosition newCameraPosition = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).build();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(newCameraPosition));
                }
            }, 2000);
        }
    }

    /**
     * The allowed distance halves with each zoom level: 10,000,000 / 2^zoom metres. Zoom 15 allows
     * about 305 m between the user and the camera target, and zoom 10 about 9,766 m.
     */
    private boolean isCameraTooFar() {
        if (mMap == null) return false;
        CameraPosition cameraPosition = mMap.getCameraPosition();
        if (cameraPosition == null || mCurrentLocation == null) return false;
        double maxDistanceMeters = 10000000 / Math.pow(2, cameraPosition.zoom);
        return LocationUtils.distanceBetween(mCurrentLatLng, cameraPosition.target) > maxDistanceMeters;

    }

    /**
     * Cycles through three states. Not following moves to following at the base zoom; following
     * moves to following the heading, north up at the base zoom, with compass readings turning the
     * bearing afterwards; heading goes back to plain following. Without a known position it does
     * nothing.
     */
    public boolean onMyLocationButtonClick() {
        if (mCurrentLatLng == null) return true;

        if (!mFollowing) {
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
                mFollowing = true;
            }
        } else if (!mFollowingHeading) {
            if (mMap != null) {
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
                mFollowingHeading = true;
                CameraPosition newCameraPosition = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(0).build();
                safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(newCameraPosition));
            }
        } else {
            mFollowingHeading = false;
        }
        updateMyLocationButton();
        return true;
    }

    /**
     * Fits the camera to every indexed point and route vertex, with xlarge_margin padding. With
     * nothing to include, build() throws and the camera stays where it is.
     */
    private void animateToBounds() {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        if (mPoints != null) {
            for (MapPoint point : mPoints.values()) {
                if (point.location != null) boundsBuilder.include(new LatLng(point.location.getLatitude(), point.location.getLongitude()));
            }
        }

        if (mSegments != null) {
            for (Polyline polyline : mSegments) {
                for (LatLng latLng : polyline.getPoints()) {
                    boundsBuilder.include(latLng);
                }
            }
        }

        LatLngBounds bounds = null;
        try {
            bounds = boundsBuilder.build();
        } catch (Exception ex) {
            // Not enough elements
        }

        if (bounds != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            // newLatLngBounds needs the map's size, so the move can throw before layout;
            // safeMoveCamera then retries it once the map has loaded.
            safeMoveCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, margin));
        }
    }

    /**
     * An IllegalStateException defers the same update to the map-loaded callback. Any other error
     * is logged and the move is dropped; safeAnimateCamera follows the same rules.
     */
    private void safeMoveCamera(GoogleMap map, CameraUpdate update) {
        try {
            map.moveCamera(update);
        } catch (IllegalStateException ex) {
            MapLoadedCameraMoveCallback callback = new MapLoadedCameraMoveCallback(map, update);
            map.setOnMapLoadedCallback(callback);
        } catch (Throwable t) {
            Log.e(TAG, "Error moving map camera", t);
        }
    }

    private void safeAnimateCamera(GoogleMap map, CameraUpdate update) {
        try {
            map.animateCamera(update);
        } catch (IllegalStateException ex) {
            MapLoadedCameraAnimateCallback callback = new MapLoadedCameraAnimateCallback(map, update);
            map.setOnMapLoadedCallback(callback);
        } catch (Throwable t) {
            Log.e(TAG, "Error animating map camera", t);
        }
    }

    private void launchPointCheck(String pointId) {
        if (Strings.isNullOrEmpty(pointId)) return;
        startActivityForResult(PointCheckActivity.getLaunchIntent(this, pointId), REQ_POINT_CHECK);
    }

    /**
     * Empty ids are ignored, so a point without a scenario simply ends once it is checked.
     */
    private void launchScenario(String scenarioId) {
        if (Strings.isNullOrEmpty(scenarioId)) return;
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenarioId), REQ_SCENARIO);
    }

    /**
     * Among untriggered points with a location trigger in range, only the nearest one fires per
     * fix. For example, A at 12 m with radius 20 and B at 8 m with radius 10 are both in range, so
     * B fires, and A can fire on a later fix.
     */
    private void checkLocationTriggers() {
        if (mCurrentLocation == null || mPoints == null) return;
        double closestDistance = Double.MAX_VALUE;
        MapPoint closestPoint = null;

        for (MapPoint point : mPoints.values()) {
            if (!point.triggered && point.triggers != null) {
                for (MapPoint.Trigger trigger : point.triggers) {
                    if ("location".equals(trigger.type)) {
                        // Distance in metres from Location.distanceTo, compared with the trigger's
                        // radius.
                        double distance = mCurrentLocation.distanceTo(point.location);
                        if (distance <= trigger.distance) {
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestPoint = point;
                            }
                        }
                    }
                }
            }
        }


        if (closestPoint == null) return;

        // Sound and vibration play unless mTriggeredPoint is this same point.
        if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(closestPoint._id)) {
            mSoundPlayer.play(R.raw.point_triggered, 1);
            VibrationUtil.vibratePattern(this, 0, 100);
        }
        triggerPoint(closestPoint);
        // The marker is found through the index and focused, which shows the card for card points.
        String markerId = mMarkerIndexer.get(closestPoint._id);
        focusOnMarker(mPointMarkers.getMarker(markerId));

        // Card points stop here and wait for the card button. Other points continue as on a marker
        // click: a pending check opens the point check screen, otherwise the point is marked
        // checked, saved and its scenario launched.
        if (closestPoint.card == null) {
            if (closestPoint.check != null && !closestPoint.checked) {
                launchPointCheck(closestPoint._id);
            } else {
                if (!closestPoint.checked) {
                    SessionProvider.reportPointCheckedEvent(closestPoint._id, closestPoint.name);
                }
                closestPoint.checked = true;
                DataProvider.updatePoint(closestPoint);
                launchScenario(closestPoint.scenario);
            }
        }
    }

    /**
     * Works like checkLocationTriggers, but uses the beacon's estimated distance and only triggers
     * whose MAC matches the beacon. The nearest matching point fires, at most once per beacon
     * update.
     */
    private void checkBeaconTrigger(Beacon beacon) {
        if (beacon == null || mPoints == null) return;
        double closestDistance = Double.MAX_VALUE;
        MapPoint closestPoint = null;

        for (MapPoint point : mPoints.values()) {
            if (!point.triggered && point.hasBeaconTrigger()) {
                for (MapPoint.Trigger trigger : point.triggers) {
                    if ("beacon".equals(trigger.type)) {
                        if (beacon.getMacAddress().equals(trigger.macAddress)) {
                            double distance = beacon.getDistance();
                            // A trigger distance of 0 matches the beacon at any range.
                            if ((trigger.distance == 0 || distance <= trigger.distance)) {
                                if (distance < closestDistance) {
                                    closestDistance = distance;
                                    closestPoint = point;
                                }
                            }
                        }
                    }
                }
            }
        }


        if (closestPoint == null) return;

        if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(closestPoint._id)) {
            mSoundPlayer.play(R.raw.point_triggered, 1);
            VibrationUtil.vibratePattern(this, 0, 100);
        }
        triggerPoint(closestPoint);
        String markerId = mMarkerIndexer.get(closestPoint._id);
        focusOnMarker(mPointMarkers.getMarker(markerId));

        if (closestPoint.card == null) {
            if (closestPoint.check != null && !closestPoint.checked) {
                launchPointCheck(closestPoint._id);
            } else {
                if (!closestPoint.checked) {
                    SessionProvider.reportPointCheckedEvent(closestPoint._id, closestPoint.name);
                }
                closestPoint.checked = true;
                DataProvider.updatePoint(closestPoint);
                launchScenario(closestPoint.scenario);
            }
        }
    }

    /**
     * Reposts itself every TIMERS_CHECK_INTERVAL while mHandler exists; onPause removes it.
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

    /**
     * A timer fires once, when it has been started (startTime above 0) and duration seconds have
     * passed. For example, duration 60 with startTime 61,000 ms ago gives 60,000 - 61,000 =
     * -1,000, so it fires.
     */
    private void checkTimers() {
        if (mCurrentExperience == null || mCurrentExperience.timers == null) return;

        for (Timer timer : mCurrentExperience.timers.values()) {
            if (timer.startTime <= 0 || timer.triggered) continue;

            long elapsed = System.currentTimeMillis() - timer.startTime;

            if ((timer.duration * 1000) - elapsed <= 0) {
                timer.triggered = true;
                SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
                // The experience is saved so the triggered flag persists. The timer's actions join
                // the pending queue and run at once.
                DataProvider.setCurrentExperience(mCurrentExperience);

                if (timer.actions != null) {
                    DataProvider.addPendingActions(timer.actions);
                    handlePendingActions();
                }
            }
        }
    }

    /**
     * Counts the checked points across the whole track, active or not. Then it fires each active
     * event that is new or repeatable and whose points_checked conditions all hold. With 3 points
     * checked, a condition of 3 passes and a condition of 5 blocks the event; other condition
     * types never block.
     */
    private void checkEvents() {
        if (mCurrentTrack == null || mCurrentTrack.events == null) return;

        int checks = 0;

        if (mCurrentTrack.points != null) {
            for (MapPoint point: mCurrentTrack.points) {
                if (point.checked) checks++;
            }
        }

        for (Event event : mCurrentTrack.events) {
            if (!event.active) continue;
            // A repeatable event fires again on every call while its conditions hold.
            if (event.triggered && !event.repeat) continue;

            boolean trigger = true;
            if (event.conditions != null) {
                for (Condition condition : event.conditions) {
                    if ("points_checked".equals(condition.type)) {
                        if (checks < condition.number) {
                            trigger = false;
                            break;
                        }
                    }
                }
            }

            if (trigger) {
                event.triggered = true;
                SessionProvider.reportEventTriggeredEvent(event._id, event.name);
                DataProvider.updateTrack(mCurrentTrack);

                if (event.actions != null) {
                    DataProvider.addPendingActions(event.actions);
                    handlePendingActions();
                }
            }
        }
    }

    /**
     * Consumes the queue in order and saves what is left. Point, score and timer actions apply at
     * once, and unknown types are dropped. load_scenario and load_track save the rest of the queue
     * and return, so later actions wait for onActivityResult or the next track screen. The map is
     * reloaded once at the end if any point action ran.
     */
    public void handlePendingActions() {

        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) actions = new LinkedList<>();
        boolean reloadMap = false;

        Iterator<Action> iterator = actions.iterator();
        while (iterator.hasNext()) {
            Action action = iterator.next();
            if ("load_scenario".equals(action.type)) {
                iterator.remove();
                // A load_scenario without an id is dropped, and processing goes on with the next
                // action.
                if (Strings.isNullOrEmpty(action.scenario)) continue;
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario);
                return;
            } else if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                iterator.remove();
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                iterator.remove();
                reloadMap = true;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                iterator.remove();
                reloadMap = true;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                iterator.remove();
                reloadMap = true;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                iterator.remove();
                reloadMap = true;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                iterator.remove();
                reloadMap = true;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                iterator.remove();
                reloadMap = true;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                iterator.remove();
                reloadMap = true;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                iterator.remove();
                reloadMap = true;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                // The experience is read again, so checkTimers sees the changed timer state.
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
                    // loadTrack(Track) either relaunches this activity for a normal track, or
                    // opens another screen and finishes this one.
                    loadTrack(track);
                }
                return;
            } else {
                iterator.remove();
            }
        }
        DataProvider.setPendingActions(actions);
        if (reloadMap) {
            loadMap();
        }
    }

    /**
     * Makes the track current and reports it to the session. A normal track relaunches this
     * activity, which its launch flags route to onNewIntent. Other known types open their own
     * screen, and this one finishes with RESULT_OK. An unknown type opens nothing but still
     * finishes.
     */
    private void loadTrack(Track track) {
        DataProvider.setCurrentTrack(track._id);
        SessionProvider.reportTrackLoadedEvent(track);
        boolean finish = false;

        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else {
            if ("qrcode_visit".equals(track.type)) {
                QRCodeVisitTrackActivity.launch(this);
            } else if ("adventure".equals(track.type)) {
                AdventureTrackActivity.launch(this);
            } else if ("fitness".equals(track.type)) {
                FitnessTrackActivity.launch(this);
            } else if ("horde".equals(track.type)) {
                HordeTrackActivity.launch(this);
            } else if ("chase".equals(track.type)) {
                ChaseTrackActivity.launch(this);
            } else if ("photo_hunt".equals(track.type)) {
                PhotoHuntTrackActivity.launch(this);
            }
            finish = true;
        }

        if (finish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        }
    }

    /**
     * One menu item becomes a single button that runs its action directly. Several items become an
     * expandable menu anchored to that button, and with none both are hidden. The menu list is
     * emptied first so a reload starts fresh.
     */
    private void loadMenu() {
        try {
            mMenu.setMenuItems(new ArrayList<FABMenuItem>());
            if (mCurrentTrack.menu != null && mCurrentTrack.menu.size() > 0) {
                Theme.getInstance().apply(mSingleButtonMenu);
                if (mCurrentTrack.menu.size() == 1) {
                    final MenuItem item = mCurrentTrack.menu.get(0);

                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);

                    String resource = null;
                    if (!Strings.isNullOrEmpty(item.icon)) {
                        resource = item.icon;
                    } else {
                        resource = Theme.getInstance().resIconMenu;
                    }
                    // The icon is the item's own, or else the theme's menu icon. Once downloaded
                    // it replaces ic_menu, and the tint is removed so the image keeps its own
                    // colours.
                    if (!Strings.isNullOrEmpty(resource)) {
                        try {
                            String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resource));
                            if (fileName != null) {
                                ResourceLoader.downloadFile(this, fileName).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        if (file != null) {
                                            BitmapDrawable image = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(image);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while loading menu icon", ex);
                        }
                    }

                    mSingleButtonMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The item's action goes to the front of the queue, so it runs before
                            // any action already waiting.
                            if (item.action != null) {
                                LinkedList<Action> actions = DataProvider.getPendingActions();
                                if (actions == null) actions = new LinkedList<>();
                                actions.addFirst(item.action);
                                DataProvider.setPendingActions(actions);
                                handlePendingActions();
                            }
                        }
                    });
                    mSingleButtonMenu.setVisibility(View.VISIBLE);
                    mMenu.setVisibility(View.GONE);
                } else {
                    final ArrayList<FABMenuItem> menuItems = new ArrayList<>();
                    for (int i = 0; i < mCurrentTrack.menu.size(); i++) {
                        menuItems.add(generateMenuFab(mCurrentTrack.menu.get(i), i));
                    }
                    mMenu.setMenuItems(menuItems);
                    mMenu.setVisibility(View.VISIBLE);

                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);

                    mSingleButtonMenu.setVisibility(View.VISIBLE);

                    // With several items, the anchor button only takes the theme's menu icon; each
                    // item's own icon goes on its menu entry instead.
                    if (!Strings.isNullOrEmpty(Theme.getInstance().resIconMenu)) {
                        try {
                            String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resIconMenu));
                            if (fileName != null) {
                                ResourceLoader.downloadFile(this, fileName).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        if (file != null) {
                                            BitmapDrawable image = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(image);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error while loading menu icon", ex);
                        }
                    }

                    mMenu.bindAnchorView(mSingleButtonMenu);
                    mMenu.setMenuBackgroundColor(Theme.getInstance().colorAccent);
                }
            } else {
                mMenu.setVisibility(View.GONE);
                mSingleButtonMenu.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error loading menu", ex);
        }
    }

    /**
     * Each entry starts with ic_menu and uses its index as id, which onMenuItemSelected uses to
     * find the item. The icon is swapped when the download completes.
     */
    private FABMenuItem generateMenuFab(MenuItem item, int index) {

        final FABMenuItem button = new FABMenuItem(index, item.label,
                        ContextCompat.getDrawable(this, R.drawable.ic_menu));

        String resource = null;
        if (!Strings.isNullOrEmpty(item.icon)) {
            resource = item.icon;
        } else {
            resource = Theme.getInstance().resIconMenu;
        }
        if (!Strings.isNullOrEmpty(resource)) {
            try {
                String fileName = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resource));
                if (fileName != null) {
                    ResourceLoader.downloadFile(this, fileName).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (file != null) {
                                BitmapDrawable image = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                button.setIconDrawable(image);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error while loading menu icon", ex);
            }
        }

        return button;
    }

    @Override
    public void onMenuItemSelected(View view, int index) {
        // index is the FABMenuItem id set in generateMenuFab, which is the item's position in the
        // track's menu.
        MenuItem item = mCurrentTrack.menu.get(index);
        if (item != null && item.action != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) actions = new LinkedList<>();
            actions.addFirst(item.action);
            DataProvider.setPendingActions(actions);
            handlePendingActions();
        }
    }

    /**
     * Opening the menu closes the card list so the two do not overlap.
     */
    @Override
    public void onExpand() {
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }
    @Override
    public void onCollapse() {
        // Nothing to do
    }

    /**
     * Bluetooth positions are turned into an Android Location with provider bluetooth and passed
     * to onLocationChanged. They then drive the marker, follow mode and location triggers just
     * like fused fixes.
     */
    private net.melvirix.android.location.bluetooth.location.LocationListener mBeaconLocationListener =
            new net.melvirix.android.location.bluetooth.location.LocationListener() {
        @Override
        public void onLocationUpdated(LocationProvider locationProvider, Location loc) {

            android.location.Location location = new android.location.Location("bluetooth");
            location.setLatitude(loc.getLatitude());
            location.setLongitude(loc.getLongitude());
            location.setAltitude(loc.getAltitude());
            onLocationChanged(location);
        }
    };

    /**
     * Receives updates only for beacons that pass the MAC filter set in startBluetooth, and runs
     * the beacon triggers for each one.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());
            checkBeaconTrigger(beacon);
        }
    };

    /**
     * SUCCESS starts location updates. RESOLUTION_REQUIRED opens the system dialog, and its OK
     * comes back to onActivityResult with REQ_LOCATION_SETTINGS, which starts updates there. When
     * the settings cannot be changed, no updates start.
     */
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

    /**
     * Replays a move deferred by safeMoveCamera once the map reports it has loaded.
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
     * Replays an animation deferred by safeAnimateCamera once the map reports it has loaded.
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
     * Sorts points by ascending order. Orders 3 and 1 compare as 2, so the point with order 1
     * comes first.
     */
    private static class PointOrderComparator implements Comparator<MapPoint> {

        @Override
        public int compare(MapPoint mapPoint, MapPoint mapPoint2) {
            return mapPoint.order - mapPoint2.order;
        }
    };

    /**
     * After a scenario or a point check, queued actions run and the map is rebuilt so new checked
     * and triggered states show. A lock result with RESULT_OK leaves the screen before the checks
     * at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SessionProvider.reportSession();

        if (requestCode == BluetoothClient.REQUEST_ENABLE_BLUETOOTH) {
            if (resultCode == RESULT_OK){
                try {
                    BluetoothClient.startScanning();
                } catch (Exception ex) {
                    Log.e(TAG, "Error starting bluetooth scan", ex);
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

        // Events and timers are checked only while the current track is unchanged. After a
        // load_track switched tracks, they are left for the new track's screen.
        if (mCurrentTrack == null || mCurrentTrack._id.equals(DataProvider.getCurrentTrack())) {
            checkEvents();
            checkTimers();
        }
    }

    /**
     * Back never closes the screen directly: it closes an open menu, or else shows the exit
     * dialog. A long press behaves the same way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
                return true;
            }
            displayExitWarning();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
                return true;
            }
            displayExitWarning();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Stopping while lock task mode is on goes through the lock screen, whose RESULT_OK is handled
     * in onActivityResult. Otherwise the experience is marked as not to be continued and the
     * experiences list opens.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (AdminUtils.isLockTaskModeEnabled(NormalTrackActivity.this)) {
                            AdminUtils.launchLockActivityForResult(NormalTrackActivity.this, REQ_LOCK, true);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(NormalTrackActivity.this, false);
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
        // The dialog's buttons exist only after show(), so the theme is applied to them
        // afterwards.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
