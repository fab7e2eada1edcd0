package com.valnedex.bts_songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: init stores the application context they use.
 */
public final class NetworkUtils {

    private static Context appContext;

    /**
     * Must run before either check, because appContext stays null until then. Only the application
     * context is kept, so this static field never holds an Activity.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and both checks handle that.
        return connectivityManager.getActiveNetworkInfo();
    }

    /** An active network of any kind is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null)&&(info.isConnected());
    }

    /** The active, connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null)&&(info.isConnected())&&(info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
