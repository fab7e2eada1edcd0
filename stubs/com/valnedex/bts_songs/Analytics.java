/*
 * Stand-in for the outside analytics service: events are written to the log.
 */
package com.valnedex.bts_songs;

import android.util.Log;

public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
