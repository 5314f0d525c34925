/*
 * Shows the current adventure track on a Google map and runs its game rules. Points become
 * triggered by GPS or Bluetooth beacon distance, or act on a tap; they are then checked directly
 * or through a point check screen, and may launch a scenario. Setup runs in onCreate and again in
 * onNewIntent. onResume starts the compass, the one-second timer poll, location updates and beacon
 * scanning, and onPause stops them; location updates begin only after permission, a Play services
 * connection and a settings check. Timers, track events and menu taps all push actions into
 * DataProvider's pending queue, which handlePendingActions drains, reloading map content through
 * loadMap when points change.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import games.explor.android.fabmenu.model.FABMenuItem;
import games.explor.android.fabmenu.view.FABMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.AdventureTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.sensor.CompassSensor;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.map.PointFilterFragment;
import net.melvirix.android.jade.ui.fragments.track.AdventureFooterFragment;
import net.melvirix.android.jade.ui.fragments.track.AdventureHeaderFragment;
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
 * Implements the map, Play services, location, compass, footer, filter and FAB menu callbacks
 * itself, so each listener registration below passes this activity.
 */
public class AdventureTrackActivity extends BaseActivity implements OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>,
		PointFilterFragment.Callbacks, AdventureFooterFragment.Callback, LocationListener,
		CompassSensor.HeadingListener, View.OnClickListener, OnFABMenuSelectedListener {

    private static final String TAG = "AdventureTrackActivity";

    /**
     * Milliseconds between runs of mCheckTimers. Because checkTimers counts durations in seconds,
     * a timer ends within about one second of its deadline.
     */
    private static final int TIMERS_CHECK_INTERVAL = 1000;

    /**
     * Request codes that onActivityResult uses to tell apart results from the point check screen,
     * the scenario screen, the location settings dialog and the lock activity;
     * onRequestPermissionsResult matches REQ_PERMISSIONS_LOCATION.
     */
    private static final int REQ_POINT_CHECK = 4444;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCK = 5555;

    /**
     * Route width multiplier used when neither the route nor its segment gives a positive width;
     * loadRoutes multiplies it by the map_polyline_width dimension.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    /**
     * Map padding kept even before the map exists, so onMapReady can apply the latest header and
     * footer heights; both setMapInsets overloads update it.
     */
    private Rect mMapInsets = new Rect();

    private View mExtraUi;
    private AdventureHeaderFragment mHeaderFragment;
    private SupportMapFragment mMapFragment;
    private AdventureFooterFragment mFooterFragment;
    /**
     * mMenu is the expandable menu used when the track has two or more menu items, anchored to
     * mSingleButtonMenu; with exactly one item, mSingleButtonMenu alone runs that item's action.
     */
    private FABMenu mMenu;
    private FloatingActionButton mSingleButtonMenu;
    private FloatingActionButton mFabMyLocation;

    private PointFilterFragment mFilterFragment;
    /**
     * Visible points of the whole track in track order, ignoring the tag filter; focusOnMarker
     * looks up a point's footer index here.
     */
    private List<MapPoint> mFooterPoints;

    private GoogleMap mMap;
    private MapScaleView mMapScale;
    /**
     * Marker focused last. A second tap on this same marker acts on its point instead of only
     * focusing it.
     */
    private Marker mActiveMarker;
    /**
     * mPointMarkers holds one marker per active point and receives click callbacks;
     * mNeutralMarkers holds only the user location marker and swallows its clicks.
     */
    private MarkerManager.Collection mPointMarkers;
    private MarkerManager.Collection mNeutralMarkers;
    /**
     * mPointIndexer maps marker id to point id and mMarkerIndexer maps point id back to marker id.
     * mPoints holds only the points that got a marker in the last loadTrack, so proximity triggers
     * consider only active, filtered-in points with a location.
     */
    private HashMap<String, String> mPointIndexer;
    private HashMap<String, String> mMarkerIndexer;
    private HashMap<String, MapPoint> mPoints;
    /**
     * Overlays, polylines and tile providers added by the last load. loadMap replaces these lists
     * with new instances, which lets late download callbacks see that their captured list is
     * stale.
     */
    private ArrayList<TileOverlay> mTileOverlays;
    private ArrayList<GroundOverlay> mGroundOverlays;
    private ArrayList<Polyline> mSegments;
    private MarkerManager mMarkerManager;
    private ArrayList<CachedTileProvider> mTileProviders;
    /**
     * Created lazily on the first fix after each clearMap, which resets it to null.
     */
    private Marker mLocationMarker;

    private android.location.Location mCurrentLocation;
    private LatLng mCurrentLatLng;
    /**
     * Compass heading of the last reading that was not marked unreliable.
     */
    private float mCurrentHeading;

    /**
     * Follow modes cycle through onMyLocationButtonClick: not following, following position, then
     * following position and heading. mPermissionRequested keeps onResume from asking for location
     * permission more than once per activity instance.
     */
    private boolean mMyLocationEnabled;
    private boolean mFollowing;
    private boolean mFollowingHeading;
    private boolean mPermissionRequested;

    /**
     * Built once per instance by buildGoogleApiClient with enableAutoManage, so Play services
     * connects and disconnects it with this activity's lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Filter chosen in PointFilterFragment; while null, loadTrack passes every track point to
     * loadPoints.
     */
    private PointFilter mFilter;

    private ViewGroup mContainer;
    private Handler mHandler;
    private SoundPlayer mSoundPlayer;
    private CompassSensor mCompassSensor;

    private AdventureTrack mCurrentTrack;
    private Experience mCurrentExperience;
    private MapPoint mTriggeredPoint;

    /**
     * Converts each Bluetooth positioning fix into an android.location.Location with provider name
     * "bluetooth". Only latitude, longitude and altitude are copied. It is then fed through
     * onLocationChanged, so beacon positioning drives the same camera, marker and location-trigger
     * logic as GPS.
     */
    private net.melvirix.android.location.bluetooth.location.LocationListener mBeaconLocationListener = new net.melvirix.android.location.bluetooth.location.LocationListener() {
        @Override
        public void onLocationUpdated(LocationProvider provider, Location location) {
            android.location.Location l = new android.location.Location("bluetooth");
            l.setLatitude(location.getLatitude());
            l.setLongitude(location.getLongitude());
            l.setAltitude(location.getAltitude());
            onLocationChanged(l);
        }
    };

    /**
     * Receives updates only for beacons that pass the MAC address filter set in startBluetooth,
     * and tests each one against the points' beacon triggers.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());

            checkBeaconTrigger(beacon);
        }
    };

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, AdventureTrackActivity.class);
    }

	/**
	 * CLEAR_TOP together with SINGLE_TOP reuses an instance already on the task and delivers the
	 * intent to onNewIntent instead of creating a new activity; loadTrack(Track) relies on this
	 * when switching to another adventure track.
	 */
	public static void launch(Context context) {
		Intent intent = getLaunchIntent(context);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * Binds views and fragments and requests the map asynchronously; onMapReady does the map
	 * loading later. It then loads the current experience and track. With no current experience it
	 * opens the experience list and finishes, and with no adventure track it just finishes, before
	 * any theme, header or menu work.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adventure_track);

        mHandler = new Handler();
        mSoundPlayer = new SoundPlayer(this);
        mCompassSensor = new CompassSensor();
        mCompassSensor.setHeadingListener(this);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = (MapScaleView) findViewById(R.id.mapscale);
        mMenu = (FABMenu) findViewById(R.id.fab_menu);
        mSingleButtonMenu = (FloatingActionButton) findViewById(R.id.fab_menu_item);
        mFabMyLocation = (FloatingActionButton) findViewById(R.id.fab_my_location);

        mMenu.setOnFABMenuSelectedListener(this);

        mHeaderFragment = (AdventureHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.adventure_header);
	    mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	    // The map arrives in onMapReady, which can run after the rest of onCreate, so nothing here
	    // touches mMap.
	    mMapFragment.getMapAsync(this);
        mFilterFragment = (PointFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
	    // The filter stays hidden until loadTrack finds at least one tag. commitAllowingStateLoss
	    // avoids the exception a plain commit throws after state is saved, and any other failure
	    // is only logged.
	    try {
		    getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
	    } catch (Exception e) {
		    Log.e(TAG, "Error hiding filter fragment", e);
	    }
	    mFooterFragment = (AdventureFooterFragment) getSupportFragmentManager().findFragmentById(R.id.adventure_footer);
        // The footer stays hidden until loadPoints finds visible points to list.
        mFooterFragment.hide();

        mFabMyLocation.setOnClickListener(this);

	    // Fragment views may not be measured yet, giving zero heights here; onFooterSizeChanged
	    // recomputes the insets once the footer reports its size.
	    updateMapInset();

        mCurrentExperience = DataProvider.getCurrentExperience();
        if (mCurrentExperience == null) {
        	ExperiencesActivity.launch(this,false);
            finish();
            return;
        }

        // refreshTrack leaves mCurrentTrack null only when the current id never resolved to an
        // AdventureTrack.
        refreshTrack();
        if (mCurrentTrack == null) {
        	finish();
        	return;
        }

	    // Theme is a shared singleton. It is loaded from the experience's theme only when its
	    // colors or resources are not yet initialized, so a theme set up earlier is kept.
	    if (mCurrentExperience != null && mCurrentExperience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
		    Theme.getInstance().init(this);
		    Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
		    Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
	    }

        // A start time of zero or less is replaced with the current time and saved, so later
        // openings keep the first start.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }
        if (mCurrentTrack.showScale) {
	        mMapScale.setVisibility(View.VISIBLE);
        } else {
	        mMapScale.setVisibility(View.GONE);
        }

        // Pending actions run before the header and menu are built; a load_scenario or load_track
        // action may start another activity from here.
        handlePendingActions();

        initHeader();
        updateHeader();
	    loadMenu();

	    SessionProvider.reportSession();

        // Events whose conditions already hold fire as soon as the track opens.
        checkEvents();
    }

	/**
	 * Runs when launch() brings this existing instance to the top, for example after a load_track
	 * action naming another adventure track. It repeats onCreate's track setup against whatever
	 * DataProvider now reports as current. If the new current track is not an AdventureTrack,
	 * refreshTrack keeps the previous mCurrentTrack. mCurrentExperience is not re-read directly
	 * here; updateHeader refreshes it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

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

		// Before onMapReady there is no map; onMapReady calls loadMap itself once it arrives.
		if (mMap != null) {
			loadMap();
		}
		if (mCurrentTrack.showScale) {
			mMapScale.setVisibility(View.VISIBLE);
		} else {
			mMapScale.setVisibility(View.GONE);
		}

		handlePendingActions();

		initHeader();
		updateHeader();
		loadMenu();

		SessionProvider.reportSession();

		checkEvents();
	}

	/**
	 * Registers everything onPause undoes: compass, sound, the timer poll and Bluetooth. Location
	 * starts only when the permission is held. In that case the auto-managed client connects, and
	 * onConnected continues to the settings check.
	 */
	@Override
    protected void onResume() {
        System.gc();
        super.onResume();

        Config.getInstance().fetch();

        mCompassSensor.onResume(this);

        loadSounds();
        updateHeader();

        // Starts the self-rescheduling timer poll; onPause removes it, so timers are checked only
        // while resumed.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

	    // From here permission is requested at most once per instance; onMapReady can request it
	    // again.
	    if (checkPermissions()) {
		    setMyLocationEnabled(true);
            buildGoogleApiClient();
	    } else if (!mPermissionRequested) {
		    mPermissionRequested = true;
		    Log.i(TAG, "Requesting permissions needed for this app.");
		    requestPermissions();
	    }

        if (isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    /**
     * Beacon callbacks and scanning stop first, so no beacon trigger fires while paused.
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
        // Passing null removes every pending runnable and message, including the timer poll and
        // delayed camera moves posted by onCameraIdle.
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

		Theme.getInstance().applyPrimary(mFabMyLocation);

	}

	/**
	 * Stores the filter and rebuilds the map. The footer still lists every visible point, because
	 * loadPoints builds it from the unfiltered track.
	 */
	@Override
    public void onFilterChanged(PointFilter filter) {
        mFilter = filter;
        loadMap();
	}

    /**
     * Builds the client only if none exists. enableAutoManage has Play services connect and
     * disconnect it with this activity and report unresolved failures to onConnectionFailed.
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
     * Shows an indefinite snackbar whose action asks the system to enable Bluetooth.
     * onActivityResult handles BluetoothClient.REQUEST_ENABLE_BLUETOOTH by scanning on success or
     * showing this snackbar again.
     */
    private void requestBluetooth() {
        if (mContainer != null) {
            Snackbar snackbar = Snackbar.make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothClient.requestBluetoothEnabling(AdventureTrackActivity.this);
                }
            });
            snackbar.show();
        }
    }

    /**
     * Each requested permission is handled separately. A denial that may still be asked again
     * shows the rationale snackbar, a permanent denial shows a link to the app settings, and a
     * grant builds the Play services client. The my-location button is not shown from here;
     * setMyLocationEnabled does that in onResume and onMapReady.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION:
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
    }

    /**
     * The retry action does nothing without the location permission. With it, the action shows the
     * location button, builds the client if it is missing and connects it explicitly.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Exception while connecting to Google Play services: " + connectionResult.getErrorMessage());
        if (mContainer != null) {
            Snackbar.make(mContainer, "Error connecting to Google Play Services", Snackbar.LENGTH_INDEFINITE)
                    .setAction("retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
     * Location updates are not requested yet. The settings check answers in onResult, which starts
     * them only when the settings are satisfied.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient connected");
        checkLocationSettings();
    }

	private boolean checkPermissions() {
		// Check if the FINE_LOCATION permission is available.
		return PermissionUtils.checkFineLocationPermission(this);
	}

	private void requestPermissions() {
    	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSIONS_LOCATION);
	}

	/**
	 * Shows "Settings" snackbar to allow user to enable permissions in the Settings screen.
	 * Show when user denies permission with "NEVER ASK AGAIN".
	 */
	private void showLinkToSettingsSnackbar() {
		if (mContainer == null) {
			return;
		}
		Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.action_settings,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Build intent that displays the App settings screen.
								Intent intent = new Intent();
								intent.setAction(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package",
										getPackageName(), null);
								intent.setData(uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						})
				.show();
	}

	/**
	 * Shows a snackbar to allow the user to request the required permissions.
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
						ActivityCompat.requestPermissions(AdventureTrackActivity.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								REQ_PERMISSIONS_LOCATION);
					}
				})
				.show();
	}

    /**
     * True when the experience defines any beacons, which feed Bluetooth positioning, or when any
     * track point has a beacon trigger; otherwise onResume skips Bluetooth entirely.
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
     * Builds two inputs for the Bluetooth library. A MAC-to-location map comes from the experience
     * beacons and feeds positioning. A MAC list comes from those beacons and from point beacon
     * triggers and filters beacon updates. A beacon missing its MAC or location is skipped, and
     * one that throws while being read is logged and skipped. Each registration has its own try,
     * so one failure does not stop the scan from starting.
     */
    private void startBluetooth() {
        LinkedHashMap<String, Location> locations = new LinkedHashMap<>();
        ArrayList<String> macAddresses = new ArrayList<>();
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
        if (mCurrentTrack != null && mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.triggers == null) {
                    continue;
                }
                // trigger.type is dereferenced with equals here, so every trigger of a point with
                // triggers must carry a type.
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
            MacAddressesBeaconFilter filter = new MacAddressesBeaconFilter(macAddresses);
            filter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(filter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }

        try {
            BluetoothPositioning.registerLocationListener(mBeaconLocationListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth positioning location listener", e);
        }

        // The scan is still attempted while Bluetooth is off. The snackbar lets the user enable
        // it, and onActivityResult starts scanning again on success.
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
     * Undoes startBluetooth step by step. Each step is isolated, so a failure to unregister one
     * listener still lets the scan stop.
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
	 * Applies insets stored before the map existed and creates the two marker collections that
	 * MarkerManager dispatches clicks to. It then loads track content and starts the permission
	 * and client flow. Neutral-marker clicks return true, so tapping the location marker opens no
	 * info window and leaves the camera alone.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);

		updateMapScale();
		mMarkerManager = new MarkerManager(mMap);
		mMap.setOnMarkerClickListener(mMarkerManager);
		mMap.setOnInfoWindowClickListener(mMarkerManager);

		mPointMarkers = mMarkerManager.newCollection();
		mNeutralMarkers = mMarkerManager.newCollection();

		mMap.setOnCameraMoveListener(this);
		mMap.setOnCameraIdleListener(this);
        mMap.setOnMapClickListener(this);

		mPointMarkers.setOnMarkerClickListener(this);
		mPointMarkers.setOnInfoWindowClickListener(this);
		mNeutralMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true;
			}
		});

		  // loadMap posts its work to the handler, so the content is built after this callback
		  // returns.
		  loadMap();

		  if (checkPermissions()) {
			  setMyLocationEnabled(true);
			  buildGoogleApiClient();
		  } else {
			  Log.i(TAG, "Requesting permissions needed for this app.");
			  requestPermissions();
		  }

			// Seeds the position from the system's last known fix, if any, so the marker and
			// triggers work before fused updates arrive.
			android.location.Location location = LocationUtils.getLastKnownLocation((LocationManager) getSystemService(LOCATION_SERVICE),1);
		  if (location != null) {
			  onLocationChanged(location);
		  }
	}

	/**
	 * Shared entry for fused, last-known and Bluetooth positions. It records the fix in the
	 * session and moves the camera when following: a jump to the base zoom on the very first fix,
	 * an animation afterwards. It then moves the location marker and evaluates location triggers,
	 * in that order.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {
		if (location == null) {
			return;
		}
		// Computed before mCurrentLocation is overwritten, so it is true only for the first fix
		// this instance receives.
		boolean firstLocation = mCurrentLocation == null;
		SessionProvider.updateLocation(location);
		mCurrentLocation = location;
		mCurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

		if (mFollowing) {
			if (firstLocation) {
				safeMoveCamera(mMap, CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, Config.getInstance().getMapBaseZoom()));
			} else {
				safeAnimateCamera(mMap, CameraUpdateFactory.newLatLng(mCurrentLatLng));
			}
		}

		updateCurrentLocationMarkers();
		checkLocationTriggers();

	}

	/**
	 * Readings marked unreliable are dropped and the last good heading is kept. A kept reading
	 * rotates the location marker, and in heading-follow mode it recentres the camera on the user
	 * with the map bearing equal to the heading.
	 */
	@Override
	public void onHeadingChanged(float heading, int accuracy) {

		boolean unreliable = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;
		if (unreliable) {
			return;
		}

		mCurrentHeading = heading;

		if (mLocationMarker != null) {
			mLocationMarker.setRotation(mCurrentHeading);
		}

		if (mFollowingHeading) {
			CameraPosition pos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(mCurrentHeading).build();
			safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(pos));
		}
	}

	/**
	 * Asks Play services whether device settings satisfy a high-accuracy request with the
	 * configured intervals; the answer arrives in onResult. A SecurityException is swallowed
	 * without logging, and other errors are logged.
	 */
	private void checkLocationSettings() {
		LocationRequest request = new LocationRequest();

		request.setInterval(Config.getInstance().getLocationRequestInterval());
		request.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		try {
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(request);
			LocationSettingsRequest settingsRequest = builder.build();
			PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, settingsRequest);
			result.setResultCallback(this);
		} catch (SecurityException e) {
		} catch (Exception e) {
			Log.e(TAG, "Error while requesting location updates", e);
		}
	}

	/**
	 * Delivers the fused provider's last location at once when there is one, then subscribes this
	 * activity with the same request that checkLocationSettings verified.
	 */
	private void startLocationUpdates() {
		LocationRequest request = new LocationRequest();

		request.setInterval(Config.getInstance().getLocationRequestInterval());
		request.setFastestInterval(Config.getInstance().getLocationRequestIntervalFastest());
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		try {
			android.location.Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (location != null) {
				onLocationChanged(location);
			}
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
		} catch (SecurityException e) {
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

	/**
	 * Shows or hides the floating my-location button and refreshes its icon; the map's own
	 * location layer is not touched.
	 */
	public void setMyLocationEnabled(boolean enabled) {
    	mMyLocationEnabled = enabled;
		updateMyLocationButton();
	}

	/**
	 * The heading icon appears only while following position without heading, the state in which
	 * the next tap turns on heading; in the other two modes the location icon appears.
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
     * Re-reads the current track from DataProvider. When the current id does not resolve to an
     * AdventureTrack, mCurrentTrack keeps its previous value, so callers' null checks only catch
     * the case where no adventure track was ever loaded.
     */
    private void refreshTrack() {
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null && track instanceof AdventureTrack) {
            mCurrentTrack = (AdventureTrack) track;
        }
    }

	/**
	 * Hides the footer right away, then on the handler clears the map, replaces every overlay and
	 * index collection with a new instance and rebuilds the track. Replacing the lists, not just
	 * clearing them, lets download callbacks from an earlier load see that their captured list is
	 * stale and drop their result. With no experience the map stays empty.
	 */
	private void loadMap() {
        if (mFooterFragment != null) {
            mFooterFragment.hide();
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

				if (mCurrentExperience == null) {
					return;
				}

				loadTrack();
                animateToBounds();
			}
		});
	}

	/**
	 * Rebuilds the map for the current track: zoom limits and camera bounds, base map type and
	 * style, overlays from the track's maps, route polylines, the tag filter and finally the point
	 * markers. It finishes the activity when no adventure track is available. While the map is not
	 * ready it stops after resetting mPoints.
	 */
	private void loadTrack() {

		mPoints = new HashMap<>();

		refreshTrack();
		if (mCurrentTrack == null) {
			finish();
			return;
		}

		if (mMap == null) {
			return;
		}

        // Limits from an earlier track are reset first; a zero or negative track value means no
        // limit on that side.
        mMap.resetMinMaxZoomPreference();
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }
		// LatLngBounds throws when the south-west latitude is north of the north-east one. Bad
		// bounds are therefore only reported, and the camera target stays unrestricted.
		if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
			try {
				LatLngBounds bounds = new LatLngBounds(new LatLng(mCurrentTrack.southWestBound.getLatitude(),
						mCurrentTrack.southWestBound.getLongitude()), new LatLng(mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude()));
                mMap.setLatLngBoundsForCameraTarget(bounds);
			} catch (Exception e) {
				CrashlyticsManager.logException(new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace());
			}
		}

		// The default is the styled normal map. A track with any maps switches to no base layer,
		// and a later "normal", "hybrid", "satellite" or "terrain" entry puts one back. Map ids
		// come from the track and definitions from the experience; ids without a definition are
		// skipped.
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
		if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

			for (String id : mCurrentTrack.maps.keySet()) {
				final Map map = mCurrentExperience.maps.get(id);
				// The overlay z-index is the track's level for this map, with negative levels
				// clamped to 0. For example, levels 2 and 1 draw the first overlay above the
				// second.
				final int level = mCurrentTrack.maps.get(id) > 0 ? mCurrentTrack.maps.get(id) : 0;

				if (map == null) {
					continue;
				}

				if ("ground".equals(map.type)) {
					if (!Strings.isNullOrEmpty(map.resource)) {
                        String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                        if (uri != null) {
                            // The ground image is downloaded asynchronously. The overlay is added
                            // when the file arrives unless the map was reloaded meanwhile, and a
                            // failed download leaves no overlay.
                            final ArrayList<GroundOverlay> groundOverlays = mGroundOverlays;
                            ResourceLoader.downloadFile(this, uri).setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    if (file != null && groundOverlays == mGroundOverlays) {
                                        try {
                                            LatLngBounds bounds = new LatLngBounds(new LatLng(map.southWestBound.getLatitude(),
                                                    map.southWestBound.getLongitude()), new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()));
                                            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromPath(file.getAbsolutePath());
                                            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions().image(bitmap).positionFromBounds(bounds).zIndex(level);
                                            mGroundOverlays.add(mMap.addGroundOverlay(groundOverlayOptions));
                                        } catch (Exception ee) {
                                            CrashlyticsManager.logException(new Throwable("Ground overlay not loaded: " + ee.getMessage()).fillInStackTrace());
                                        }
                                    }
                                }
                            });
                        }
					}
				}
				if ("tiles".equals(map.type)) {
					if (!Strings.isNullOrEmpty(map.resource)) {
						String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
						// Captures the current list so that a callback arriving after loadMap has
						// replaced it adds nothing. Each tile zip is wrapped in a
						// CachedTileProvider keyed by the map's resource id and kept in
						// mTileProviders, so clearMap can close it.
						final ArrayList<TileOverlay> tileOverlays = mTileOverlays;
						ResourceLoader.downloadFile(this, uri).setCallback(new FutureCallback<File>() {
							@Override
							public void onCompleted(Exception e, File f) {
								if (f != null && tileOverlays == mTileOverlays) {
									final DiskLruCache diskCache = MapUtils.openDiskCache(AdventureTrackActivity.this);
									ZipTileProvider zipTileProvider = new ZipTileProvider(f);
									CachedTileProvider tileProvider = new CachedTileProvider(String.valueOf(map.resource), zipTileProvider, diskCache);
									TileOverlayOptions tileOptions = new TileOverlayOptions().tileProvider(tileProvider).zIndex(level);
									mTileProviders.add(tileProvider);
									mTileOverlays.add(mMap.addTileOverlay(tileOptions));
								}
							}
						});
					}
				}
				if ("normal".equals(map.type)) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
				}

				if ("hybrid".equals(map.type)) {
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}

				if ("satellite".equals(map.type)) {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}

				if ("terrain".equals(map.type)) {
					mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
			}
		}

		loadRoutes(mCurrentTrack.routes);

		// Collects each distinct tag once, in first-seen order across points, for the filter
		// fragment; with no tags the filter is hidden.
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

		// Works on a copy of the track's point list; a set filter narrows it before markers are
		// built.
		List<MapPoint> points = mCurrentTrack.points != null ? new ArrayList<>(mCurrentTrack.points) : new ArrayList<MapPoint>();
		if (mFilter != null) {
			points = mFilter.filterPoints(points);
		}
		loadPoints(points);

	}

	/**
	 * Draws one polyline per route, using the experience segment the route names. A route is
	 * skipped when the experience has no segments, the segment id is unknown, or the segment has
	 * no points. A parse failure midway keeps the points read so far. Color comes from the route,
	 * else the segment, else the theme's primary color. An unparsable or absent color leaves 0,
	 * which also falls back to the theme, as does a parsed fully transparent color.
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
			if (segment.points == null || segment.points.size() <= 0) {
				continue;
			}

			List<LatLng> latLngs = new ArrayList<>();
			try {
				for (android.location.Location location : segment.points) {
					LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
					latLngs.add(latLng);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error occurred parsing segment", e);
				CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
			}

			// Nothing is drawn when not even the first segment point could be read.
			if (latLngs.size() == 0) {
				continue;
			}

			Resources res = getResources();
			int color = 0;
			String baseColor = route.color != null ? route.color : segment.color;
			if (!Strings.isNullOrEmpty(baseColor)) {
				try {
					color = Color.parseColor(baseColor);
				} catch (Exception e) {
					Log.e(TAG, "Error occurred parsing segment color", e);
				}
			}
			// Width is the route width if positive, else the segment width, else
			// DEFAULT_SEGMENT_WIDTH. It is multiplied by the map_polyline_width dimension, which
			// is first truncated to whole pixels. For example, a 2.5 px dimension and a width of 3
			// give 2 * 3 = 6.
			int width = route.width > 0 ? route.width : segment.width;
			width = (int) res.getDimension(R.dimen.map_polyline_width) * (width > 0 ? width : DEFAULT_SEGMENT_WIDTH);

			PolylineOptions options = new PolylineOptions().addAll(latLngs).zIndex(route.zIndex);
			options.color(color != 0 ? color : Theme.getInstance().colorPrimary).startCap(new RoundCap()).endCap(new RoundCap()).width(width);

			mSegments.add(mMap.addPolyline(options));
		}
	}

	/**
	 * Sorts the given points by order and hands the footer every visible point of the unfiltered
	 * track, starting at index 0. It then adds a marker for each active point with a location and
	 * registers it in mPoints and both indexers. Marker images are fetched with downloadFileSync,
	 * so building waits for each file before moving on to the next point.
	 */
	private void loadPoints(List<MapPoint> points) {
		if (points == null) {
			return;
		}
		IconGenerator labelIconGenerator = MapUtils.getLabelIconGenerator(this);

		// Sorting fixes the sequence in which markers are added.
		Collections.sort(points, new PointOrderComparator());

		// The footer lists visible points from the whole track in track order, unaffected by the
		// tag filter or by whether a point is active.
		List<MapPoint> allPoints = mCurrentTrack.points != null ? new ArrayList<>(mCurrentTrack.points) : new ArrayList<MapPoint>();
		Iterator<MapPoint> iterator = allPoints.iterator();
		while (iterator.hasNext()) {
			if (!iterator.next().visible) {
				iterator.remove();
			}
		}
		mFooterPoints = allPoints;
        if (mFooterPoints.size() > 0 && mFooterFragment != null) {
            mFooterFragment.show(mFooterPoints, 0);
        }

		for (MapPoint point : points) {
			if (point.active && point.location != null) {
				mPoints.put(point._id, point);

				int color = 0;
				MarkerOptions options = null;
				LatLng pos = new LatLng(point.location.getLatitude(), point.location.getLongitude());
				// Checked points use their "checked" marker config, then the theme's
				// checked-marker resource, then the bundled checked drawable; the two fallbacks
				// keep any tint parsed from the config. Unchecked points use the "normal" config.
				if (point.checked) {
					MapMarker markerCfg = (point.markers != null) ? point.markers.get("checked") : null;
					if (markerCfg != null) {
						if (!Strings.isNullOrEmpty(markerCfg.tint)) {
							try {
								color = Color.parseColor(markerCfg.tint);
							} catch (Exception e) {
								Log.e(TAG, "Error occurred parsing marker tint color", e);
							}
						}
						// An image resource takes precedence over a label. The config's size and
						// anchor apply only to image markers.
						if (!Strings.isNullOrEmpty(markerCfg.resource)) {
							try {
                                String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(markerCfg.resource));
                                if (uri != null) {
                                    File file = ResourceLoader.downloadFileSync(this, uri);
                                    if (file != null) {
                                        options = MapUtils.createIconMarker(this, pos, file.getAbsolutePath(), color, markerCfg.size);
                                        if (markerCfg.anchor != null) {
                                            options.anchor(markerCfg.anchor.x, markerCfg.anchor.y);
                                        }
                                    }
                                }
		} catch (Throwable e) {
			    Log.e(TAG, "Error while creating marker", e);
		}
						} else if (!Strings.isNullOrEmpty(markerCfg.label)) {
							options = MapUtils.createLabelMarker(labelIconGenerator, pos, markerCfg.label);
						}
					}
					if (options == null) {
						try {
							String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapCheckedMarker));
							if (uri != null) {
								File file = ResourceLoader.downloadFileSync(this, uri);
								if (file != null) {
									options = MapUtils.createIconMarker(this, pos, file.getAbsolutePath(), color, 1.0f);
								}
							}
						} catch (Throwable e) {
							Log.e(TAG, "Error while creating marker", e);
						}
					}
					if (options == null) {
						options = MapUtils.createIconMarker(this, pos, R.drawable.map_checked_marker, color, 1.0f);
					}
				} else {
					MapMarker markerCfg = (point.markers != null) ? point.markers.get("normal") : null;
					if (markerCfg != null) {
						if (!Strings.isNullOrEmpty(markerCfg.tint)) {
							try {
								color = Color.parseColor(markerCfg.tint);
							} catch (Exception e) {
								Log.e(TAG, "Error occurred parsing marker tint color", e);
							}
						}

						if (!Strings.isNullOrEmpty(markerCfg.resource)) {
							try {
								String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(markerCfg.resource));
								if (uri != null) {
									File file = ResourceLoader.downloadFileSync(this, uri);
									if (file != null) {
										options = MapUtils.createIconMarker(this, pos, file.getAbsolutePath(), color, markerCfg.size);
										if (markerCfg.anchor != null) {
											options.anchor(markerCfg.anchor.x, markerCfg.anchor.y);
										}
									}
								}
							} catch (Throwable e) {
								Log.e(TAG, "Error while creating marker", e);
							}
						} else if (!Strings.isNullOrEmpty(markerCfg.label)) {
							options = MapUtils.createLabelMarker(labelIconGenerator, pos, markerCfg.label);
						}
					}
				}

				// Generic fallback, both steps untinted: the theme's map marker file, then the
				// default icon. An unchecked point without a usable config lands here.
				if (options == null) {
					try {
						String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapMarker));
						if (uri != null) {
							File file = ResourceLoader.downloadFileSync(this, uri);
							if (file != null) {
								options = MapUtils.createIconMarker(this, pos, file.getAbsolutePath(), 0, 1.0f);
							}
						}
					} catch (Throwable e) {
						Log.e(TAG, "Error while creating marker", e);
					}
				}
				if (options == null) {
					options = MapUtils.createIconMarker(this, pos, 0, 1.0f);
				}

				// Hidden points still get an invisible marker and entries in mPoints and both
				// indexers, so proximity triggers still consider them.
				options.visible(point.visible);
				options.title(point.name);
				Marker marker = mPointMarkers.addMarker(options);

				// Both directions are stored: taps resolve a marker to its point, and triggers and
				// footer clicks resolve a point to its marker.
				mPointIndexer.put(marker.getId(), point._id);
				mMarkerIndexer.put(point._id, marker.getId());
			}
		}
	}


	/**
	 * Does nothing until onMapReady has created the collections. The marker is created on first
	 * use and afterwards only moved and rotated.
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
	 * Builds the user marker from the track's locationMarker config with the same precedence as
	 * point markers: image resource, then label. It then falls back to the theme's location marker
	 * file and finally to the built-in location icon. The tint applies only to the config image.
	 * The marker goes into mNeutralMarkers, so taps on it are swallowed.
	 */
	private Marker generateLocationMarker() {
	    MarkerOptions options = null;

        if (mCurrentTrack != null && mCurrentTrack.locationMarker != null) {

            int color = 0;
            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.tint)) {
                try {
                    color = Color.parseColor(mCurrentTrack.locationMarker.tint);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing marker tint color", e);
                }
            }

            if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.resource)) {
                try {
                    String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(mCurrentTrack.locationMarker.resource));
                    if (uri != null) {
                        File file = ResourceLoader.downloadFileSync(this, uri);
                        if (file != null) {
                            options = MapUtils.createIconMarker(this, mCurrentLatLng, file.getAbsolutePath(), color, mCurrentTrack.locationMarker.size);
                            if (mCurrentTrack.locationMarker.anchor != null) {
                                options.anchor(mCurrentTrack.locationMarker.anchor.x, mCurrentTrack.locationMarker.anchor.y);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
            } else if (!Strings.isNullOrEmpty(mCurrentTrack.locationMarker.label)) {
                options = MapUtils.createLabelMarker(MapUtils.getLabelIconGenerator(this), mCurrentLatLng, mCurrentTrack.locationMarker.label);
            }
        }

        if (options == null) {
            try {
                String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resMapLocationMarker));
                if (uri != null) {
                    File file = ResourceLoader.downloadFileSync(this, uri);
                    if (file != null) {
                        options = MapUtils.createMyLocationMarker(this, mCurrentLatLng, file.getAbsolutePath(), 0, 1.0f);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error while creating marker", e);
            }
        }
        if (options == null) {
            options = MapUtils.createMyLocationMarker(this, mCurrentLatLng, 0, 1.0f);
        }
        options.visible(true);

		return mNeutralMarkers.addMarker(options);
	}

	/**
	 * GoogleMap.clear removes every marker, overlay and polyline from the map, so the collections
	 * here are emptied to match, and mLocationMarker is dropped for regeneration. Tile providers
	 * are closed before their list is cleared. Each field is null-checked, so this also works
	 * before onMapReady or the first load.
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
	}

	/**
	 * Closes every provider in turn; IO errors are ignored so the remaining ones still close.
	 */
	private void closeTileProviders() {
        if (mTileProviders == null) {
            return;
        }
		for (int i = 0; i < mTileProviders.size(); i++) {
			try {
				mTileProviders.get(i).close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * The point-triggered sound is loaded in onResume and unloaded in onPause, matching the window
	 * in which triggers can fire.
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
	 * Passes the track's optional progress background, timer icon and score icon resources to the
	 * header; an empty id leaves the header's current value.
	 */
	private void initHeader() {
		if (mCurrentTrack != null && mHeaderFragment != null) {
			if (!Strings.isNullOrEmpty(mCurrentTrack.progressBackground)) {
				Resource resource= DataProvider.getResource(mCurrentTrack.progressBackground);
				mHeaderFragment.setProgressBackground(resource);
			}
			if (!Strings.isNullOrEmpty(mCurrentTrack.timerIcon)) {
				Resource resource= DataProvider.getResource(mCurrentTrack.timerIcon);
				mHeaderFragment.setTimerIcon(resource);
			}
			if (!Strings.isNullOrEmpty(mCurrentTrack.scoreIcon)) {
				Resource resource= DataProvider.getResource(mCurrentTrack.scoreIcon);
				mHeaderFragment.setScoreIcon(resource);
			}
		}
	}

	/**
	 * Re-reads the experience from DataProvider, which also refreshes mCurrentExperience for
	 * checkTimers and loadMap. Objectives is the count of checked points across the whole track.
	 * When the track names a timer that has started, the header counts from that timer's start
	 * with its duration as limit. Otherwise it counts from the experience start with a limit of 0.
	 */
	private void updateHeader() {
		if (mHeaderFragment == null) {
			return;
		}

        mCurrentExperience = DataProvider.getCurrentExperience();

		if (mCurrentTrack != null) {
            int checked = 0;
			if (mCurrentTrack.points != null) {
				for (MapPoint point : mCurrentTrack.points) {
					if (point.checked) {
						checked++;
					}
				}
			}
			mHeaderFragment.setObjectives(checked);

			Timer timer = null;
			if (!Strings.isNullOrEmpty(mCurrentTrack.timer) && mCurrentExperience != null) {
				timer = mCurrentExperience.timers.get(mCurrentTrack.timer);
			}

			if (timer != null && timer.startTime > 0) {
				mHeaderFragment.setStartTime(timer.startTime);
				mHeaderFragment.setTimeLimit(timer.duration);
			} else {
				mHeaderFragment.setStartTime(mCurrentExperience != null ? mCurrentExperience.startTime : 0);
				mHeaderFragment.setTimeLimit(0);
			}
		}
		mHeaderFragment.setScore(DataProvider.getScore());

	}

    /**
     * The first tap focuses a marker; tapping the already active marker acts on its point. A point
     * can be acted on once triggered or when it has a manual trigger. It is then marked triggered
     * and either sent to the point check screen, when it has a check and is unchecked, or marked
     * checked, reported only on its first check, saved, and its scenario launched. Returns true on
     * every path, so the map's default marker handling is skipped.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mActiveMarker != null && marker != null && mActiveMarker.equals(marker)) {
            MapPoint point = getPointForMarker(marker);
            if (point == null) {
                return true;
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
        } else {
            focusOnMarker(marker);
        }
        return true;
    }

	/**
	 * Applies the same rules as a second tap on the active marker, without requiring the marker to
	 * be active first.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		MapPoint point = getPointForMarker(marker);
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
     * Returns null for markers that are not point markers, such as the location marker, and before
     * the first load.
     */
    private MapPoint getPointForMarker(Marker marker) {
	    if (mPointIndexer == null || mPoints == null) {
		    return null;
	    }
        String pid = mPointIndexer.get(marker.getId());
        if (pid == null) {
            return null;
        }

        return mPoints.get(pid);
    }

	/**
	 * Opens the info window. For a point marker it also makes the marker active, moves the footer
	 * to the point when the point is listed there, and animates the camera to it.
	 */
	private void focusOnMarker(Marker marker) {
		marker.showInfoWindow();

		MapPoint point = getPointForMarker(marker);
		if (point != null) {
			mActiveMarker = marker;
			if (mFooterPoints != null){
				int selectedIdx = -1;
				for (int i = 0; i < mFooterPoints.size(); i++) {
					if (point._id.equals(mFooterPoints.get(i)._id)) {
						selectedIdx = i;
						break;
					}
				}

				if (mFooterFragment != null && selectedIdx != -1) {
					mFooterFragment.show(mFooterPoints, selectedIdx);
				}
			}
			safeAnimateCamera(mMap,  CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}

	/**
	 * Marks the point and saves the whole current track.
	 */
	private void triggerPoint(MapPoint point) {
		point.triggered = true;
		DataProvider.updateTrack(mCurrentTrack);
	}

    /**
     * Pads the extra UI by the footer's height and recomputes the map padding, so the map's centre
     * and controls sit between header and footer.
     */
    @Override
    public void onFooterSizeChanged(int left, int top, int right, int bottom) {
	    if (mExtraUi != null) {
        mExtraUi.setPadding(0, 0, 0, bottom - top);
	    }
	    updateMapInset();
    }

	/**
	 * Header and footer heights become the top and bottom map padding; each is zero until its view
	 * is measured.
	 */
	private void updateMapInset() {
			int headerHeight = mHeaderFragment != null ? mHeaderFragment.getView().getMeasuredHeight() : 0;
			int footerHeight = mFooterFragment != null ? mFooterFragment.getView().getMeasuredHeight() : 0;
		setMapInsets(0, headerHeight, 0, footerHeight);
	}

    /**
     * Resolves the point to its marker through mMarkerIndexer. mActiveMarker is cleared first, so
     * it stays null when the point has no marker, such as an inactive or filtered-out point.
     */
    @Override
    public void onFooterPointClicked(MapPoint point) {
       mActiveMarker = null;

	    if (point == null || mMarkerIndexer == null) {
			return;
		}

	    String markerId = mMarkerIndexer.get(point._id);
	    mActiveMarker = mPointMarkers.getMarker(markerId);

	    if (mActiveMarker == null) {
		    return;
	    }
	    focusOnMarker(mActiveMarker);
    }

	/**
	 * Stores the insets and applies them at once when the map exists; otherwise onMapReady applies
	 * them.
	 */
	public void setMapInsets(int left, int top, int right, int bottom) {
		mMapInsets.set(left, top, right, bottom);

		if (mMap != null) {
			mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right,
					mMapInsets.bottom);
		}
	}

	public void setMapInsets(Rect rect) {
		mMapInsets.set(rect.left, rect.top, rect.right, rect.bottom);

		if (mMap != null) {
			mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right,
					mMapInsets.bottom);
		}
	}

	/**
	 * The scale bar needs both zoom and the target's latitude, because map scale varies with
	 * latitude.
	 */
	private void updateMapScale() {
		if (mMap != null && mMapScale != null) {
			CameraPosition cameraPosition = mMap.getCameraPosition();
			mMapScale.update(cameraPosition.zoom, cameraPosition.target.latitude);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
	}

	@Override
	public void onCameraMove() {
		updateMapScale();
	}

	/**
	 * Runs after every camera stop, including stops this activity causes. While following, a
	 * camera left farther away than isCameraTooFar allows turns both follow modes off. Otherwise
	 * the camera is pulled back to the user: at once with the heading in heading mode, or after
	 * 2000 ms in position mode.
	 */
	@Override
	public void onCameraIdle() {
		if (!mFollowing || mCurrentLatLng == null) {
			return;
		}

		if (isCameraTooFar()) {
			mFollowing = false;
			mFollowingHeading = false;
			updateMyLocationButton();
		} else {
			if (mFollowingHeading) {
				CameraPosition pos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(mCurrentHeading).build();
				safeMoveCamera(mMap, CameraUpdateFactory.newCameraPosition(pos));
			} else {
				final CameraPosition pos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).build();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(pos));
                    }
                }, 2000L);
			}
		}
	}

	/**
	 * The allowed distance halves with each zoom level: edge = 1E07 / 2^zoom. For example, zoom 15
	 * gives 1E07 / 32768 ≈ 305 and zoom 16 about 153, compared with LocationUtils.distanceBetween
	 * from the user to the camera target. Returns false when the map, the camera position or a fix
	 * is missing, so following is not cancelled then.
	 */
	private boolean isCameraTooFar() {

		if (mMap == null) {
			return false;
		}

		CameraPosition position = mMap.getCameraPosition();

		if (position == null || mCurrentLocation == null) {
			return false;
		}

		double edge = (1E07 / Math.pow(2, position.zoom));
		double distance = LocationUtils.distanceBetween(mCurrentLatLng, position.target);

		return distance > edge;
	}

	/**
	 * Cycles modes: off, then following position at base zoom, then following position and
	 * heading, then position only again. Entering heading mode animates to base zoom and then to
	 * the user with bearing 0, built from the camera position at that moment; later compass
	 * readings set the bearing. Without a fix the tap does nothing, and without a map the mode
	 * stays the same.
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
				CameraPosition pos = CameraPosition.builder(mMap.getCameraPosition()).target(mCurrentLatLng).bearing(0f).build();
				safeAnimateCamera(mMap, CameraUpdateFactory.newCameraPosition(pos));
			}
		} else {
			mFollowingHeading = false;
		}

		updateMyLocationButton();
		return true;
	}

    /**
     * Fits the camera to every point in mPoints and every route vertex, using xlarge_margin
     * padding. With nothing included, build throws, which is caught and leaves the camera where it
     * is.
     */
    private void animateToBounds() {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        if (mPoints != null) {
            for(MapPoint point : mPoints.values()) {
                if (point.location != null) {
                    boundsBuilder.include(new LatLng(point.location.getLatitude(), point.location.getLongitude()));
                }
            }
        }

        if (mSegments != null) {
            for(Polyline segment : mSegments) {
                for(LatLng segmentPoint : segment.getPoints()) {
                    boundsBuilder.include(segmentPoint);
                }
            }
        }

        LatLngBounds bounds = null;
        try {
            bounds = boundsBuilder.build();
        } catch (Exception e) {}
        if (bounds != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
            // newLatLngBounds with padding throws IllegalStateException before the map has been
            // laid out; the camera helper below then defers the update.
            safeMoveCamera(mMap, CameraUpdateFactory.newLatLngBounds(bounds, padding));
        }
    }

	/**
	 * moveCamera throws IllegalStateException while the map has no size yet, and the update is
	 * then retried from the map-loaded callback. The map keeps a single loaded callback, so only
	 * the latest deferred update survives. Any other error is logged.
	 */
	private void safeMoveCamera(GoogleMap googleMap, CameraUpdate cameraUpdate) {
		try {
			googleMap.moveCamera(cameraUpdate);
		} catch (IllegalStateException e) {
			googleMap.setOnMapLoadedCallback(new MapLoadedCameraMoveCallback(googleMap, cameraUpdate));
		} catch (Throwable e) {
			Log.e(TAG, "Error moving map camera", e);
		}
	}

	/**
	 * Same deferral as the move helper above, but animating.
	 */
	private void safeAnimateCamera(GoogleMap googleMap, CameraUpdate cameraUpdate) {
		try {
			googleMap.animateCamera(cameraUpdate);
		} catch (IllegalStateException e) {
			googleMap.setOnMapLoadedCallback(new MapLoadedCameraAnimateCallback(googleMap, cameraUpdate));
		} catch (Throwable e) {
			Log.e(TAG, "Error animating map camera", e);
		}
	}

	/**
	 * The point check returns under REQ_POINT_CHECK; onActivityResult then drains pending actions
	 * and reloads the map.
	 */
	private void launchPointCheck(String pointId) {
		if (Strings.isNullOrEmpty(pointId)) {
			return;
		}

		Intent intent = PointCheckActivity.getLaunchIntent(this, pointId);
		startActivityForResult(intent, REQ_POINT_CHECK);
	}

	/**
	 * The scenario returns under REQ_SCENARIO; onActivityResult then drains pending actions, which
	 * may include what the scenario queued, and reloads the map.
	 */
	private void launchScenario(String scenarioId) {
		if (Strings.isNullOrEmpty(scenarioId)) {
			return;
		}

		Intent intent = ScenarioActivity.getLaunchIntent(this, scenarioId);
		startActivityForResult(intent, REQ_SCENARIO);
	}

    /**
     * Among untriggered points in mPoints, picks the nearest one lying within any of its location
     * triggers' distances from the current fix. For example, points 30 and 12 away with radii 50
     * and 10: only the first is in range. The winner gets sound and vibration, is marked triggered
     * and focused, and then follows the same check or point-check path as a marker tap. A point
     * with a card is only triggered and focused here. Points already triggered are skipped.
     */
    private void checkLocationTriggers() {
	    if (mCurrentLocation == null || mPoints == null) {
		    return;
	    }

	    MapPoint triggeredPoint = null;
	    double triggeredPointDistance = Double.MAX_VALUE;
	    for (MapPoint point : mPoints.values()) {
		    if (point.triggered || point.triggers == null) {
			     continue;
		    }

	        for (MapPoint.Trigger trigger : point.triggers) {
		        if (!"location".equals(trigger.type)) {
			        continue;
		        }

		        double distance = mCurrentLocation.distanceTo(point.location);
		        if (distance <= trigger.distance && distance < triggeredPointDistance) {
                    triggeredPoint = point;
			        triggeredPointDistance = distance;
		        }
	        }
	    }
	    if (triggeredPoint == null) {
		    return;
	    }

	    if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(triggeredPoint._id)) {
		    mSoundPlayer.play(R.raw.point_triggered, 1.0f);
		    VibrationUtil.vibratePattern(this, 0l, 100l);
	    }
	    triggerPoint(triggeredPoint);

        String markerId = mMarkerIndexer.get(triggeredPoint._id);
        focusOnMarker(mPointMarkers.getMarker(markerId));

        // A point with a card waits for the user: because it is now triggered, a tap on its marker
        // acts on it.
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

    /**
     * Uses the same selection as checkLocationTriggers, but for beacon triggers naming this
     * beacon's MAC and using the beacon's reported distance. A trigger distance of 0 matches any
     * distance. For example, triggers with distances 0 and 2 and a beacon at 3.5: only the first
     * qualifies.
     */
    private void checkBeaconTrigger(Beacon beacon) {
        if (beacon == null || mPoints == null) {
            return;
        }

        MapPoint triggeredPoint = null;
        double triggeredPointDistance = Double.MAX_VALUE;
        for (MapPoint point : mPoints.values()) {
            if (point.triggered || !point.hasBeaconTrigger()) {
                continue;
            }

            for (MapPoint.Trigger trigger : point.triggers) {
                if (!"beacon".equals(trigger.type) || !beacon.getMacAddress().equals(trigger.macAddress)) {
                    continue;
                }

                double distance = beacon.getDistance();
                if ((trigger.distance == 0 || distance <= trigger.distance) && distance < triggeredPointDistance) {
                    triggeredPoint = point;
                    triggeredPointDistance = distance;
                }
            }
        }
        if (triggeredPoint == null) {
            return;
        }

        if (mTriggeredPoint == null || !mTriggeredPoint._id.equals(triggeredPoint._id)) {
            mSoundPlayer.play(R.raw.point_triggered, 1.0f);
            VibrationUtil.vibratePattern(this, 0l, 100l);
        }
        triggerPoint(triggeredPoint);

        String markerId = mMarkerIndexer.get(triggeredPoint._id);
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

	/**
	 * Reschedules itself every TIMERS_CHECK_INTERVAL until onPause or onDestroy removes it from
	 * the handler.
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
	 * Skips timers that have not started (startTime of zero or less) and timers already triggered.
	 * The triggered flag is saved with the whole experience before the timer's actions are queued
	 * and run.
	 */
	private void checkTimers() {
		if (mCurrentExperience == null || mCurrentExperience.timers == null) {
			return;
		}
		Collection<Timer> timers = mCurrentExperience.timers.values();
		for (Timer t : timers) {
			if (t.startTime <= 0 || t.triggered) {
				continue;
			}

			// duration is in seconds and startTime in milliseconds. For example, a 60 s timer
			// started 61 000 ms ago gives 60 000 − 61 000 = −1000, so it ends now.
			long timeLeft = (t.duration * 1000) - (System.currentTimeMillis() - t.startTime);
			if (timeLeft > 0) {
				continue;
			}

			t.triggered = true;
			SessionProvider.reportTimerEndedEvent(t._id, t.name);
			DataProvider.setCurrentExperience(mCurrentExperience);
            if (t.actions != null) {
                DataProvider.addPendingActions(t.actions);
                handlePendingActions();
            }
		}
	}

    /**
     * Fires each active event that has not fired yet, or any active repeatable event, when all of
     * its "points_checked" conditions hold. Other condition types are ignored, and an event with
     * no conditions fires at once. For example, with 3 checked points a condition of 3 passes and
     * 4 does not. Each firing is reported, saved with the track, and has its actions queued and
     * run.
     */
    private void checkEvents() {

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

            boolean shouldTrigger = true;
            if (event.conditions != null) {
                for (Condition condition : event.conditions) {
                    if ("points_checked".equals(condition.type)) {
	                    if (pointsChecked < condition.number) {
		                    shouldTrigger = false;
		                    break;
	                    }
                    }
                }
            }
            if (!shouldTrigger) {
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
	 * Drains DataProvider's pending queue in order, removing each action once handled; unknown
	 * types are dropped. Score, point and timer actions apply at once, and any point change
	 * reloads the map once at the end. "load_scenario" and "load_track" save the rest of the queue
	 * and return right away, skipping that reload. The remainder runs on a later call, such as
	 * from onActivityResult after the scenario or onCreate and onNewIntent of the next track.
	 */
	public void handlePendingActions() {
		LinkedList<Action> actions = DataProvider.getPendingActions();
		if (actions == null) {
			actions = new LinkedList<>();
		}
		boolean shouldReloadMap = false;
		for (Iterator<Action> iter = actions.iterator(); iter.hasNext();) {
			Action pendingAction = iter.next();

			if ("load_scenario".equals(pendingAction.type)) {
                iter.remove();
                // A scenario action without a scenario id is dropped and draining continues.
                if (Strings.isNullOrEmpty(pendingAction.scenario)) continue;
				DataProvider.setPendingActions(actions);
                launchScenario(pendingAction.scenario);
				return;
			} else if ("add_score".equals(pendingAction.type)) {
                DataProvider.addToScore(pendingAction.score);
                iter.remove();
            } else if ("enable_point".equals(pendingAction.type)) {
                DataProvider.enablePoint(pendingAction.point);
                iter.remove();
				shouldReloadMap = true;
			} else if ("enable_all_points".equals(pendingAction.type)) {
                DataProvider.enableAllPoints();
                iter.remove();
				shouldReloadMap = true;
			} else if ("disable_point".equals(pendingAction.type)) {
            	DataProvider.disablePoint(pendingAction.point);
            	iter.remove();
				shouldReloadMap = true;
			} else if ("disable_all_points".equals(pendingAction.type)) {
            	DataProvider.disableAllPoints();
            	iter.remove();
				shouldReloadMap = true;
			} else if ("show_point".equals(pendingAction.type)) {
            	DataProvider.showPoint(pendingAction.point);
            	iter.remove();
				shouldReloadMap = true;
			} else if ("show_all_points".equals(pendingAction.type)) {
            	DataProvider.showAllPoints();
            	iter.remove();
				shouldReloadMap = true;
			} else if ("hide_point".equals(pendingAction.type)) {
            	DataProvider.hidePoint(pendingAction.point);
            	iter.remove();
				shouldReloadMap = true;
			} else if ("hide_all_points".equals(pendingAction.type)) {
            	DataProvider.hideAllPoints();
            	iter.remove();
				shouldReloadMap = true;
            } else if ("stop_all_timers".equals(pendingAction.type)) {
                DataProvider.stopAllTimers();
                // Timer actions change the experience stored in DataProvider, so the cached copy
                // is re-read for checkTimers and the header.
                mCurrentExperience = DataProvider.getCurrentExperience();
                iter.remove();
            } else if ("stop_timer".equals(pendingAction.type)) {
                DataProvider.stopTimer(pendingAction.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                iter.remove();
            } else if ("start_timer".equals(pendingAction.type)) {
	            DataProvider.startTimer(pendingAction.timer);
	            mCurrentExperience = DataProvider.getCurrentExperience();
	            iter.remove();
            } else if ("load_track".equals(pendingAction.type)) {
                DataProvider.setCurrentTrack(pendingAction.track);
                iter.remove();
                DataProvider.setPendingActions(actions);
                Track track = DataProvider.getTrack(pendingAction.track);
                if (track != null) {
                    loadTrack(track);
                }
                return;
            } else {
                iter.remove();
			}
		}

        DataProvider.setPendingActions(actions);

        if (shouldReloadMap) loadMap();
	}

	/**
	 * Makes the track current and opens the activity for its type. For another adventure track it
	 * relaunches this activity, which then receives the intent through onNewIntent and keeps
	 * running. Any other type, including an unrecognized one, finishes this activity with
	 * RESULT_OK.
	 */
	private void loadTrack(Track track) {
	    boolean shouldFinish = true;

		DataProvider.setCurrentTrack(track._id);
		SessionProvider.reportTrackLoadedEvent(track);

	    if ("normal".equals(track.type)) {
		    NormalTrackActivity.launch(this);
	    } else if ("qrcode_visit".equals(track.type)) {
		    QRCodeVisitTrackActivity.launch(this);
	    } else if ("adventure".equals(track.type)) {
		    launch(this);
		    shouldFinish = false;
	    } else if ("fitness".equals(track.type)) {
        	FitnessTrackActivity.launch(this);
	    } else if ("horde".equals(track.type)) {
		    HordeTrackActivity.launch(this);
	    } else if ("chase".equals(track.type)) {
		    ChaseTrackActivity.launch(this);
	    } else if ("photo_hunt".equals(track.type)) {
        	PhotoHuntTrackActivity.launch(this);
        }

	    if (shouldFinish) {
	    	setResult(Activity.RESULT_OK);
            finish();
	    }
	}

	/**
	 * Only the my-location button registers this activity as its click listener.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fab_my_location) {
			onMyLocationButtonClick();
		}
	}

    /**
     * Clears the menu first. With no track menu it hides both buttons. With one item, the single
     * button runs that item's action. With more, it fills the expandable menu anchored to the
     * single button. Icons are downloaded asynchronously and swapped in when ready, clearing the
     * theme tint so the image keeps its own colors. Any error is logged and leaves the menu as far
     * as it got.
     */
    private void loadMenu() {

    	try {
			mMenu.setMenuItems(new ArrayList<>());
			if (mCurrentTrack.menu == null || mCurrentTrack.menu.size() <= 0) {
				mMenu.setVisibility(View.GONE);
				mSingleButtonMenu.setVisibility(View.GONE);
			} else {
				Theme.getInstance().apply(mSingleButtonMenu);

				if (mCurrentTrack.menu.size() == 1) {
					final MenuItem item = mCurrentTrack.menu.get(0);
					mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
					String resId = !Strings.isNullOrEmpty(item.icon) ? item.icon: Theme.getInstance().resIconMenu;
					if (!Strings.isNullOrEmpty(resId)) {
						try {
							String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resId));
							if (uri != null) {
								ResourceLoader.downloadFile(this, uri).setCallback(new FutureCallback<File>() {
									@Override
									public void onCompleted(Exception e, File result) {
										if (result != null) {
											Drawable icon = new BitmapDrawable(getResources(), result.getAbsolutePath());
											mSingleButtonMenu.setImageDrawable(icon);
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
							// The item's action goes to the front of the pending queue, so it runs
							// before anything already waiting.
							if (item.action != null) {
								LinkedList<Action> actions = DataProvider.getPendingActions();
								if (actions == null) {
									actions = new LinkedList<>();
								}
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
						MenuItem menuItem = mCurrentTrack.menu.get(i);
						menuItems.add(generateMenuFab(menuItem, i));
					}
					mMenu.setMenuItems(menuItems);
					mMenu.setVisibility(View.VISIBLE);

					mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
					mSingleButtonMenu.setVisibility(View.VISIBLE);

					if (!Strings.isNullOrEmpty(Theme.getInstance().resIconMenu)) {
						try {
							String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resIconMenu));
							if (uri != null) {
								ResourceLoader.downloadFile(this, uri).setCallback(new FutureCallback<File>() {
									@Override
									public void onCompleted(Exception e, File result) {
										if (result != null) {
											Drawable icon = new BitmapDrawable(getResources(), result.getAbsolutePath());
											mSingleButtonMenu.setImageDrawable(icon);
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

	/**
	 * Creates the item with the default menu drawable and its list position as id, which
	 * onMenuItemSelected uses to index the track menu. The icon is replaced when its download
	 * completes; the item's own icon wins over the theme's.
	 */
	private FABMenuItem generateMenuFab(MenuItem item, int id) {
		FABMenuItem menuItem = new FABMenuItem(id, item.label, ContextCompat.getDrawable(this, R.drawable.ic_menu));
		String resId = !Strings.isNullOrEmpty(item.icon) ? item.icon: Theme.getInstance().resIconMenu;
		if (!Strings.isNullOrEmpty(resId)) {
			try {
				String uri = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resId));
				if (uri != null) {
					ResourceLoader.downloadFile(this, uri).setCallback(new FutureCallback<File>() {
						@Override
						public void onCompleted(Exception e, File result) {
							if (result != null) {
								Drawable icon = new BitmapDrawable(getResources(), result.getAbsolutePath());
								menuItem.setIconDrawable(icon);
							}
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "Error while loading menu icon", e);
			}
		}

    	return  menuItem;
	}

	/**
	 * position indexes mCurrentTrack.menu directly, matching the ids given in loadMenu. The action
	 * is queued first and the queue drained at once.
	 */
	@Override
	public void onMenuItemSelected(View view, int position) {

		MenuItem menuItem = mCurrentTrack.menu.get(position);
		if (menuItem != null && menuItem.action != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) {
                actions = new LinkedList<>();
            }
            actions.addFirst(menuItem.action);
            DataProvider.setPendingActions(actions);
            handlePendingActions();
		}
	}

    /**
     * Continues the location chain from checkLocationSettings. Satisfied settings start updates,
     * fixable ones open the system dialog whose answer returns under REQ_LOCATION_SETTINGS, and
     * unfixable ones are only logged.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                Log.i(TAG, "All location settings are satisfied.");

                startLocationUpdates();

                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(AdventureTrackActivity.this, REQ_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
        }
    }

    /**
     * A Bluetooth enabling result starts a scan or asks again. Returning from a scenario or point
     * check drains pending actions and reloads the map. Approved location settings start updates,
     * and an approved lock result ends the experience. Afterwards events, header and timers are
     * re-evaluated unless the current track has changed meanwhile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();

        if (requestCode == BluetoothClient.REQUEST_ENABLE_BLUETOOTH) {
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
        } else if (requestCode == REQ_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            startLocationUpdates();
		} else if (requestCode == REQ_LOCK && resultCode == RESULT_OK) {
			// OK - clear data and return to experiences activity
			DataProvider.markShouldContinue(false);
			ExperiencesActivity.launch(this, false);
			finish();
			return;
		}
        // A load_track action may have switched DataProvider's current track; in that case the
        // refresh below is skipped for this track.
        if (mCurrentTrack != null && !mCurrentTrack._id.equals(DataProvider.getCurrentTrack())) {
            return;
        }

	    checkEvents();
	    updateHeader();
	    checkTimers();
    }

	/**
	 * Back never leaves directly: it closes the open menu or asks for confirmation, and returning
	 * true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
	 * Long-pressing back behaves the same as a short press.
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
	 * In lock-task mode, stopping first goes through the lock activity, and onActivityResult ends
	 * the experience when REQ_LOCK succeeds. Otherwise the experience is marked not to continue
	 * and the experience list opens. Cancelling only logs.
	 */
	private void displayExitWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.experience_exit_warning_title)
				.setMessage(R.string.experience_exit_warning_message)
				.setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (AdminUtils.isLockTaskModeEnabled(AdventureTrackActivity.this)) {
							AdminUtils.launchLockActivityForResult(AdventureTrackActivity.this, REQ_LOCK, true);
							return;
						}

						// OK - clear data and return to experiences activity
						DataProvider.markShouldContinue(false);
						ExperiencesActivity.launch(AdventureTrackActivity.this, false);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "User dismissed exit warning dialog");
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// Dialog buttons exist only after show(), so they are themed afterwards.
		Theme.getInstance().apply(alertDialog.getButton(Dialog.BUTTON_NEGATIVE));
		Theme.getInstance().apply(alertDialog.getButton(Dialog.BUTTON_POSITIVE));
	}

    /**
     * Holds a camera update that failed with IllegalStateException and moves the camera once the
     * map reports that it has loaded.
     */
    private static class MapLoadedCameraMoveCallback implements GoogleMap.OnMapLoadedCallback {

        final GoogleMap map;
        final CameraUpdate cameraUpdate;
        MapLoadedCameraMoveCallback(GoogleMap googleMap, CameraUpdate update) {
            this.map = googleMap;
            this.cameraUpdate = update;
        }

        @Override
        public void onMapLoaded() {
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Same as the move callback, but the deferred update is animated.
     */
    private static class MapLoadedCameraAnimateCallback implements GoogleMap.OnMapLoadedCallback {

        final GoogleMap map;
	final CameraUpdate cameraUpdate;

	MapLoadedCameraAnimateCallback(GoogleMap googleMap, CameraUpdate update) {
            this.map = googleMap;
            this.cameraUpdate = update;
		}

		@Override
		public void onMapLoaded() {
            map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Orders points by ascending order value, so lower values get their markers added first.
     */
    private static class PointOrderComparator implements Comparator<MapPoint> {
        @Override
        public int compare(MapPoint lhs, MapPoint rhs) {
			   return lhs.order - rhs.order;
        }
    }
}
