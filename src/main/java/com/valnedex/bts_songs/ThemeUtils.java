/*
 * Reads colours and resource ids from a context's theme and falls back to fixed defaults when the
 * theme does not supply them.
 */
package com.valnedex.bts_songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    /** Colour used where a theme gives none. */
    public static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, references are followed to the final value. Only a colour literal is
        // accepted, so a value of any other type, such as a string, yields DEFAULT_COLOR.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return DEFAULT_COLOR;
    }

    /** The resource an attribute points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false stops at the first reference, so the returned id is the one the attribute
        // names directly.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The theme's secondary text colour, or the active colour at half its alpha. */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        // Shifting right by 25 and then left by 24 halves the alpha byte and clears the other
        // bits, and the OR puts the RGB back, so 0xFF2196F3 gives 0x7F2196F3.
        int halfAlpha = ((activeColor >>> 25) << 24) | (activeColor & 0xFFFFFF);
        return getTextColor(context, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int getTextColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even if getColor throws.
            array.recycle();
        }
    }
}
