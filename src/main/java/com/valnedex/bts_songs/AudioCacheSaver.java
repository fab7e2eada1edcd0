/*
 * IntentService handles save requests one at a time on its worker thread. onStartCommand puts the
 * service in the foreground before queuing each intent. onHandleIntent saves the registered map
 * with a fresh cancel flag and broadcasts the outcome locally. onDestroy raises that flag, so a
 * running save stops between entries.
 */
package com.valnedex.bts_songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.registerCache) to that file and
 * reports SAVED, CANCELLED or ERROR with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.valnedex.bts_songs.extra.FILENAME";

    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile Cancellable cancellable;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        return new Notification.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Cancellable flag = cancellable;
        if (flag != null) {
            flag.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or save throws.
        String result = "ERROR";
        if (cache != null) {
            Cancellable flag = new CancelFlag();
            cancellable = flag;
            try {
                cache.save(this, filename, flag);
                // A cancelled save returns normally, so the flag is checked afterwards.
                result = flag.isCancelled()?"CANCELLED":"SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is the last part of the action, so receivers filter by action and the default
        // category.
        Intent resultIntent =
            new Intent("com.valnedex.bts_songs.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
