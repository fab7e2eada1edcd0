package com.valnedex.bts_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME when that file
 * is no longer the service's current one, and reports SAVED, CANCELLED or ERROR with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile Cancellable cancellable;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification,
            AudioCacheSaver.foregroundNotification(this));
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
        String filename =
            intent.getStringExtra("com.valnedex.bts_songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valnedex.bts_songs.extra.KEY");
        String path = intent.getStringExtra("com.valnedex.bts_songs.extra.PATH");
        String result = "ERROR";
        Cancellable flag = new CancelFlag();
        cancellable = flag;
        try {
            // The registered map is changed in place, so its holder sees the download too.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // No holder: read the file into a fresh map. Loading past the default size evicts
                // the oldest entries and deletes their downloaded files.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.load(this, filename, flag);
                }
                catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            // A load cancelled part way never overwrites the file with a partial map.
            if (!flag.isCancelled()) {
                // Only the name is kept, so the downloaded file must lie in the shared cache
                // folder for getFilePath to find it.
                cache.setFilename(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, filename, flag);
            }
            // Also CANCELLED when the save itself was cancelled.
            result = flag.isCancelled()?"CANCELLED":"SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent =
            new Intent("com.valnedex.bts_songs.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras come back as they were, so receivers can match the reply by KEY and
        // PATH.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
