package com.valnedex.bts_songs;

/**
 * One entry of the download cache: the file it is stored in (a bare name inside the cache
 * directory), whether that file is complete, and the item's download or playback state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean downloaded;
    public int size;
    public CacheState state = CacheState.NONE;

    /**
     * Each call gives a new instance, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a String, a primitive or an enum constant, so this field-by-field copy shares
     * nothing mutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.size = size;
        item.state = state;
        return item;
    }
}
