package com.valnedex.bts_songs;

import android.content.Context;

public final class DefaultLabels {

    private DefaultLabels() {
    }

    /** The string that names the app where there is nothing else to name. */
    public static int getDefaultLabelId(Context context) {
        return R.string.app_name;
    }

    /**
     * getString throws Resources.NotFoundException for an id that names no string.
     */
    public static String getLabel(Context context, int id) {
        return context.getString(id);
    }
}
