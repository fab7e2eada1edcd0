/*
 * Loads a cache file named by the intent into an AudioCacheMap of the default size on the
 * IntentService worker thread. It registers the finished map with AudioCacheService under that
 * name and announces the outcome through local broadcasts: loaded, cancelled, file not found or
 * error. Each job gets its own cancel flag, published in a volatile field, so a cancel request on
 * the main thread or onDestroy can trip it while the load runs.
 */
package com.valnedex.bts_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.valnedex.bts_songs.extra.FILENAME";
    private static final String BROADCAST_CANCELLED = "com.valnedex.bts_songs.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED = "com.valnedex.bts_songs.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.valnedex.bts_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.valnedex.bts_songs.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_CANCEL_LOAD_CACHE = "com.valnedex.bts_songs.AudioCacheLoader.action.CANCEL";

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Trips the running job's flag, so a load still running when the service is destroyed can
        // stop and be reported as cancelled instead of registered.
        if(cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        super.onDestroy();
    }

    /**
     * This holds the flag for the job currently running. It is replaced for each intent, so a
     * cancel only affects that job; the job itself reads its own flag, which onDestroy may clear
     * from here.
     */
    private volatile Cancellable cancellable;

    @Override
    protected void onHandleIntent(Intent loadCacheIntent) {
        final String fileName = loadCacheIntent.getStringExtra(EXTRA_FILENAME);
        // A null or empty name skips loading and falls through to the error broadcast.
        if(fileName != null && fileName.length() > 0) {
            // A fresh flag per job means a cancel aimed at an earlier job cannot affect this one;
            // the local copy keeps this job's check working after onDestroy clears the field.
            final Cancellable jobCancellable = new CancelFlag();
            cancellable = jobCancellable;
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // The flag is passed into load so it can stop early; either way it is checked once
                // load returns.
                cache.load(this, fileName, jobCancellable);

                if(jobCancellable.isCancelled()) { // monitor cancellation
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction(BROADCAST_CANCELLED);
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(loadCacheIntent != null) {
                        cancelledIntent.putExtras(loadCacheIntent.getExtras());
                    }
                    cancelledIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.sendBroadcast(cancelledIntent);
                } else {
                    // Only an uncancelled load is registered, so AudioCacheService gets no map
                    // from a cancelled job.
                    AudioCacheService.registerCache(fileName, cache);
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(loadCacheIntent != null) {
                        loadedIntent.putExtras(loadCacheIntent.getExtras());
                    }

                    broadcaster.sendBroadcast(loadedIntent);
                }
                // Returning here keeps loaded and cancelled jobs away from the error broadcast
                // below, which only an IOException or a bad name reaches.
                return;
            } catch (final FileNotFoundException fnf) {
                Intent cacheFileNotFoundIntent = new Intent();
                cacheFileNotFoundIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                cacheFileNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(loadCacheIntent != null) {
                    cacheFileNotFoundIntent.putExtras(loadCacheIntent.getExtras());
                }

                broadcaster.sendBroadcast(cacheFileNotFoundIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ERROR
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(loadCacheIntent != null) {
            errorIntent.putExtras(loadCacheIntent.getExtras());
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Cancelling here trips the running job's flag from the main thread. stopSelf then leads to
     * onDestroy, which cancels it again and clears the reference. The cancel itself is not queued
     * as a job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_LOAD_CACHE)) {
                if(cancellable != null) {
                    cancellable.cancel();
                }
                this.stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
