/*
 * Checks NetworkConnectivityMonitor against connectivity changes faked through Robolectric's
 * ConnectivityManager shadow. Each connect call makes a connected network of one type the active
 * one and broadcasts CONNECTIVITY_ACTION. The listener registered on the monitor counts the
 * changes it is told of, and the monitor's queries are read after each change.
 */
package net.melvirix.android.jade.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityMonitorTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ConnectivityManager mConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void reportsNetworkChangesAndTellsMeteredFromUnmetered() {
        NetworkConnectivityMonitor monitor = NetworkConnectivityMonitor.Factory.create(mApp);
        AtomicInteger changes = new AtomicInteger();
        // The count lives in an AtomicInteger because a lambda may only capture effectively final
        // variables.
        monitor.registerNetworkChangeListener(changes::incrementAndGet);

        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, changes.get());
        assertTrue(monitor.isWifiConnected());

        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, changes.get());
        assertTrue(monitor.isMobileOrMeteredConnected());
        assertFalse(monitor.isUnmeteredWifiOrEthernetConnected());

        // A type the monitor does not support counts as no network.
        connect(ConnectivityManager.TYPE_VPN);
        assertFalse(monitor.isConnected());
        // For the unsupported VPN type the monitor reports type -1 as well as not connected.
        assertEquals(-1, monitor.getConnectivityType());
        monitor.destroy();
    }

    private void connect(int type) {
        // The arguments make a network of the given type, with subtype 0, that is available and in
        // the CONNECTED state.
        shadowOf(mConnectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the monitor's receiver only when the main looper runs, so the
        // counts are read after idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
