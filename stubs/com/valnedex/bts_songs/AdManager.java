/*
 * Stand-in for the outside ad service: it shows no ad. The screens call it where ads load.
 */
package com.valnedex.bts_songs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
