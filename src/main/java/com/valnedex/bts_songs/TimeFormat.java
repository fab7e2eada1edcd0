package com.valnedex.bts_songs;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as m:ss (h:mm:ss from an hour on); 0:00 for none. */
    public static String format(int millis) {
        // Negative times show as 0:00, and division truncates, so 1999 ms shows as 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            // For example, 3725000 ms gives 1:02:05. Locale.US keeps the digits ASCII on every
            // device.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
