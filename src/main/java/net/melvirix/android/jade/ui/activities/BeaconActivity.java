/*
 * Hosts the beacon views and uses bottom navigation to swap between a radar fragment and a map
 * fragment. On creation it turns the current experience's beacons into a map from MAC address to
 * Location and hands that map to BluetoothClient. Scanning starts in onResume and stops in
 * onPause, so it runs only while the activity is in the foreground. When Bluetooth is off, an
 * indefinite snackbar offers to enable it. The result of that request either starts scanning or
 * shows the snackbar again.
 */
package net.melvirix.android.jade.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Strings;

import java.util.LinkedHashMap;
import java.util.Map;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.BluetoothClient;
import net.melvirix.android.jade.beacon.ui.BeaconViewFragment;
import net.melvirix.android.jade.beacon.ui.map.BeaconMapFragment;
import net.melvirix.android.jade.beacon.ui.radar.BeaconRadarFragment;
import net.melvirix.android.jade.models.Beacon;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.location.bluetooth.location.Location;

public class BeaconActivity extends BaseActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "BeaconActivity";

    private CoordinatorLayout coordinatorLayout;
    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacon);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // The listener is registered first, so selecting the radar item here runs
        // onNavigationItemSelected and places the radar fragment on creation.
        bottomNavigationView.setSelectedItemId(R.id.navigation_radar);

        final Experience experience = DataProvider.getCurrentExperience();
        // A LinkedHashMap keeps beacons in experience order. If two beacons share a MAC address,
        // the later one's location replaces the earlier value but keeps the first entry's
        // position.
        Map<String, Location> beaconLocations = new LinkedHashMap<>();

        // A null experience or beacon list leaves the map empty. Beacons without a MAC address or
        // location are skipped.
        if(experience != null && experience.beacons != null) {
            for (Beacon beacon : experience.beacons) {
                if (!Strings.isNullOrEmpty(beacon.macAddress) && beacon.location != null) {
                    Location bleLocation = new Location();
                    // Latitude, longitude and altitude come from the beacon's location. Elevation
                    // comes from the beacon's own elevation field.
                    bleLocation.setLatitude(beacon.location.getLatitude());
                    bleLocation.setLongitude(beacon.location.getLongitude());
                    bleLocation.setAltitude(beacon.location.getAltitude());
                    bleLocation.setElevation(beacon.elevation);

                    beaconLocations.put(beacon.macAddress, bleLocation);
                }
            }
        }

        // Both calls run before onResume first starts scanning, with the activity passed to
        // initialize before the locations are supplied.
        BluetoothClient.initialize(this);
        BluetoothClient.setBeaconLocations(beaconLocations);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startScanning is called whatever the check returns; the snackbar only offers the user a
        // way to turn Bluetooth on.
        if (!BluetoothClient.isBluetoothEnabled()) {
            requestBluetooth();
        }
        BluetoothClient.startScanning();
    }

    @Override
    protected void onPause() {
        // Scanning is stopped before the superclass pause runs.
        BluetoothClient.stopScanning();
        super.onPause();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        BeaconViewFragment fragment = null;
        // An unknown item id leaves fragment null, so nothing is replaced. Returning true still
        // shows the item as selected.
        switch (item.getItemId()) {
            case R.id.navigation_radar:
                fragment = new BeaconRadarFragment();
                break;

            case R.id.navigation_map:
                fragment = new BeaconMapFragment();
                break;
        }

        if (fragment != null) {
            fragment.setUuidFilter(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayout, fragment)
                    .commitAllowingStateLoss();
        }

        return true;
    }

    private void requestBluetooth() {
        // LENGTH_INDEFINITE keeps the message on screen until it is dismissed, its action is
        // tapped or another snackbar replaces it.
        Snackbar snackbar = Snackbar.make(coordinatorLayout
                , R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothClient.requestBluetoothEnabling(BeaconActivity.this);
            }
        });

        snackbar.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored here.
        if (requestCode == BluetoothClient.REQUEST_ENABLE_BLUETOOTH) {
            // A refusal shows the snackbar again, so the user can choose to enable Bluetooth
            // later.
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Bluetooth enabled, starting to scan");
                BluetoothClient.startScanning();
            } else {
                Log.d(TAG, "Bluetooth not enabled, offering to enable it");
                requestBluetooth();
            }
        }
    }

}
