/*
 * Wraps ConnectivityManager and TelephonyManager to answer questions about the current connection
 * and to pass on connectivity changes. The constructor registers a receiver for the connectivity
 * broadcast, each broadcast calls every registered listener, and destroy must be called to
 * unregister it. Every query goes through getNetworkInfo. On Android N and later it prefers the
 * network bound to the process, otherwise the active one. Types other than mobile, wifi, wimax,
 * bluetooth and ethernet are dropped, so such a connection reads as not connected. The listener
 * list is guarded by its own lock and the queries by the instance lock.
 */
package net.melvirix.android.jade.service.download;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectivityMonitor {

    public static class Factory {
        /**
         * Creates an instance of {@link NetworkConnectivityMonitor}.
         *
         * @return {@link NetworkConnectivityMonitor} instance
         */
        public static NetworkConnectivityMonitor create(Context context) {
            // Uses the application context, so the receiver is registered on the application
            // context rather than on whatever context the caller passed in.
            Context applicationContext = context.getApplicationContext();
            return new NetworkConnectivityMonitor(
                    applicationContext,
                    (ConnectivityManager) applicationContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE),
                    (TelephonyManager) applicationContext
                            .getSystemService(Context.TELEPHONY_SERVICE));
        }
    }

    public interface NetworkChangedListener {

        /**
         * Carries no details about the change; listeners query the monitor themselves.
         */
        void onNetworkChange();
    }

    private static final String TAG = NetworkConnectivityMonitor.class.getSimpleName();

    private final Context mContext;

    private final ConnectivityManager mConnectivityManager;

    private final TelephonyManager mTelephonyManager;

    private final BroadcastReceiver mConnectionBroadcastReceiver;

    private final List<NetworkChangedListener> mNetworkChangedListenerList;

    public NetworkConnectivityMonitor(Context context,
                                      ConnectivityManager connectivityManager,
                                      TelephonyManager telephonyManager) {
        mContext = context;
        mConnectivityManager = connectivityManager;
        mTelephonyManager = telephonyManager;

        mNetworkChangedListenerList = new ArrayList<>();
        mConnectionBroadcastReceiver = new NetworkChangedReceiver();

        // Register for connectivity changed events. This is a deprecated API.
        mContext.registerReceiver(mConnectionBroadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void destroy() {
        // Must be called exactly once. Unregistering the same receiver twice makes Android throw
        // IllegalArgumentException.
        mContext.unregisterReceiver(mConnectionBroadcastReceiver);
    }

    public void registerNetworkChangeListener(NetworkChangedListener networkChangeListener) {
        synchronized (mNetworkChangedListenerList) {
            // There is no duplicate check, so a listener added twice is called twice per change.
            // ArrayList.remove drops only one copy.
            mNetworkChangedListenerList.add(networkChangeListener);
        }
    }

    public void unregisterNetworkChangeListener(NetworkChangedListener networkChangeListener) {
        synchronized (mNetworkChangedListenerList) {
            mNetworkChangedListenerList.remove(networkChangeListener);
        }
    }

    public synchronized boolean isConnected() {
        // False both when there is no network and when the network's type is not supported.
        return isConnected(getNetworkInfo());
    }

    public synchronized boolean isWifiConnected() {
        return getConnectivityType() == ConnectivityManager.TYPE_WIFI;
    }

    public synchronized int getConnectivityType() {
        NetworkInfo networkInfo = getNetworkInfo();
        // Returns -1 when no supported network is present; getConnectivitySubtype uses the same
        // rule.
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    public synchronized int getConnectivitySubtype() {
        NetworkInfo networkInfo = getNetworkInfo();
        return networkInfo != null ? networkInfo.getSubtype() : -1;
    }

    /**
     * Returns true if unmetered data is available.
     * Data is metered if "the user is sensitive about the cost of data transfer".
     */
    public synchronized boolean isUnmeteredWifiOrEthernetConnected() {
        NetworkInfo networkInfo = getNetworkInfo();
        // The metered state comes from isActiveNetworkMetered, which on Android N and later also
        // respects a network bound to the process.
        boolean isMetered = isActiveNetworkMetered();
        if (!isConnected(networkInfo)) {
            return false;
        }
        int connectionType = networkInfo.getType();

        return !isMetered && ((connectionType == ConnectivityManager.TYPE_WIFI)
                || (connectionType == ConnectivityManager.TYPE_ETHERNET));
    }

    /**
     * Returns true if unmetered wifi is connected.
     * Data is metered if "the user is sensitive about the cost of data transfer".
     */
    public synchronized boolean isUnmeteredWifiConnected() {
        NetworkInfo networkInfo = getNetworkInfo();
        // This method asks ConnectivityManagerCompat directly, so a network bound to the process
        // plays no part in the metered check, unlike the other methods here.
        boolean isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(mConnectivityManager);
        if (!isConnected(networkInfo)) {
            return false;
        }
        int connectionType = networkInfo.getType();

        return !isMetered && (connectionType == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns true if unmetered ethernet is connected.
     * Data is metered if "the user is sensitive about the cost of data transfer".
     */
    public synchronized boolean isUnmeteredEthernetConnected() {
        NetworkInfo networkInfo = getNetworkInfo();
        boolean isMetered = isActiveNetworkMetered();
        if (!isConnected(networkInfo)) {
            return false;
        }
        int connectionType = networkInfo.getType();

        return !isMetered && (connectionType == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Returns true if mobile or metered data is available.
     *
     * Mobile data is any but wifi or ethernet connection.
     * Data is metered if "the user is sensitive about the cost of data transfer".
     */
    public synchronized boolean isMobileOrMeteredConnected() {
        // Wifi or ethernet counts here when metered. For example, a metered wifi hotspot returns
        // true here and false from every unmetered check.
        boolean isMetered = isActiveNetworkMetered();
        NetworkInfo networkInfo = getNetworkInfo();
        if (!isConnected(networkInfo)) {
            return false;
        }
        int connectionType = networkInfo.getType();
        return (connectionType == ConnectivityManager.TYPE_MOBILE)
                || (connectionType == ConnectivityManager.TYPE_WIMAX)
                || (connectionType == ConnectivityManager.TYPE_BLUETOOTH)
                || isMetered;
    }

    /**
     * Returns true if connection is metered.
     */
    public synchronized boolean isActiveNetworkMetered() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? isActiveNetworkMeteredV24()
                : isActiveNetworkMeteredV16();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean isActiveNetworkMeteredV24() {
        // When the process is bound to a network, that network's capabilities decide. Missing
        // capabilities give false, meaning not metered.
        Network network = mConnectivityManager.getBoundNetworkForProcess();

        if (network == null) {
            return mConnectivityManager.isActiveNetworkMetered();
        }
        Log.d(TAG, "Network bound to process: " + network);

        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isActiveNetworkMeteredV16() {
        return mConnectivityManager.isActiveNetworkMetered();
    }

    /**
     * Returns the type of mobile data. E.g., LTE, EDGE, etc.
     *
     * @return Network type for current data connection.
     */
    public synchronized int getConnectedMobileDataType() {
        // Reports the telephony network type even when the active connection is wifi or ethernet.
        return mTelephonyManager.getNetworkType();
    }

    public synchronized NetworkInfo getNetworkInfo() {
        NetworkInfo networkInfo;

        // The version split matches isActiveNetworkMetered, so the type and the metered state both
        // describe the same network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkInfo = getNetworkInfoV24();
        } else {
            networkInfo = getNetworkInfoV16();
        }
        // Dropping the network type we do not support
        return isSupportedNetworkType(networkInfo) ? networkInfo : null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private NetworkInfo getNetworkInfoV24() {
        NetworkInfo nonBoundNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        NetworkInfo boundNetworkInfo = mConnectivityManager.getNetworkInfo(
                mConnectivityManager.getBoundNetworkForProcess());

        // When no bound network information is available, the system's active network is used.
        if (boundNetworkInfo == null) {
            return nonBoundNetworkInfo;
        }
        Log.d(TAG, "Network bound to process: " + boundNetworkInfo);
        return boundNetworkInfo;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private NetworkInfo getNetworkInfoV16() {
        return mConnectivityManager.getActiveNetworkInfo();
    }

    /**
     * Listeners run while the list lock is held. A listener that registers or unregisters from
     * inside onNetworkChange re-enters the lock on the same thread and then makes the loop throw
     * ConcurrentModificationException.
     */
    private void handleNetworkStateChange() {
        synchronized (mNetworkChangedListenerList) {

            // Read only for the log line; listeners get no argument.
            NetworkInfo networkInfo = getNetworkInfo();

            Log.d(TAG, "Network state changed: " + networkInfo);

            for (NetworkChangedListener listener : mNetworkChangedListenerList) {
                listener.onNetworkChange();
            }
        }
    }

    /**
     * Returns whether the provided network type is supported by the NetworkMonitor.
     *
     * @param networkInfo NetworkInfo instance or null. If null, then defaults to return false.
     * @return whether we currently support this connection.
     */

    private static boolean isSupportedNetworkType(NetworkInfo networkInfo) {
        // Null means no network, which callers then treat as not connected.
        if (networkInfo == null) {
            return false;
        }
        int type = networkInfo.getType();
        return type == ConnectivityManager.TYPE_MOBILE
                || type == ConnectivityManager.TYPE_WIFI
                || type == ConnectivityManager.TYPE_WIMAX
                || type == ConnectivityManager.TYPE_BLUETOOTH
                || type == ConnectivityManager.TYPE_ETHERNET;
    }

    private class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; the state is read fresh from ConnectivityManager.
            handleNetworkStateChange();
        }

    }

    private static boolean isConnected(NetworkInfo networkInfo) {
        // A null NetworkInfo, which includes an unsupported type filtered out by getNetworkInfo,
        // counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
