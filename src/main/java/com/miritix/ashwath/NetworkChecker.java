/*
 * Reports whether the active network is connected, using the static context.
 */
package com.miritix.ashwath;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network
 */
public class NetworkChecker {

    /** Application context, handed in by AudioCacheService when it is created */
    static Context context;

    public static boolean isConnected() {
        // context has to be set before the first call; without it this throws
        // NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
