/*
 * Shows the map for a track whose points are visited and whose QR codes open scenarios. It reads
 * the current experience and track from DataProvider and follows the user through fused location,
 * the compass and Bluetooth beacons. Location fixes, beacon readings, marker taps and card buttons
 * all lead into one trigger step, which marks a point triggered and then opens a point check or a
 * scenario. Timers, events and menu items feed a shared pending action queue that
 * handlePendingActions drains. The map exists only after onMapReady, loadMap rebuilds markers,
 * indexes and overlays together, and onResume and onPause start and stop sensors, Bluetooth and
 * the timer loop.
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
import net.melvirix.android.jade.models.tracks.QRCodeVisitTrack;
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
 * Acts as its own listener for map, camera, Play services, location settings, filter, info card,
 * location, compass, click and FAB menu callbacks. Every event source therefore calls straight
 * into the methods below, and all of them share the fields of one instance.
 */
public class QRCodeVisitTrackActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>,

        PointFilterFragment.Callbacks, SlideableInfoListFragment.Callback, LocationListener, CompassSensor.HeadingListener,
        View.OnClickListener, OnFABMenuSelectedListener, OnMenuStateChangedListener {
    private static final String TAG = "QRCodeVisitTrackActivity";
    /**
     * Width multiplier for a route line when neither the route nor its segment gives a positive
     * width; loadRoutes uses it to scale the map_polyline_width dimension.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    /**
     * Distinct request codes. The permission code is matched in onRequestPermissionsResult, and
     * the others route results in onActivityResult, where REQ_LOCK comes back from the lock
     * activity started by the exit dialog.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_POINT_CHECK = 4444;
    private static final int REQ_QRCODE = 5555;
    private static final int REQ_LOCK = 6666;

    /**
     * Delay in milliseconds between timer checks, so a finished timer is noticed at most about
     * five seconds late while the activity is resumed.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000;

    /**
     * Null until onMapReady. Methods that draw or move the camera either check it or run only
     * after the map exists.
     */
    private GoogleMap mMap;

    private SupportMapFragment mMapFragment;
    private PointFilterFragment mFilterFragment;
    private SlideableInfoListFragment mInfoListFragment;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Last requested map padding. setMapInsets stores it here and pushes it to the map only when
     * the map is already available.
     */
    private Rect mMapInsets = new Rect();
    /**
     * Created lazily by updateCurrentLocationMarkers and set back to null in clearMap, because
     * clearing the map removes the marker this field points to.
     */
    private Marker mLocationMarker;
    /**
     * Marker of the point whose card is showing. onInfoButtonClicked acts on it, and
     * onInfoPointChanged replaces it when the user pages to another card.
     */
    private Marker mActiveMarker = null;

    private MarkerManager mMarkerManager;
    /**
     * Point markers forward clicks to onMarkerClick. Neutral markers hold the location marker and
     * swallow its clicks, so it never opens a card.
     */
    private MarkerManager.Collection mPointMarkers, mNeutralMarkers;
    /**
     * Maps a marker id to a point id and is the inverse of mMarkerIndexer. Both are filled
     * together in loadPoints and cleared together in clearMap, so a marker from an earlier load
     * finds no point.
     */
    private HashMap<String,String> mPointIndexer;
    private HashMap<String,String> mMarkerIndexer;
    /**
     * Active points with a location as drawn by the last load, keyed by point id. The trigger
     * checks scan only these, so filtered-out or inactive points cannot trigger.
     */
    private HashMap<String,MapPoint> mPoints;
    /**
     * Maps QR code text to a scenario id, built from the track; a repeated code keeps the scenario
     * of its last entry.
     */
    private HashMap<String,String> mQRCodes;
    /**
     * Drawn points that have a card, in marker order. An index into this list is the position
     * handed to the info list fragment.
     */
    private ArrayList<MapPoint> mCardPoints;
    /**
     * Overlay bookkeeping for the current load. loadMap replaces these lists with new instances,
     * and the async download callbacks compare list identity to drop results that belong to an
     * older load.
     */
    private ArrayList<CachedTileProvider> mTileProviders;
    private ArrayList<TileOverlay> mTileOverlays;
    private ArrayList<GroundOverlay> mGroundOverlays;
    private ArrayList<Polyline> mSegments;

    private ViewGroup mContainer;
    private CardView mScoreCard;
    private TextView mScoreView;
    private View mExtraUi;
    private MapScaleView mMapScale;
    private FloatingActionButton mFabQRCode, mFabMyLocation;
    private FloatingActionButton mSingleButtonMenu;
    private FABMenu mMenu;

    private Handler mHandler;
    private SoundPlayer mSoundPlayer;
    private CompassSensor mCompassSensor;

    /**
     * mFollowing keeps the camera on the user, and mFollowingHeading also turns it with the
     * compass. onCameraIdle clears both when the camera is panned too far away.
     */
    private boolean mMyLocationEnabled = false;
    private boolean mFollowing = false, mFollowingHeading = false;
    /**
     * Set once the permission dialog has been shown from onResume, so resuming after a denial does
     * not ask again in a loop.
     */
    private boolean mPermissionRequested;
    /**
     * Latest fix from any source. It is null until the first fix, and onLocationChanged uses that
     * to jump the camera rather than animate it.
     */
    private android.location.Location mCurrentLocation = null;
    private LatLng mCurrentLatLng = null;

    private Experience mCurrentExperience;
    private QRCodeVisitTrack mCurrentTrack;
    private PointFilter mFilter;
    private MapPoint mTriggeredPoint;

    /**
     * Last compass heading whose accuracy was nonzero; it is used both as the marker rotation and
     * as the camera bearing.
     */
    private float mCurrentHeading;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, QRCodeVisitTrackActivity.class);
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings a running instance in this task to the front and
     * delivers the intent to onNewIntent instead of stacking another copy.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Builds the views and fragments, then leaves early when there is no experience or no QR-code
     * visit track. Only once both exist does it set up the theme, start time, QR codes and menu;
     * the map itself is drawn later, after onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_visit_track);

        mHandler = new Handler();

        mSoundPlayer = new SoundPlayer(this);

        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);

        mContainer = findViewById(R.id.container);
        mScoreCard = findViewById(R.id.score_card);
        mScoreView = findViewById(R.id.score);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = findViewById(R.id.mapscale);
        mFabQRCode = findViewById(R.id.fab_qrcode);

        mMenu = findViewById(R.id.fab_menu);
        mSingleButtonMenu = findViewById(R.id.fab_menu_item);
        mFabMyLocation = findViewById(R.id.fab_my_location);

        mMenu.setOnFABMenuSelectedListener(this);
        mMenu.setOnMenuStateChangedListener(this);

        // The map arrives asynchronously in onMapReady, so nothing is drawn at this point.
        mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map); mMapFragment.getMapAsync(this);

        mFilterFragment = (PointFilterFragment)getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
        // The filter stays hidden until loadTrack finds point tags. commitAllowingStateLoss lets
        // the transaction go through even after state has been saved, and any failure is only
        // logged.
        try {
            getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding filter fragment", e);
        }

        mInfoListFragment = (SlideableInfoListFragment)getSupportFragmentManager().findFragmentById(R.id.map_info_list);
        mInfoListFragment.hide();

        mFabQRCode.setOnClickListener(this);
        mFabMyLocation.setOnClickListener(this);

        // The map does not exist yet, so this call only stores the insets.
        setMapInsets(mMapInsets);

        mCurrentExperience = DataProvider.getCurrentExperience();
        // Without an experience there is nothing to show, so the experience list opens. The return
        // keeps the code below from using null fields.
        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack sets mCurrentTrack only when the current track is a QR-code visit track. On
        // a fresh instance, any other kind leaves the field null and the activity closes.
        refreshTrack();

        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // The theme is loaded from the experience only when its colours or resources were not yet
        // initialised, so a theme that is already set up is kept.
        if (mCurrentExperience != null && mCurrentExperience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        // A start time of zero or less marks a track opened for the first time. It is stamped with
        // the current time and handed back to DataProvider.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Maps each code to its scenario so the scanner's result can be looked up. The scan button
        // shows only when the track lists at least one code.
        mQRCodes = new HashMap<>();
        if (mCurrentTrack.qrcodes != null && mCurrentTrack.qrcodes.size() > 0) {
            for (QRCodeVisitTrack.VisitQRCode code: mCurrentTrack.qrcodes) {
                mQRCodes.put(code.code, code.scenario);
            }
            mFabQRCode.show();
        } else {
            mFabQRCode.hide();
        }

        if (mCurrentTrack.showScale) {
            mMapScale.setVisibility(View.VISIBLE);
        } else {
            mMapScale.setVisibility(View.GONE);
        }

        // Pending actions run before the menu and events. A load_scenario or load_track action can
        // leave this activity before the rest takes effect.
        handlePendingActions();
        loadMenu();
        SessionProvider.reportSession();
        checkEvents();
    }

    /**
     * Reached when launch() finds this activity already on top, for example after a load_track
     * action picks another QR-code visit track. It repeats the track setup from onCreate but keeps
     * mCurrentExperience. The map is redrawn here only if onMapReady has already run; otherwise
     * onMapReady draws it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // refreshTrack keeps the previous track when the new current one is not a QR-code visit
        // track, so this check fails only while mCurrentTrack is still null.
        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        mQRCodes = new HashMap<>();
        if (mCurrentTrack.qrcodes != null && mCurrentTrack.qrcodes.size() > 0) {
            for (QRCodeVisitTrack.VisitQRCode code: mCurrentTrack.qrcodes) {
                mQRCodes.put(code.code, code.scenario);
            }
            mFabQRCode.show();
        } else {
            mFabQRCode.hide();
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

    /**
     * Restarts what onPause stops: the compass, sounds, the timer loop and Bluetooth. It also
     * refreshes the score and the config.
     */
    @Override
    protected void onResume() {
        System.gc();
        super.onResume();

        Config.getInstance().fetch();
        mCompassSensor.onResume(this);

        loadScore();
        loadSounds();

        // Starts the self-rescheduling timer loop. onPause removes it, so the loop runs only while
        // the activity is in the foreground.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // With the permission granted, the location button is shown and the Play services client
        // is built; enableAutoManage ties the connection to the activity lifecycle, and
        // onConnected continues the location setup. Without the permission, the request is made at
        // most once per instance.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else if (!mPermissionRequested) {
            mPermissionRequested = true;
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // Bluetooth starts only when the experience lists beacons or a point has a beacon trigger.
        if (isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    /**
     * Stops Bluetooth, the compass and the timer loop, and unloads the trigger sound, mirroring
     * onResume.
     */
    @Override
    protected void onPause() {
        stopBluetooth();
        mCompassSensor.onPause(this);

        mHandler.removeCallbacks(mCheckTimers);

        unloadSounds();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every queued runnable, including posted map reloads and delayed camera animations,
        // so none of them touches the map after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }

        // Besides clearing the map, this also closes the tile providers opened for tile overlays.
        clearMap();

        super.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mScoreCard);
        Theme.getInstance().applyForCardviewText(mScoreView);

        Theme.getInstance().applyPrimary(mFabMyLocation);
        Theme.getInstance().applyPrimary(mFabQRCode);
    }

    /**
     * loadTrack applies the filter when loadMap redraws; a null filter draws all active points.
     */
    @Override
    public void onFilterChanged(PointFilter filter) {
        mFilter = filter;
        loadMap();
    }

    /**
     * Builds the client once, and later calls do nothing. Connecting leads to onConnected, then
     * checkLocationSettings, then onResult, which starts location updates.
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

    /**
     * Shows an indefinite snackbar whose action asks the system to enable Bluetooth. The answer
     * arrives in onActivityResult under BluetoothClient.REQUEST_ENABLE_BLUETOOTH, which either
     * starts scanning or shows this snackbar again.
     */
    private void requestBluetooth() {
        if (mContainer != null) {
            Snackbar bluetoothSnack = Snackbar.make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            bluetoothSnack.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothClient.requestBluetoothEnabling(QRCodeVisitTrackActivity.this);
                }
            });
            bluetoothSnack.show();
        }
    }

    /**
     * Only the fine location permission is requested here. For a denial, a true rationale flag
     * means the user can still be asked, so a snackbar offers to ask again. A false flag after a
     * denial means the system will not show the dialog, so the snackbar links to the app settings
     * instead. A grant builds the Play services client.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_PERMISSIONS_LOCATION) {
            for (int i=0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        // Explain why the permission is needed and offer to ask again
                        Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                        showRequestPermissionsSnackbar();
                    } else {
                        // The permission can only be granted from the app settings now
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

    /**
     * The retry action rechecks the permission, builds the client if none exists and then connects
     * it explicitly.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Exception while connecting to Google Play services: "
                + connectionResult.getErrorMessage());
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

    /**
     * First step after connecting: the location settings are checked before any updates are
     * requested.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "GoogleApiClient connected");
        checkLocationSettings();
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Opens this app's details page in the system settings, which is where a permanently denied
     * permission can still be granted. FLAG_ACTIVITY_NEW_TASK starts it as its own task.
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
     * Shows a {@link Snackbar} explaining why the location permission is needed, with an action to request it again.
     */
    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }
        // The OK action reissues the request with the same code, so the answer returns to
        // onRequestPermissionsResult and may lead back here.
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request the permission
                        ActivityCompat.requestPermissions(QRCodeVisitTrackActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    /**
     * Returns true when the experience lists any beacon or any track point has a beacon trigger.
     * onResume uses it to decide whether Bluetooth is started.
     */
    private boolean isBluetoothNeeded() {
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

    /**
     * Collects the MAC addresses to listen for and the known beacon positions, registers both
     * listeners, asks for Bluetooth if it is off and starts scanning. Each step has its own try,
     * so a failure in one still lets the later ones run.
     */
    private void startBluetooth() {
        LinkedHashMap<String, Location> beaconLocations = new LinkedHashMap<>();

        ArrayList<String> macAddresses = new ArrayList<>();
        if (mCurrentExperience.beacons != null) {
            // Experience beacons with a MAC address and a location feed both the filter and the
            // positioning map. One bad entry is logged and skipped without affecting the others.
            for (net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                try {
                    if (!Strings.isNullOrEmpty(beacon.macAddress) && beacon.location != null) {
                        macAddresses.add(beacon.macAddress);

                        Location beaconLocation = new Location();
                        beaconLocation.setLatitude(beacon.location.getLatitude());
                        beaconLocation.setLongitude(beacon.location.getLongitude());
                        beaconLocation.setAltitude(beacon.location.getAltitude());
                        beaconLocation.setElevation(beacon.elevation);
                        // Keyed by MAC, so a repeated address keeps the last location but holds
                        // its first position in the insertion order.
                        beaconLocations.put(beacon.macAddress, beaconLocation);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing experience beacon", e);
                }
            }
        }

        // Beacon triggers on track points add only to the filter, not to positioning. The same
        // address can therefore appear in the list more than once.
        if (mCurrentTrack != null && mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.triggers == null) {
                    continue;
                }
                for (MapPoint.Trigger trigger : point.triggers) {
                    if (trigger.type.equals("beacon") && !Strings.isNullOrEmpty(trigger.macAddress)) {
                        macAddresses.add(trigger.macAddress);
                    }
                }
            }
        }

        // Beacon positions are handed to the client before scanning starts.
        BluetoothClient.initialize(QRCodeVisitTrackActivity.this);
        BluetoothClient.setBeaconLocations(beaconLocations);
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
        // and a successful enable restarts scanning from onActivityResult.
        if (!BluetoothClient.isBluetoothEnabled()) {
            requestBluetooth();
        }

        try {
            BluetoothClient.startScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error starting bluetooth scan", e);
        }
    }

    /**
     * Undoes startBluetooth in three steps. Each step is isolated, so a failed unregistration does
     * not keep the scan from being stopped.
     */
    private void stopBluetooth() {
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

    /**
     * The marker manager and its two collections are created before loadMap, because loadPoints
     * and the location marker add markers to them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        updateMapScale();

        mMarkerManager = new MarkerManager(mMap);
        // All marker clicks go to the manager, which hands each one to the listener of the
        // collection that owns the marker.
        mMap.setOnMarkerClickListener(mMarkerManager);
        mPointMarkers =  mMarkerManager.newCollection();
        mNeutralMarkers =  mMarkerManager.newCollection();

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMapClickListener(this);

        mPointMarkers.setOnMarkerClickListener(this);
        // Returning true consumes the click, so the location marker shows no info window and the
        // camera does not move to it.
        mNeutralMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        loadMap();

        // Repeats the permission path from onResume, but here the request is not guarded by
        // mPermissionRequested.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            buildGoogleApiClient();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // Seeds the position from the system's last known fix, so the marker can appear before the
        // fused provider delivers anything.
        android.location.Location lastKnownLocation = LocationUtils.getLastKnownLocation((LocationManager)getSystemService(LOCATION_SERVICE), 1);
        if (lastKnownLocation != null) {
            onLocationChanged(lastKnownLocation);
        }
    }

    /**
     * Common sink for fused updates, the system's last known fix and Bluetooth positioning. It
     * records the fix, reports it to SessionProvider, moves the camera when following, updates the
     * location marker and then checks location triggers.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        if (location == null) {
            return;
        }

        // Decided before mCurrentLocation is overwritten. The first fix jumps the camera to the
        // base zoom; later fixes only animate the camera's centre.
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

    /**
     * A reading with accuracy 0 is ignored, which leaves the previous heading in place.
     */
    @Override
    public void onHeadingChanged(float heading, int accuracy) {
        if (accuracy == 0) {
            return;
        }

        mCurrentHeading = heading;
        if (mLocationMarker != null) {
            mLocationMarker.setRotation(mCurrentHeading);
        }

        // Keeps zoom and tilt from the current camera and changes only the target and bearing. It
        // uses moveCamera rather than animateCamera, since readings arrive often.
        if (mFollowingHeading) {
            CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                    .target(mCurrentLatLng)
                    .bearing(mCurrentHeading)
                    .build();
            safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Asks Play services whether the device settings allow a high-accuracy request with the
     * configured intervals, and the answer comes to onResult. This request matches the one built
     * in startLocationUpdates.
     */
    private void checkLocationSettings() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(this);
        } catch (SecurityException e) {
            // Do nothing
        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    /**
     * Delivers the last fused fix at once, then subscribes this activity to updates with the same
     * parameters used in checkLocationSettings. A SecurityException, which is thrown when the
     * permission is missing, is ignored.
     */
    private void startLocationUpdates() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(Config.getInstance().getLocationRequestInterval());
        locationRequest.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            android.location.Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                onLocationChanged(location);
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            // Do nothing
        } catch (Exception e) {
            Log.e(TAG, "Error while requesting location updates", e);
        }
    }

    /**
     * Unsubscribes this activity from fused updates; any error is only logged.
     */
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
     * The icon shows the mode the next tap will enter. While following without heading it shows
     * the heading icon; in the other states it shows the location icon. Without location the
     * button is hidden.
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
     * Reads the current track id from DataProvider. A track of any other kind, or no track, leaves
     * mCurrentTrack unchanged.
     */
    private void refreshTrack() {
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null && track instanceof QRCodeVisitTrack) {
            mCurrentTrack = (QRCodeVisitTrack)track;
        }
    }

    /**
     * Hides the card list at once, then posts the rebuild to the handler so it runs after the
     * current callback. The new list instances make pending overlay downloads from an earlier load
     * fail their identity check, so they do nothing.
     */
    private void loadMap() {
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

                // With no experience, the map stays empty after clearing.
                if (mCurrentExperience == null) {
                    return;
                }

                loadTrack();
                // Frames only points and routes. Ground and tile overlays load later and are not
                // part of the bounds.
                animateToBounds();
            }
        });
    }

    /**
     * Rebuilds the map contents for the current track: zoom limits, camera bounds, base map type,
     * overlays, routes, the tag filter and finally the filtered point markers. It needs mMap; if
     * called earlier it returns, and the loadMap call in onMapReady draws everything.
     */
    private void loadTrack() {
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

        // Limits from a previous track are reset first. A limit of zero or less means none is set.
        mMap.resetMinMaxZoomPreference();
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }
        try {
            // Applied only when both corners exist. A southwest corner north of the northeast one
            // makes LatLngBounds throw; that is logged and the camera stays unbounded.
            if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
                LatLngBounds trackBounds = new LatLngBounds(
                        new LatLng(mCurrentTrack.southWestBound.getLatitude(), mCurrentTrack.southWestBound.getLongitude()),
                        new LatLng(mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude())
                );
                mMap.setLatLngBoundsForCameraTarget(trackBounds);
            }
        } catch (Exception e) {
            CrashlyticsManager.logException(new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace());
        }

        // Default base map, used when the track names no maps. When it does, the base map is
        // switched off so only overlays show, unless an entry of a base type sets one; the last
        // such entry iterated wins.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(QRCodeVisitTrackActivity.this, R.raw.map_style));

        if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            for (final String mapKey: mCurrentTrack.maps.keySet()) {
                final Map map = mCurrentExperience.maps.get(mapKey);
                // Z-index from the track's entry, with negative values clamped to 0: -2 gives 0
                // and 3 gives 3. The tile branch below reuses it.
                final int groundZIndex = mCurrentTrack.maps.get(mapKey) > 0 ? mCurrentTrack.maps.get(mapKey) : 0;
                if (map == null) {
                    continue;
                }
                if ("ground".equals(map.type) && !Strings.isNullOrEmpty(map.resource)) {
                    String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(map.resource));
                    if (resourceId != null) {
                        // Ground images are downloaded asynchronously, so the overlay appears
                        // after loadTrack has returned and after animateToBounds has already
                        // framed the points and routes. It is skipped if the map was reloaded
                        // meanwhile.
                        final ArrayList<GroundOverlay> groundOverlays = mGroundOverlays;
                        ResourceLoader.downloadFile(QRCodeVisitTrackActivity.this, resourceId).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                if (file != null && groundOverlays == mGroundOverlays) {
                                    try {
                                        // The bounds come from the map definition itself. A
                                        // missing corner or an unreadable image is logged and the
                                        // overlay is skipped.
                                        LatLngBounds mapBounds = new LatLngBounds(
                                                new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude()),
                                                new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude())
                                        );
                                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                                .image(BitmapDescriptorFactory.fromPath(file.getAbsolutePath()))
                                                .positionFromBounds(mapBounds)
                                                .zIndex(groundZIndex);
                                        mGroundOverlays.add(mMap.addGroundOverlay(groundOverlayOptions));
                                    } catch (Exception err) {
                                        CrashlyticsManager.logException(new Throwable("Ground overlay not loaded: " + err.getMessage()).fillInStackTrace());
                                    }
                                }
                            }
                        });
                    }
                }
                // Starts a new if-chain, so a ground map also runs through these checks but
                // matches none of them.
                if ("tiles".equals(map.type)) {
                    if (!Strings.isNullOrEmpty(map.resource)) {
                        final int tilesZIndex = groundZIndex;
                        String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(map.resource));
                        // Captured like the ground list above, so a download that finishes after a
                        // newer load is ignored.
                        final ArrayList<TileOverlay> tileOverlays = mTileOverlays;
                        ResourceLoader.downloadFile(QRCodeVisitTrackActivity.this, resourceId).setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File file) {
                                if (file != null && tileOverlays == mTileOverlays) {
                                    // Tiles are read from the downloaded zip through a disk cache
                                    // keyed by the map resource. The provider is kept so clearMap
                                    // can close it.
                                    DiskLruCache cache = MapUtils.openDiskCache(QRCodeVisitTrackActivity.this);
                                    ZipTileProvider zipTileProvider = new ZipTileProvider(file);
                                    CachedTileProvider cachedTileProvider = new CachedTileProvider(String.valueOf(map.resource), zipTileProvider, cache);
                                    TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(cachedTileProvider)
                                            .zIndex(tilesZIndex);
                                    mTileProviders.add(cachedTileProvider);
                                    mTileOverlays.add(mMap.addTileOverlay(tileOverlayOptions));
                                }
                            }
                        });
                    }
                }
                else if ("normal".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(QRCodeVisitTrackActivity.this, R.raw.map_style));
                }
                else if ("hybrid".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                else if ("satellite".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                else if ("terrain".equals(map.type)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
            }
        }

        // Routes are drawn before points, and their polylines are recorded for animateToBounds.
        loadRoutes(mCurrentTrack.routes);
        List<MapPoint> points;
        // Tags come from all track points, before filtering and including inactive ones, without
        // duplicates and in first-seen order. The filter panel shows only when there is at least
        // one tag.
        List<String> tags = new ArrayList<>();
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

        if (mCurrentTrack.points == null) {
            return;
        }
        // A copy is made, so filtering and the sort in loadPoints do not reorder the track's own
        // list.
        points = new ArrayList<>(mCurrentTrack.points);
        if (mFilter != null) {
            points = mFilter.filterPoints(points);
        }

        loadPoints(points);
    }

    /**
     * Draws each route as a polyline over the points of the experience segment it names. A route
     * is skipped when the experience has no segments, the segment is missing or no point could be
     * read.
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
                List<LatLng> segmentPoints = new ArrayList<>();
                // A failure while reading stops the loop but keeps the points already converted.
                try {
                    for (android.location.Location location : segment.points) {
                        segmentPoints.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment", e);
                    CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                }
                if (segmentPoints.size() == 0) {
                    continue;
                }

                Resources res = getResources();
                int segmentColor = 0;
                // A route colour overrides the segment colour. A missing or unparsable value
                // leaves 0, and 0 falls back to the theme's primary colour; so does a string that
                // parses to fully transparent black.
                String segmentColorString = route.color != null ? route.color : segment.color;
                if (!Strings.isNullOrEmpty(segmentColorString)) {
                    try {
                        segmentColor = Color.parseColor(segmentColorString);
                    } catch (Exception e) {
                        Log.e(TAG, "Error occurred parsing segment color", e);
                    }
                }
                // Width is the map_polyline_width dimension in pixels, truncated to int, times a
                // multiplier taken from the route, else the segment, else DEFAULT_SEGMENT_WIDTH.
                // With a 2.5 px dimension, route 0 and segment 3 give 2 × 3 = 6 px; with both at 0
                // the result is 2 × 4 = 8 px.
                int segmentWidthMultiplier = route.width > 0 ? route.width : segment.width;
                int segmentWidth = (int) res.getDimension(R.dimen.map_polyline_width);
                if (segmentWidthMultiplier <= 0) {
                    segmentWidthMultiplier = DEFAULT_SEGMENT_WIDTH;
                }
                segmentWidth = segmentWidth * segmentWidthMultiplier;

                PolylineOptions polylineOptions = new PolylineOptions()
                        .addAll(segmentPoints)
                        .zIndex(route.zIndex)
                        .color(segmentColor != 0 ? segmentColor : Theme.getInstance().colorPrimary).startCap(new RoundCap()).endCap(new RoundCap()).width(segmentWidth);
                mSegments.add(mMap.addPolyline(polylineOptions));
            }
        }
    }

    /**
     * Adds one marker per active point with a location, sorted by order, and fills mPoints,
     * mCardPoints and both indexes. Marker images are fetched with downloadFileSync on the thread
     * running loadMap, so each uncached image holds up the rebuild.
     */
    private void loadPoints(List<MapPoint> points) {
        if (points == null) {
            return;
        }

        IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(QRCodeVisitTrackActivity.this);

        // Sorting before the loop fixes both the order in which markers are created and the card
        // order in mCardPoints.
        Collections.sort(points, new PointOrderComparator());
        for (MapPoint point : points) {
            // Inactive points and points without a location get no marker and stay out of mPoints,
            // so no trigger or tap can reach them.
            if (!point.active) {
                continue;
            }
            if (point.location != null) {
                mPoints.put(point._id, point);
                if (point.card != null) {
                    mCardPoints.add(point);
                }

                LatLng latLng = new LatLng(point.location.getLatitude(), point.location.getLongitude());

                MarkerOptions markerOptions = null;

                // Checked points try, in turn, the 'checked' marker image, its label, the theme's
                // checked marker and then the built-in checked drawable. The tint from the
                // 'checked' entry also colours the theme and built-in fallbacks.
                if (point.checked) {
                    MapMarker markerInfo = point.markers != null ? point.markers.get("checked") : null;
                    int tintColor = 0;

                    if (markerInfo != null) {

                        if (!Strings.isNullOrEmpty(markerInfo.tint)) {
                            try {
                                tintColor = Color.parseColor(markerInfo.tint);
                            } catch (Exception e) {
                                Log.e(TAG, "Error occurred parsing marker tint color", e);
                            }
                        }

                        // Any Throwable is caught, so a failed download or decode falls through to
                        // the next option.
                        if (!Strings.isNullOrEmpty(markerInfo.resource)) {
                            try {
                                String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(markerInfo.resource));
                                if (resourceId != null) {
                                    File f = ResourceLoader.downloadFileSync(QRCodeVisitTrackActivity.this, resourceId);
                                    if (f != null) {
                                        markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, latLng, f.getAbsolutePath(), tintColor, markerInfo.size);
                                        if (markerInfo.anchor != null) {
                                            markerOptions.anchor(markerInfo.anchor.x, markerInfo.anchor.y);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "Error while creating marker", t);
                            }
                        } else if (!Strings.isNullOrEmpty(markerInfo.label)) {
                            markerOptions = MapUtils.createLabelMarker(labelIconGenerator, latLng, markerInfo.label);
                        }
                    }

                    if (markerOptions == null) {
                        try {
                            String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(Theme.getInstance().resMapCheckedMarker));
                            if (resourceId != null) {
                                File f = ResourceLoader.downloadFileSync(QRCodeVisitTrackActivity.this, resourceId);
                                if (f != null) {
                                    markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, latLng, f.getAbsolutePath(), tintColor, 1);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Error while creating marker", t);
                        }
                    }

                    if (markerOptions == null) {
                        markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, latLng, R.drawable.map_checked_marker, tintColor, 1);
                    }
                } else {
                    // Unchecked points use the 'normal' entry, trying the image before the label.
                    // If neither yields options, they fall through to the shared fallbacks below,
                    // which are not tinted.
                    MapMarker markerInfo = point.markers != null ? point.markers.get("normal") : null;

                    if (markerInfo != null) {
                        int tintColor = 0;

                        if (!Strings.isNullOrEmpty(markerInfo.tint)) {
                            try {
                                tintColor = Color.parseColor(markerInfo.tint);
                            } catch (Exception e) {
                                Log.e(TAG, "Error occurred parsing marker tint color", e);
                            }
                        }

                        if (!Strings.isNullOrEmpty(markerInfo.resource)) {
                            try {
                                String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(markerInfo.resource));
                                if (resourceId != null) {
                                    File f = ResourceLoader.downloadFileSync(QRCodeVisitTrackActivity.this, resourceId);
                                    if (f != null) {
                                        markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, latLng, f.getAbsolutePath(), tintColor, markerInfo.size);
                                        if (markerInfo.anchor != null) {
                                            markerOptions.anchor(markerInfo.anchor.x, markerInfo.anchor.y);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "Error while creating marker", t);
                            }
                        } else if (!Strings.isNullOrEmpty(markerInfo.label)) {
                            markerOptions = MapUtils.createLabelMarker(labelIconGenerator, latLng, markerInfo.label);
                        }
                    }
                }

                // Shared fallbacks for points still without options, mostly unchecked ones: first
                // the theme marker, then the default icon from MapUtils.
                if (markerOptions == null) {
                    try {
                        String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(Theme.getInstance().resMapMarker));
                        if (resourceId != null) {
                            File f = ResourceLoader.downloadFileSync(QRCodeVisitTrackActivity.this, resourceId);
                            if (f != null) {
                                markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, latLng, f.getAbsolutePath(), 0, 1);
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Error while creating marker", t);
                    }
                }
                if (markerOptions == null) {
                    markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, latLng, 0, 1);
                }

                // Hidden points still get an invisible marker and stay in mPoints, so location and
                // beacon triggers still fire for them.
                markerOptions.visible(point.visible);

                // Both directions are indexed: marker id to point for taps, and point id to marker
                // for card paging and triggers.
                Marker marker = mPointMarkers.addMarker(markerOptions);
                mPointIndexer.put(marker.getId(), point._id);
                mMarkerIndexer.put(point._id, marker.getId());
            }
        }
    }

    /**
     * Does nothing until onMapReady has created the collections. The marker is created once per
     * map load and is then only moved and rotated.
     */
    private void updateCurrentLocationMarkers() {
        if (mNeutralMarkers == null) {
            return;
        }

        if (mLocationMarker == null) {
            mLocationMarker = generateLocationMarker();
        }

        mLocationMarker.setPosition(mCurrentLatLng);
        mLocationMarker.setRotation(mCurrentHeading);
    }

    /**
     * Builds the user's marker from the track's location marker image, else its label, else the
     * theme's location marker, else the built-in one. The track tint applies only to the track's
     * image. The marker goes into the neutral collection, so taps on it are swallowed.
     */
    private Marker generateLocationMarker() {
        MarkerOptions markerOptions = null;

        if (mCurrentTrack != null && mCurrentTrack.locationMarker != null) {
            int tintColor = 0;

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.tint)) {
                try {
                    tintColor = Color.parseColor(mCurrentTrack.locationMarker.tint);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing marker tint color", e);
                }
            }

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.resource)) {
                try {
                    String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(mCurrentTrack.locationMarker.resource));
                    if (resourceId != null) {
                        File f = ResourceLoader.downloadFileSync(QRCodeVisitTrackActivity.this, resourceId);
                        if (f != null) {
                            markerOptions = MapUtils.createIconMarker(QRCodeVisitTrackActivity.this, mCurrentLatLng, f.getAbsolutePath(), tintColor, mCurrentTrack.locationMarker.size);
                            if (mCurrentTrack.locationMarker.anchor != null) {
                                markerOptions.anchor(mCurrentTrack.locationMarker.anchor.x, mCurrentTrack.locationMarker.anchor.y);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error while creating marker", t);
                }
            } else if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.label)) {
                markerOptions = MapUtils.createLabelMarker(MapUtils.getLabelIconGenerator(QRCodeVisitTrackActivity.this), mCurrentLatLng, mCurrentTrack.locationMarker.label);
            }
        }
        if (markerOptions == null) {
            try {
                String resourceId = ResourceLoader.getBestAvailableResource(QRCodeVisitTrackActivity.this, DataProvider.getResource(Theme.getInstance().resMapLocationMarker));
                if (resourceId != null) {
                    File f = ResourceLoader.downloadFileSync(QRCodeVisitTrackActivity.this, resourceId);
                    if (f != null) {
                        markerOptions = MapUtils.createMyLocationMarker(QRCodeVisitTrackActivity.this, mCurrentLatLng, f.getAbsolutePath(), 0, 1);
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error while creating marker", t);
            }
        }
        if (markerOptions == null) {
            markerOptions = MapUtils.createMyLocationMarker(QRCodeVisitTrackActivity.this, mCurrentLatLng, 0, 1);
        }

        markerOptions.visible(true);
        return mNeutralMarkers.addMarker(markerOptions);
    }

    /**
     * Removes everything drawn, resets the base map and closes the tile providers before emptying
     * their list. It then clears every collection and index in place, and loadMap replaces those
     * lists with new ones.
     */
    private void clearMap() {
        if (mMap != null) {
            mMap.clear();

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(QRCodeVisitTrackActivity.this, R.raw.map_style));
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

        // mMap.clear has removed the marker, so the reference is dropped and the next fix creates
        // a new one.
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

    /**
     * A provider that fails to close is skipped, so the rest are still closed.
     */
    private void closeTileProviders() {
        if (mTileProviders == null) {
            return;
        }
        for (int i=0; i<mTileProviders.size(); i++) {
            try {
                mTileProviders.get(i).close();
            } catch (IOException e) {}
        }
    }

    /**
     * The trigger sound is loaded on resume and unloaded on pause, matching the foreground period
     * in which triggers play it.
     */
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
     * Makes the card visible only when the score is positive. A score of zero or less leaves its
     * visibility as it is, and errors are only logged.
     */
    private void loadScore() {
        try {
            int score = DataProvider.getScore();

            mScoreView.setText(getString(R.string.map_score_template, score));

            if (score > 0) {
                mScoreCard.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading score", e);
        }
    }

    /**
     * Focuses the marker first, which shows its card if it has one. If the point was triggered
     * before or allows manual triggering, it is marked triggered. A point without a card then acts
     * at once: an unchecked point with a check opens the point check, and any other point is
     * marked checked and opens its scenario. Card points wait for the info button. It always
     * returns true, so the map's default click behaviour does not run.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        focusOnMarker(marker);

        final MapPoint point = getPointForMarker(marker);
        if (point == null) {
            return true;
        }

        if (point.triggered || point.hasManualTrigger()) {
            triggerPoint(point);

            if (point.card == null) {
                if (point.check != null && !point.checked) {
                    launchPointCheck(point._id);
                } else {
                    // The checked event is reported only the first time the point is checked.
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
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }

    /**
     * Resolves a marker in two lookups, from marker id to point id and then to the point. It
     * returns null for markers from an earlier load or before any load.
     */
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

    /**
     * For a point with a card, it remembers the marker, finds the card's index by point id, shows
     * the list at that index and centres the camera. For any other point, or a marker without a
     * point, the list is hidden.
     */
    private void focusOnMarker(final Marker marker) {
        MapPoint pointToFocusOn = getPointForMarker(marker);
        if (pointToFocusOn != null) {
            if (pointToFocusOn.card != null) {
                mActiveMarker = marker;

                int position = -1;
                for (int i = 0; i < mCardPoints.size(); i++) {
                    if (pointToFocusOn._id.equals(mCardPoints.get(i)._id)) {
                        position = i;
                        break;
                    }
                }

                if (mInfoListFragment != null && position != -1) {
                    mInfoListFragment.show(mCardPoints, position);
                }
                safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(marker.getPosition()));
            } else if (mInfoListFragment != null) {
                mInfoListFragment.hide();
            }
        } else {
            if (mInfoListFragment != null) {
                mInfoListFragment.hide();
            }
        }
    }

    /**
     * Sets the flag and hands the whole current track to DataProvider.updateTrack.
     */
    private void triggerPoint(MapPoint point) {
        point.triggered = true;

        DataProvider.updateTrack(mCurrentTrack);
    }


    /**
     * Pads the extra controls and the bottom of the map by the panel height so both sit above the
     * panel; top 1200 and bottom 1800 give 600 px. The left, right and top insets become 0.
     */
    @Override
    public void onInfoSizeChanged(int left, int top, int right, int bottom) {
        if (mExtraUi != null) {
            mExtraUi.setPadding(0, 0, 0, bottom-top);
        }
        setMapInsets(0, 0, 0, bottom - top);
    }

    /**
     * Called when the user pages to another card. The active marker is cleared first, so a failed
     * lookup leaves no stale target for the info button; on success the camera centres on the new
     * marker.
     */
    @Override
    public void onInfoPointChanged(String pointId) {
        mActiveMarker = null;

        if (mCardPoints == null || mMarkerIndexer == null) {
            return;
        }

        MapPoint point = mPoints.get(pointId);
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

    /**
     * Card counterpart of onMarkerClick. It uses the same triggered-or-manual check and the same
     * point check or scenario step, but without the no-card condition.
     */
    @Override
    public void onInfoButtonClicked() {
        if (mActiveMarker == null || mPointIndexer == null) {
            return;
        }

        String currentPoint = mPointIndexer.get(mActiveMarker.getId());
        if (currentPoint == null) {
            return;
        }
        MapPoint point = mPoints.get(currentPoint);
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

    /**
     * Both overloads store the insets and apply them at once if the map exists.
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
        mMapInsets.set(left, top, right, bottom);
        if (mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        }
    }

    public void setMapInsets(Rect rect) {
        mMapInsets.set(rect.left, rect.top, rect.right, rect.bottom);
        if (mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
        }
    }

    /**
     * The scale needs the latitude as well as the zoom, because on the map's Mercator projection
     * the ground distance per pixel shrinks away from the equator.
     */
    private void updateMapScale() {
        if (mMap != null && mMapScale != null) {
            CameraPosition position = mMap.getCameraPosition();
            mMapScale.update(position.zoom, position.target.latitude);
        }
    }

    @Override
    public void onCameraMove() {
        updateMapScale();
    }


    /**
     * While following, an idle camera is checked. If it is too far from the user, following ends;
     * in heading mode the camera snaps straight back; in plain following it animates back after
     * 2000 ms. The posted animation is dropped if the activity is destroyed first.
     */
    @Override
    public void onCameraIdle() {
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

    /**
     * The allowed distance halves with each zoom step: 10,000,000 / 2^zoom, in the units returned
     * by LocationUtils.distanceBetween. At zoom 15 that is 10,000,000 / 32768 ≈ 305, and at zoom
     * 10 about 9766. Without a map, camera position or fix, the camera does not count as too far.
     */
    private boolean isCameraTooFar() {
        if (mMap == null) {
            return false;
        }
        CameraPosition cameraPosition = mMap.getCameraPosition();
        if (cameraPosition == null || mCurrentLocation == null) {
            return false;
        }
        double maxDistance = (1000 * 10000) / Math.pow(2, cameraPosition.zoom);
        return LocationUtils.distanceBetween(mCurrentLatLng, cameraPosition.target) > maxDistance;
    }

    /**
     * Cycles through three modes: off to following, following to following with heading, and
     * heading back to plain following. Entering heading mode zooms in and sets north up, after
     * which onHeadingChanged turns the camera. Nothing happens without a fix.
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

    /**
     * Includes every drawn point location and every route vertex. The builder throws when nothing
     * was included; that is caught, so the camera stays where it is.
     */
    private void animateToBounds() {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        if (mPoints != null) {
            for (MapPoint point: mPoints.values()) {
                if (point.location != null) {
                    boundsBuilder.include(new LatLng(point.location.getLatitude(), point.location.getLongitude()));
                }
            }
        }

        if (mSegments != null) {
            for (Polyline segment: mSegments) {
                for (LatLng point: segment.getPoints()) {
                    boundsBuilder.include(point);
                }
            }
        }

        LatLngBounds bounds = null;
        try {
            bounds = boundsBuilder.build();
        } catch (Exception e)  {
            // Do nothing
        }
        if (bounds != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            safeMoveCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

    /**
     * moveCamera throws IllegalStateException before the map has been laid out, for example with a
     * bounds update. The update is then deferred to the map-loaded callback; a later deferral
     * replaces an earlier one, because the map holds a single such callback.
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
     * Same fallback as safeMoveCamera, except that the deferred update is animated.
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
     * The result comes back as REQ_POINT_CHECK, after which pending actions run and the map
     * reloads. An empty id starts nothing.
     */
    private void launchPointCheck(String pointId) {
        if (Strings.isNullOrEmpty(pointId)) {
            return;
        }

        Intent intent = PointCheckActivity.getLaunchIntent(this, pointId);
        startActivityForResult(intent, REQ_POINT_CHECK);
    }

    /**
     * The result comes back as REQ_SCENARIO, which reruns pending actions, including any left over
     * from a load_scenario action, and reloads the map. An empty id starts nothing.
     */
    private void launchScenario(String scenarioId) {
        if (Strings.isNullOrEmpty(scenarioId)) {
            return;
        }

        Intent intent = ScenarioActivity.getLaunchIntent(this, scenarioId);
        startActivityForResult(intent, REQ_SCENARIO);
    }

    /**
     * Among points not yet triggered, picks the one with a location trigger whose radius contains
     * the fix and whose distance is smallest; distanceTo measures metres. For example, if A is 12
     * m away with radius 20 and B is 8 m away with radius 10, both match and B wins. At most one
     * point triggers per fix, and a triggered point is skipped afterwards.
     */
    private void checkLocationTriggers() {
        if (mCurrentLocation != null && mPoints != null) {
            MapPoint triggeredPoint = null;
            double minDistance = Double.MAX_VALUE;
            for (MapPoint point: mPoints.values()) {
                if (point.triggered || point.triggers == null) {
                    continue;
                }

                for (MapPoint.Trigger trigger : point.triggers) {
                    if ("location".equals(trigger.type)) {
                        double distance = mCurrentLocation.distanceTo(point.location);
                        if (distance <= trigger.distance && distance < minDistance) {
                            triggeredPoint = point;
                            minDistance = distance;
                        }
                    }
                }
            }
            if (triggeredPoint == null) {
                return;
            }

            // Sound and vibration play unless mTriggeredPoint already names this point.
            if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(triggeredPoint._id)) {
                mSoundPlayer.play(R.raw.point_triggered, 1);
                VibrationUtil.vibratePattern(this, 0, 100);
            }

            triggerPoint(triggeredPoint);

            final String markerId = mMarkerIndexer.get(triggeredPoint._id);
            focusOnMarker(mPointMarkers.getMarker(markerId));

            // Same follow-up as a marker tap: card points are only focused, and other points open
            // a check or their scenario.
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
    }

    /**
     * Beacon counterpart of checkLocationTriggers. Only triggers with the beacon's MAC count, the
     * beacon's reported distance replaces the distance to the fix, and a trigger distance of 0
     * matches at any range. For a beacon 5 away, a trigger at 3 fails while a trigger at 0
     * matches.
     */
    private void checkBeaconTrigger(Beacon beacon) {
        if (beacon != null && mPoints != null) {
            MapPoint triggeredPoint = null;
            double minDistance = Double.MAX_VALUE;
            for (MapPoint point: mPoints.values()) {
                if (point.triggered || !point.hasBeaconTrigger()) {
                    continue;
                }

                for (MapPoint.Trigger trigger : point.triggers) {
                    if (!"beacon".equals(trigger.type) || !beacon.getMacAddress().equals(trigger.macAddress)) {
                        continue;
                    }
                    double distance = beacon.getDistance();
                    if ((trigger.distance == 0 || distance <= trigger.distance) && distance < minDistance) {
                        triggeredPoint = point;
                        minDistance = distance;
                    }
                }
            }
            if (triggeredPoint == null) {
                return;
            }

            if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(triggeredPoint._id)) {
                mSoundPlayer.play(R.raw.point_triggered, 1);
                VibrationUtil.vibratePattern(this, 0, 100);
            }

            triggerPoint(triggeredPoint);

            final String markerId = mMarkerIndexer.get(triggeredPoint._id);
            focusOnMarker(mPointMarkers.getMarker(markerId));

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
    }

    /**
     * Checks timers and then reposts itself while the handler exists; onPause removes it from the
     * queue.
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
     * A started, untriggered timer fires once its duration in seconds has passed. Duration 90
     * started 95,000 ms ago gives 90,000 − 95,000 < 0, so it fires. It is then marked triggered
     * and reported, written back with the experience, and its actions are queued and run.
     */
    private void checkTimers() {
        if (mCurrentExperience != null && mCurrentExperience.timers != null) {
            for (Timer timer : mCurrentExperience.timers.values()) {
                if (timer.startTime > 0 && !timer.triggered) {
                    long currentTime = System.currentTimeMillis();
                    long delta = currentTime - timer.startTime;
                    if (timer.duration * 1000 - delta > 0) {
                        continue;
                    }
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
    }

    /**
     * Counts checked points over all track points, then fires each active event whose conditions
     * hold. A triggered event fires again only if it repeats, so a repeating event fires on every
     * call while its conditions hold. Only 'points_checked' conditions are evaluated, and others
     * count as met. For example, a condition of 3 with only 2 points checked skips the event.
     */
    private void checkEvents() {
        if (mCurrentTrack == null || mCurrentTrack.events == null) {
            return;
        }

        int completedPoints = 0;
        if (mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.checked) {
                    completedPoints++;
                }
            }
        }

        for (Event event : mCurrentTrack.events) {
            if (!event.active) {
                continue;
            }
            if (event.triggered && !event.repeat) {
                continue;
            }

            boolean conditionsMatched = true;
            if (event.conditions != null) {
                for (Condition condition : event.conditions) {
                    if ("points_checked".equals(condition.type) && completedPoints < condition.number) {
                        conditionsMatched = false;
                        break;
                    }
                }
            }
            if (!conditionsMatched) {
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

    /**
     * Drains the shared pending queue in order, removing each action before acting on it. Score,
     * point and timer actions take effect at once, point actions request a single map reload at
     * the end, and unknown types are dropped. load_scenario and load_track save the rest and
     * return. For [add_score, load_scenario X, enable_point], it adds the score, saves
     * [enable_point] and opens X.
     */
    public void handlePendingActions() {
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) {
            actions = new LinkedList<Action>();
        }

        Iterator<Action> iterator = actions.iterator();
        boolean refreshMap = false;
        while (iterator.hasNext()) {
            Action action = iterator.next();
            if ("load_scenario".equals(action.type)) {
                iterator.remove();
                // An action with an empty scenario id is dropped and processing carries on.
                if (Strings.isNullOrEmpty(action.scenario)) continue;
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario);
                return;
            } else if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score);
                iterator.remove();
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                refreshMap = true;
                iterator.remove();
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                refreshMap = true;
                iterator.remove();
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                refreshMap = true;
                iterator.remove();
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                refreshMap = true;
                iterator.remove();
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                refreshMap = true;
                iterator.remove();
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                refreshMap = true;
                iterator.remove();
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                refreshMap = true;
                iterator.remove();
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                refreshMap = true;
                iterator.remove();
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                // Timer actions reload the experience so that checkTimers sees the changed timers.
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
                // Switching tracks ends processing without a map reload, and loadTrack(Track)
                // hands over to the matching activity.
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

        if (refreshMap) {
            loadMap();
        }
    }

    /**
     * Makes the track current, reports it and launches the activity for its type. For a QR-code
     * visit track this activity is relaunched and receives onNewIntent. For every other type,
     * including an unrecognised one, it finishes with RESULT_OK.
     */
    private void loadTrack(Track track) {
        DataProvider.setCurrentTrack(track._id);
        SessionProvider.reportTrackLoadedEvent(track);
        boolean finish = true;
        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(track.type)) {
            launch(this);
            finish = false;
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
        if (finish) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Passes the known codes to the scanner, or null when the track has none. The scanned text
     * returns in onActivityResult under REQ_QRCODE.
     */
    private void launchQRCodeActivity() {
        ArrayList<String> qrCodes = null;
        if (mQRCodes != null && mQRCodes.size() > 0) {
            qrCodes = new ArrayList<>(mQRCodes.keySet());
        }

        Intent intent = QRCodeActivity.getLaunchIntent(this, qrCodes);
        startActivityForResult(intent, REQ_QRCODE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        } else if (v.getId() == R.id.fab_qrcode) {
            launchQRCodeActivity();
        }
    }

    /**
     * Rebuilds the floating menu from the track. With no items both buttons are hidden; one item
     * turns the anchor button into that item; several fill the FAB menu and anchor it to that
     * button. Icons download asynchronously, replacing the placeholder and clearing the tint so
     * the bitmap keeps its own colours.
     */
    private void loadMenu() {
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
                    String res = !Strings.isNullOrEmpty(item.icon) ? item.icon : Theme.getInstance().resIconMenu;
                    if (!Strings.isNullOrEmpty(res)) {
                        try {
                            String resourceId = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(res));
                            if (resourceId != null) {
                                ResourceLoader.downloadFile(this, resourceId).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        if (file != null) {
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(drawable);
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
                                LinkedList<Action> actions = DataProvider.getPendingActions();
                                if (actions == null) {
                                    actions = new LinkedList<Action>();
                                }
                                // The item's action goes to the front of the queue, so it runs
                                // before any actions already pending.
                                actions.addFirst(item.action);
                                DataProvider.setPendingActions(actions);

                                handlePendingActions();
                            }
                        }
                    });
                    mSingleButtonMenu.setVisibility(View.VISIBLE);
                    mMenu.setVisibility(View.GONE);
                } else {
                    ArrayList<FABMenuItem> menuItems = new ArrayList<>();
                    for (int i = 0; i < mCurrentTrack.menu.size(); i++) {
                        menuItems.add(generateMenuFab(mCurrentTrack.menu.get(i), i));
                    }
                    mMenu.setMenuItems(menuItems);
                    mMenu.setVisibility(View.VISIBLE);

                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
                    mSingleButtonMenu.setVisibility(View.VISIBLE);
                    if (!Strings.isNullOrEmpty(Theme.getInstance().resIconMenu)) {
                        try {
                            String resourceId = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resIconMenu));
                            if (resourceId != null) {
                                ResourceLoader.downloadFile(this, resourceId).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File file) {
                                        if (file != null) {
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(drawable);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }
                    // bindAnchorView ties the menu to the single button, and the menu background
                    // uses the theme's accent colour.
                    mMenu.bindAnchorView(mSingleButtonMenu);
                    mMenu.setMenuBackgroundColor(Theme.getInstance().colorAccent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading menu", e);
        }
    }

    /**
     * Creates a menu entry with the placeholder icon and its index as the id. The icon is swapped
     * in when the download finishes, so it may change after the menu is shown.
     */
    private FABMenuItem generateMenuFab(MenuItem item, int order) {
        final FABMenuItem button = new FABMenuItem(order, item.label, ContextCompat.getDrawable(this, R.drawable.ic_menu));
        final String iconRes = !Strings.isNullOrEmpty(item.icon) ? item.icon : Theme.getInstance().resIconMenu;
        if (!Strings.isNullOrEmpty(iconRes)) {
            try {
                String resourceId = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(iconRes));
                if (resourceId != null) {
                    ResourceLoader.downloadFile(this, resourceId).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (file != null) {
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                button.setIconDrawable(drawable);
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

    /**
     * position indexes the track's menu list, matching the order given to generateMenuFab. The
     * item's action is queued first and run at once.
     */
    @Override
    public void onMenuItemSelected(View clickedView, int position) {
        MenuItem item = mCurrentTrack.menu.get(position);
        if (item == null || item.action == null) {
            return;
        }

        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) {
            actions = new LinkedList<Action>();
        }
        actions.addFirst(item.action);
        DataProvider.setPendingActions(actions);

        handlePendingActions();
    }

    @Override
    public void onExpand() {
        if (mInfoListFragment != null) {
            mInfoListFragment.hide();
        }
    }

    @Override
    public void onCollapse() {

    }

    /**
     * Starts location updates when the location settings are satisfied, otherwise asks the user to change them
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
                    // Shows the system dialog for changing settings. An accepted change returns as
                    // REQ_LOCATION_SETTINGS, which starts location updates.
                    status.startResolutionForResult(QRCodeVisitTrackActivity.this, REQ_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            // In this case no location updates are requested.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    /**
     * Reports the session, then handles the result by request code. A scanned code opens its
     * scenario, Bluetooth results either scan or ask again, scenario and point-check returns rerun
     * actions and reload the map, accepted settings start updates, and a confirmed lock screen
     * leaves the experience.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();

        if (requestCode == REQ_QRCODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("result_code")) {
                String code = data.getStringExtra("result_code");
                if (mQRCodes != null) {
                    // A code not listed in the track maps to null and is ignored.
                    String scenario = mQRCodes.get(code);
                    if (scenario != null) {
                        launchScenario(scenario);
                    }
                }
            }

        } else if (requestCode == BluetoothClient.REQUEST_ENABLE_BLUETOOTH) {
            // Result of the bluetooth enabling request
            if (resultCode == Activity.RESULT_OK) {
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
        } else if (requestCode == REQ_LOCATION_SETTINGS && resultCode == Activity.RESULT_OK) {
            startLocationUpdates();
        } else if (requestCode == REQ_LOCK && resultCode == Activity.RESULT_OK) {
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // If a pending action switched tracks, another activity is taking over, so events and
        // timers are not checked here.
        if (mCurrentTrack != null && !mCurrentTrack._id.equals(DataProvider.getCurrentTrack())) {
            return;
        }

        checkEvents();
        checkTimers();
    }

    /**
     * Intercepts the hardware back button to display a warning
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not finish the activity directly. It closes an open menu or asks for
        // confirmation, and the key is consumed either way.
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

    /**
     * Intercepts the hardware back button to display a warning
     */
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

    /**
     * Stopping goes through the lock activity when lock task mode is on and completes on REQ_LOCK;
     * otherwise the experience is marked not to continue and the experience list opens. The
     * buttons are themed after show, since the dialog's buttons exist only from then on.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AdminUtils.isLockTaskModeEnabled(QRCodeVisitTrackActivity.this)) {
                            AdminUtils.launchLockActivityForResult(QRCodeVisitTrackActivity.this, REQ_LOCK, true);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(QRCodeVisitTrackActivity.this, false);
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
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Turns each Bluetooth position into an android Location with provider 'bluetooth' and feeds
     * it to onLocationChanged. Beacon fixes therefore move the marker and fire location triggers
     * like other fixes.
     */
    private net.melvirix.android.location.bluetooth.location.LocationListener mBeaconLocationListener = new net.melvirix.android.location.bluetooth.location.LocationListener() {

        @Override
        public void onLocationUpdated(LocationProvider provider, Location location) {
            android.location.Location loc = new android.location.Location("bluetooth");
            loc.setLatitude(location.getLatitude());
            loc.setLongitude(location.getLongitude());
            loc.setAltitude(location.getAltitude());
            QRCodeVisitTrackActivity.this.onLocationChanged(loc);
        }
    };

    /**
     * Receives updates only for beacons that pass the MAC filter set in startBluetooth, and checks
     * beacon triggers for each one.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: "  + beacon.getMacAddress()
                    + " distance: " + beacon.getDistance());
            checkBeaconTrigger(beacon);
        }
    };

    /**
     * Sorts ascending by order: 2 against 5 gives −3, so 2 comes first. Collections.sort is
     * stable, so points with equal orders keep their input order.
     */
    private static class PointOrderComparator implements Comparator<MapPoint> {

        @Override
        public int compare(MapPoint o1, MapPoint o2) {
            return o1.order - o2.order;
        }
    }

    /**
     * Animates the camera once the map has loaded, used when {@code GoogleMap#animateCamera(CameraUpdate)}
     * fails because the map is not ready yet
     */
    private static class MapLoadedCameraAnimateCallback implements GoogleMap.OnMapLoadedCallback {

        /**
         * The map and the update captured when the move was deferred; the update runs unchanged
         * once the map finishes loading.
         */
        final GoogleMap map;
        final CameraUpdate cameraUpdate;

        MapLoadedCameraAnimateCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        @SuppressWarnings("MissingPermission")
        @Override
        public void onMapLoaded() {

            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Moves the camera once the map has loaded, used when {@code GoogleMap#moveCamera(CameraUpdate)}
     * fails because the map is not ready yet
     */
    private static class MapLoadedCameraMoveCallback implements GoogleMap.OnMapLoadedCallback {

        /**
         * The map and the update captured when the move was deferred; the update runs unchanged
         * once the map finishes loading.
         */
        final GoogleMap map;
        final CameraUpdate cameraUpdate;

        MapLoadedCameraMoveCallback(GoogleMap map, CameraUpdate cameraUpdate) {
            this.map = map;
            this.cameraUpdate = cameraUpdate;
        }

        @SuppressWarnings("MissingPermission")
        @Override
        public void onMapLoaded() {

            map.moveCamera(cameraUpdate);
        }
    }
}
