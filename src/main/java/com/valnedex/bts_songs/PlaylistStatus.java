package com.valnedex.bts_songs;

/**
 * The last step a playlist manager reached. The names are stored in shared preferences and sent
 * in the STATUS extra, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored names are read back with valueOf, so renaming or removing a constant makes old values
     * throw.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
