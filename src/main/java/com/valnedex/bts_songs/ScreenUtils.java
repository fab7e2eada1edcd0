package com.valnedex.bts_songs;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Large and wider screens fit their column count to the screen's width. */
    public static boolean useAdaptiveColumns(Context context) {
        // LARGE and XLARGE screens qualify. NORMAL and SMALL do not.
        return context.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static int getScreenWidth(Context context) {
        // The width follows the current orientation, so it changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
