/*
 * Keeps the current connectivity in the static networkState, sorting the active network into one
 * of the ONLINE_ codes or OFFLINE. prepare takes a first reading and registers a receiver for
 * connectivity-change broadcasts; each broadcast reads the state again and, when it changed and a
 * Handler is set, posts NETWORK_STATE_CHANGED. isOnline, isOffline and isLocalAccessible only test
 * the last stored value, so they are as fresh as the last getNetworkStatus or onReceive call.
 * clear must get the same activity that prepare registered with.
 */
package com.lanvolio.unixbased.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;

public class NetworkState extends BroadcastReceiver {
    private static final String TAG = "DS_NetState";
    private static final String INTENT_FILTER = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * NETWORK_STATE_CHANGED is a Handler message code; networkState only ever receives the other
     * values.
     */
    public static final int
            NETWORK_STATE_CHANGED = 54784,
            ONLINE_CELLULAR = 54785,
            ONLINE_WIFI = 54786,
            ONLINE_ETHERNET = 54787,
            ONLINE_VPN = 54788,
            OFFLINE = 54799;

    /**
     * Starts at 0, which matches no constant, so before the first reading isOnline and isOffline
     * are both false and the status text is "unknown".
     */
    public static int networkState;
    private Handler handler = null;


    //region Preparation
    public static NetworkState prepare(Activity activity) {
        // Reads the state now so networkState is set before any broadcast arrives.
        getNetworkStatus(activity);
        final IntentFilter intentFilter = new IntentFilter(INTENT_FILTER);

        NetworkState receiver = new NetworkState();
        activity.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    /**
     * Unregisters and drops the handler, so no further change messages are sent.
     */
    public void clear(Activity activity) {
        activity.unregisterReceiver(this);
        handler = null;
    }
    //endregion

    /**
     * Get current network status
     */
    @SuppressLint("ObsoleteSdkInt")
    public static int getNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns OFFLINE without storing it, so networkState keeps its previous value in this
        // case.
        if (connectivityManager == null) return OFFLINE;

        // Below API 23 the legacy NetworkInfo type is used; from API 23 on, the active network's
        // transports are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        networkState = ONLINE_WIFI;
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkState = ONLINE_ETHERNET;
                        break;
                    case ConnectivityManager.TYPE_VPN:
                        networkState = ONLINE_VPN;
                        break;
                    // Any type not listed above counts as cellular.
                    default:
                        networkState = ONLINE_CELLULAR;
                }
            } else {
                networkState = OFFLINE;
            }
        } else {
            final Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                networkState = OFFLINE;
                return networkState;
            }
            final NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps == null) {
                networkState = OFFLINE;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                networkState = ONLINE_VPN;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkState = ONLINE_WIFI;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                networkState = ONLINE_ETHERNET;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkState = ONLINE_CELLULAR;
            } else {
                // A transport outside these four counts as OFFLINE, unlike the legacy branch,
                // where unknown types count as cellular.
                networkState = OFFLINE;
            }
        }
        return networkState;
    }

    @SuppressWarnings("unused")
    public static String getNetworkStatusText() {
        switch (networkState) {
            case ONLINE_CELLULAR: return "cellular";
            case ONLINE_WIFI: return "wifi";
            case ONLINE_ETHERNET: return "ethernet";
            case ONLINE_VPN: return "vpn";
            case OFFLINE: return "offline";
            default: return "unknown";
        }
    }

    public static boolean isOnline() {
        return (networkState == ONLINE_CELLULAR || networkState == ONLINE_WIFI || networkState == ONLINE_ETHERNET || networkState == ONLINE_VPN);
    }

    /**
     * Same as isOnline but without cellular.
     */
    public static boolean isLocalAccessible() {
        return (networkState == ONLINE_WIFI || networkState == ONLINE_ETHERNET || networkState == ONLINE_VPN);
    }

    public static boolean isOffline() {
        return (networkState == OFFLINE);
    }


    //region Broadcast Receiver
    public void setHandler(Handler handler) {
        this.handler = handler;
        if (DebugUtils.isDebugMode) Log.v(TAG, "Handler set");
    }

    @SuppressWarnings("unused")
    public void removeHandler() {
        this.handler = null;
        if (DebugUtils.isDebugMode) Log.v(TAG, "Handler removed");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null && action.equals(INTENT_FILTER)) {
            // Read before getNetworkStatus overwrites the shared value, so old and new can be
            // compared.
            final int oldStatus = networkState;
            final int newStatus = getNetworkStatus(context);
            // A broadcast that leaves the type unchanged sends no message.
            if (handler != null && oldStatus != newStatus) {
                handler.sendEmptyMessage(NETWORK_STATE_CHANGED);
            }
            if (DebugUtils.isDebugMode) {
                // Logs the stored value on every matching broadcast, whether it changed or not.
                switch (networkState) {
                    case ONLINE_CELLULAR:
                        Log.v(TAG, "Network state changed to online (Cellular)");
                        break;
                    case ONLINE_WIFI:
                        Log.v(TAG, "Network state changed to online (Wi-Fi)");
                        break;
                    case ONLINE_ETHERNET:
                        Log.v(TAG, "Network state changed to online (Ethernet)");
                        break;
                    case ONLINE_VPN:
                        Log.v(TAG, "Network state changed to online (VPN)");
                        break;
                    case OFFLINE:
                        Log.v(TAG, "Network state changed to offline");
                        break;
                }
            }
        }
    }
    //endregion
}
