/*
 * Shows a map with a marker for each beacon of the current experience that has a MAC address and a
 * location, plus one marker for the position that BluetoothPositioning computes. The map is a
 * child SupportMapFragment placed in a FrameLayout. When it is ready, the beacon markers are added
 * and the camera is framed on them. Position updates are registered only while the fragment is
 * resumed and are posted to the main thread. There the first update creates the position marker
 * and later ones move it. onBeaconsUpdated does nothing here.
 */
package net.melvirix.android.jade.beacon.ui.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Strings;

import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.ui.BeaconViewFragment;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.models.Beacon;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.location.bluetooth.BluetoothPositioning;
import net.melvirix.android.location.bluetooth.location.Location;
import net.melvirix.android.location.bluetooth.location.LocationListener;
import net.melvirix.android.location.bluetooth.location.provider.LocationProvider;

/**
 * Shows the current experience's beacons on a map, with the position computed from the beacons
 * heard.
 */
public class BeaconMapFragment extends BeaconViewFragment implements OnMapReadyCallback, LocationListener {

    /**
     * A handler of its own, not the parent's, so onPause here drops only the pending position
     * updates.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;
    private Marker mPositionMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getContext());
        // The container takes the R.id.map id, so the child map fragment can be placed in it and
        // found again by that id.
        frame.setId(R.id.map);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // A map fragment the child fragment manager already holds, such as one restored from saved
        // state, is reused. commitNow attaches a new one at once, before getMapAsync is called.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothPositioning.registerLocationListener(this);
    }

    @Override
    public void onPause() {
        BluetoothPositioning.unregisterLocationListener(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        // A map that becomes ready again starts with no position marker, so the next update adds
        // one to this map rather than moving a marker of the earlier one.
        mPositionMarker = null;
        Experience experience = DataProvider.getCurrentExperience();
        if (experience == null || experience.beacons == null) {
            return;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        int count = 0;
        for (Beacon beacon : experience.beacons) {
            // Beacons without an address or a location are skipped, so count only counts markers
            // actually added.
            if (Strings.isNullOrEmpty(beacon.macAddress) || beacon.location == null) {
                continue;
            }
            LatLng position = new LatLng(beacon.location.getLatitude(), beacon.location.getLongitude());
            MarkerOptions options = MapUtils.createIconMarker(getContext(), position, R.drawable.ic_beacon, 0, 1f);
            mMap.addMarker(options.title(beacon.macAddress));
            bounds.include(position);
            count++;
        }
        // LatLngBounds.Builder.build fails when no point was included, so with no marker added the
        // camera is left as it is.
        if (count > 0) {
            try {
                // The padding, xlarge_margin in pixels, keeps the outer markers away from the
                // map's edge.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                        getResources().getDimensionPixelSize(R.dimen.xlarge_margin)));
            } catch (IllegalStateException e) {
                // The map has no size yet; it keeps its camera.
            }
        }
    }

    @Override
    public void onLocationUpdated(LocationProvider locationProvider, final Location location) {
        // Map calls belong on the main thread, so the update is posted there. An update that runs
        // before onMapReady is dropped.
        mHandler.post(() -> {
            if (mMap == null) {
                return;
            }
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            // A single marker: created on the first update, then only moved.
            if (mPositionMarker == null) {
                mPositionMarker = mMap.addMarker(MapUtils.createMyLocationMarker(getContext(), position, 0, 1f));
            } else {
                mPositionMarker.setPosition(position);
            }
        });
    }

    @Override
    protected void onBeaconsUpdated(List<net.melvirix.android.location.bluetooth.ble.beacon.Beacon> beacons) {
        // The beacons heard move the position marker through BluetoothPositioning.
    }
}
