package com.valnedex.bts_songs;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** The test side's Android host: starts the app's activities as the system does. */
final class AppHost {

    private AppHost() {
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
