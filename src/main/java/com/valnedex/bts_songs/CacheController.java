/*
 * Lets screens read and change download cache entries by key, start or cancel downloads, and map
 * between keys, cache file names and paths.
 */
package com.valnedex.bts_songs;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache. AudioCacheService implements it.
 */
public interface CacheController {

    /**
     * Called with an entry's key and its new state whenever a listener is told of a change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setCurrentFilename(String filename);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemDownloaded(String key, boolean downloaded);

    /**
     * CacheItem has a copy method, so an implementation can hand out an entry without sharing its
     * fields.
     */
    CacheItem getItem(String key);

    boolean requestDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getCacheFilePath(String fileName);

    String getItemKey(String path);

    void mergeAndDelete(String filename);
}
