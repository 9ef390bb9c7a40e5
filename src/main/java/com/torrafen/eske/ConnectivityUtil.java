package com.torrafen.eske;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks for the audio cache, through the application context.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when a network is connected. */
    public static boolean isOnline() {
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Queued downloads start on their own only on a connected network that is not metered. */
    public static boolean canAutoDownload() {
        // isOnline is checked first, so the metered test runs only on a connected network.
        return isOnline() && ! manager().isActiveNetworkMetered();
    }
}
