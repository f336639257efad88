/*
 * Reports the device's current connection kind, reading the active network afresh on each call.
 */
package com.tencent.klevin.download.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
    private final ConnectivityManager connectivityManager;

    public NetworkMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkType getNetworkType() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Both a missing active network and one that is not connected map to NO_NETWORK.
        if (info == null || !info.isConnected()) {
            return NetworkType.NO_NETWORK;
        }
        // Only WiFi and mobile have their own values; every other connected type becomes OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                return NetworkType.OTHER;
        }
    }
}
