/*
 * Keeps the audio cache map for the current cache file and runs its downloads, saves and loads by
 * starting other services and reacting to their local broadcasts. Clients reach it through the
 * CacheController methods of a bound service or through start intents handled in onStartCommand.
 * Downloads go to FileDownloader, saves to AudioCacheSaver, loads and merges to AudioCacheLoader,
 * and finished downloads for another cache file to AudioCacheUpdater. Four inner receivers turn
 * the replies into status changes, this service's own AudioCache broadcasts, foreground
 * notification updates, follow-up saves and waiting loads. State shared by these paths:
 * currentCache and currentFilename, the pending key set and activeDownloads count, the saving and
 * loading names that block duplicate jobs, the timestamps that decide whether a save is needed,
 * and a static filename-to-map registry that is filled before a save starts and read after a load
 * is reported.
 */
package com.valnedex.bts_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController, so bound clients and start intents run the same download, delete and
 * file-switch logic on the same currentCache.
 */
public class AudioCacheService extends Service implements CacheController {

    //region Private variables
    //region Receivers and listeners
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and set to null in onDestroy, so a non-null field means a registered receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    //endregion
    private String savingFilename;
    /**
     * savingFilename and loadingFilename hold the cache file a saver or loader job is running for,
     * or are empty. startSaver and startLoader drop a request for the name already held, and the
     * matching reply broadcast clears it again.
     */
    private String loadingFilename;
    /**
     * The cache file whose map is currentCache. It stays empty until setCurrentFilename or
     * onStartCommand picks a file, and download and cancel intents carry it as
     * AUDIO_CACHE_FILENAME so that FileDownloaderReceiver can match replies to this map.
     */
    private String currentFilename = "";
    /**
     * A load that waits for a save in progress: a save reply of any kind (saved, cancelled or
     * error) starts it and then empties it, and startLoader also empties it when the same name is
     * loaded directly.
     */
    private String queuedFilename = "";
    /**
     * hasChangedSinceSave compares lastChangeTime with lastSaveTime, and a successful save copies
     * saveStartTime, not its finish time, into lastSaveTime. Example: a save starts at 1000, a
     * status change arrives at 1500, the save reports at 2000; lastSaveTime becomes 1000, so the
     * change at 1500 still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Number of downloads holding the foreground notification. showForeground raises it; finished,
     * cancelled and failed replies lower it and clamp it at zero, and reaching zero saves a
     * changed map and leaves the foreground.
     */
    private int activeDownloads;
    // local broadcast
    LocalBroadcastManager localBroadcastManager;
    //region Notifications
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused for the start and progress notifications,
     * which share the notification id R.id.audio_download_notification.
     */
    private Notification.Builder notificationBuilder;
    //endregion
    //region Status broadcast
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean success) {
                // A failed delete reaches clients as an ERROR broadcast carrying the
                // unable_to_delete_file text with the path, not as a DELETED broadcast.
                if (success) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * The field initializer gives a map before any cache file is chosen. selectFilename and the
     * merge path of the loader receiver replace it, and onDestroy sets it to null, which every
     * CacheController method checks for.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    private CacheController.StatusListener statusListener =
        new CacheController.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                // Each status change stamps lastChangeTime, which later makes saveIfChanged,
                // onDestroy and ONLY_IF_CHANGED save requests write the map.
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChanged(key, status);
                // Optional in-process listener, called after the STATUS_CHANGE broadcast; while it
                // is null only the broadcast goes out.
                if (externalListener != null) {
                    externalListener.onStatusChanged(key, status);
                }
            }
        };
    private CacheController.StatusListener externalListener;
    //endregion
    //endregion

    //region Download queue
    private Set<String> pendingDownloads;
    //endregion

    //region Static methods
    static int defaultCacheSize() {
        // The size argument given to each AudioCacheMap this class creates, in the field
        // initializer, in onCreate and in selectFilename.
        return 1024;
    }

    private void showForeground(Notification notification) {
        // The count is raised before startForeground, so each reply that lowers it balances
        // exactly one started download.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the entry, so the same call
        // registers and unregisters. The map is created on first use as a ConcurrentHashMap.
        if ((filename == null)||(filename.length() < 1)) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before anything was registered, or for a name
        // with no map.
        return ((filename == null)||(filename.length() < 1)||(caches == null))
            ?null:caches.get(filename);
    }

    /**
     * Static, so registrations outlive a single service instance; access goes through
     * registerCache and getCache, apart from the direct remove in the merge path.
     */
    private static Map<String, AudioCacheMap> caches;

    private static void markNotFound(Context context, String filename) {
        // Records in the service's private preferences, under notfound_ plus the name, that a
        // cache file was merged away or missing. mergeAndDelete consults isNotFound and skips such
        // files on later calls.
        if ((filename == null)||(filename.length() < 1)) {
            return;
        }
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean value = false;
        // Null or empty names read as false, matching markNotFound, which never stores them.
        if ((filename == null)||(filename.length() < 1)) {
            return value;
        }
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            value = sharedPreferences.getBoolean("notfound_" + filename,
                false);
        }
        return value;
    }
    //endregion

    //region Service overrides
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new AudioBinder around this service, through which clients call the
        // CacheController methods.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because every broadcaster and every receiver registration below goes through
        // localBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils is set up here because download and deleteItem ask it for network
        // availability.
        NetworkUtils.init(this);
        // Audio files of every AudioCacheMap go under the app's external Music files directory.
        AudioCacheMap.setDirectory(
            getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id audio_cache must match the id passed to Notification.Builder in
        // getNotificationBuilder; the channel has low importance, no lights, vibration or badge,
        // and stays hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is treated like no map, so the status listener below is attached to a real map of
        // its own.
        if ((currentCache == null)||(currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        // FileDownloader replies for downloading, finished, progress, cancelled and error, handled
        // by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.valnedex.bts_songs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter
                .addAction("com.valnedex.bts_songs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter
                .addAction("com.valnedex.bts_songs.FileDownloader.broadcast.PROGRESS");
            intentFilter
                .addAction("com.valnedex.bts_songs.FileDownloader.broadcast.CANCELLED");
            intentFilter
                .addAction("com.valnedex.bts_songs.FileDownloader.broadcast.ERROR");
            // IntentFilter matching needs every category of an incoming intent to be in the
            // filter, so broadcasts sent with CATEGORY_DEFAULT, as all of this class's own are,
            // still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveIntentFilter =
                new IntentFilter("com.valnedex.bts_songs.AudioCacheSaver.broadcast.SAVED");
            saveIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheSaver.broadcast.CANCELLED");
            saveIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheSaver.broadcast.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveIntentFilter);
                // Clearing the in-progress name lets the first startSaver call go ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadIntentFilter =
                new IntentFilter("com.valnedex.bts_songs.AudioCacheLoader.broadcast.LOADED");
            loadIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheLoader.broadcast.CANCELLED");
            loadIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheLoader.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadIntentFilter);
                // Clearing the in-progress name lets the first startLoader call go ahead.
                loadingFilename = "";
            }
        }
        // AudioCacheUpdater replies for downloads that were stored into another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter =
                new IntentFilter("com.valnedex.bts_songs.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter
                .addAction("com.valnedex.bts_songs.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no reply changes state during teardown. The final
        // save then runs, and only after it are listeners detached and currentCache dropped.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Emptied before saveIfChanged below, so a save already running for the current file
            // does not block the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentCache is still set, because startSaver ignores a null map.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A service that is only started, not bound, selects the shared cache file itself, as
        // the screens do when they bind.
        if (currentFilename.length() < 1) {
            setCurrentFilename("audio_cache.dat");
        }
        // START and SET_ITEM do nothing beyond picking the default cache file above.
        if (action.equals("com.valnedex.bts_songs.AudioCache.action.START")) {
        }
        else if (action
            .equals("com.valnedex.bts_songs.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the current cache file.
            String filename =
                intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
            if (((filename == null)||(filename.length() == 0))&&(currentFilename != null)
                &&(currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged =
                intent.getBooleanExtra("com.valnedex.bts_songs.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED, the save happens only when a status change came after the
            // start time of the last successful save.
            if ((!onlyIfChanged)||(hasChangedSinceSave())) {
                saveCache(filename);
            }
        }
        else if (action
            .equals("com.valnedex.bts_songs.AudioCache.action.LOAD_CACHE")) {
            String filename =
                intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
            if (((filename == null)||(filename.length() == 0))&&(currentFilename != null)
                &&(currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action
            .equals("com.valnedex.bts_songs.AudioCache.action.SET_ITEM")) {
        }
        else if (action
            .equals("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD")) {
            // The download key is the source URI; the extras map directly onto download's
            // overwrite, autoplay and PendingIntent arguments.
            String key = intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.valnedex.bts_songs.extra.OVERWRITE",
                    false);
            boolean autoPlay =
                intent.getBooleanExtra("com.valnedex.bts_songs.extra.AUTOPLAY",
                    false);
            PendingIntent autoPlayIntent =
                intent.getParcelableExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action
            .equals("com.valnedex.bts_songs.AudioCache.action.DELETE")) {
            // Deleting uses the same URI key as downloading and goes through deleteItem.
            String key = intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }
    //endregion

    //region Private methods
    private boolean hasChangedSinceSave() {
        // Strictly greater: both times start at 0, so a fresh service has nothing to save until a
        // status change arrives.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String filename) {
        // Goes through startSaver, so an empty name, a null map or a save already running for the
        // same name ends the request with no save.
        startSaver(filename, currentCache);
    }

    private void saveCurrent() {
        // The outgoing map is registered under its name before saving, so after a file switch
        // getCache can still return it.
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    private Notification.Builder getNotificationBuilder() {
        // Created on first use with the audio_cache channel, a download icon, no timestamp and as
        // ongoing; callers change only the content text and progress.
        if (notificationBuilder == null) {
            notificationBuilder =
                new Notification.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveIfChanged() {
        // Saves under currentFilename only when a change is newer than the last saved start time.
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }
    //endregion

    //region Download queue methods
    private void removePending(String key) {
        // The set is dropped when it becomes empty, so a null set means nothing is pending;
        // isPending and addPending both handle null.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String key) {
        // A null key or a null set reads as not pending.
        return (pendingDownloads != null)&&(key != null)&&(pendingDownloads.contains(key));
    }

    private void addPending(String key) {
        // An ArraySet suits the few downloads that run at once.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    //endregion

    //region Services starters
    private void startSaver(String filename, AudioCacheMap cache) {
        // A request for the name already being saved is dropped, not queued; a change made during
        // that save stays newer than saveStartTime and is written by a later saveIfChanged.
        if ((filename == null)||(filename.length() < 1)||(cache == null)
            ||(filename.equals(savingFilename))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, and the intent carries
        // only the file name.
        registerCache(filename, cache);
        intent.putExtra("com.valnedex.bts_songs.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service through ContextCompat, which uses startForegroundService
        // on Android O and later and startService before.
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoader(String filename) {
        // A request for the name already loading is dropped; the loader's reply broadcasts clear
        // loadingFilename.
        if ((filename == null)||(filename.length() < 1)
            ||(filename.equals(loadingFilename))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valnedex.bts_songs.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A waiting load for this same name is now running, so it is no longer waiting.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }
    //endregion

    //region Broadcasters
    final void broadcastErrorMessage(String key, String errorMessage) {
        // ERROR with a readable message and the item key in FILE, used for delete failures.
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE",
            errorMessage);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError() {
        // Generic ERROR with an empty FILE and no message, for replies that carry no key or no
        // text.
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        // LOADED carries the cache file name; the merge path sends the merged old file's name, not
        // the current one.
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        // Sent when download finds the item already downloaded and its file present, instead of
        // starting a download.
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", key);
        localIntent.putExtra("com.valnedex.bts_songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", key);
        localIntent.putExtra("com.valnedex.bts_songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", key);
        localIntent.putExtra("com.valnedex.bts_songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        // The status travels as the enum constant's name string together with the item key in
        // FILE.
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.STATUS", status.name());
        localIntent.putExtra("com.valnedex.bts_songs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", key);
        localIntent.putExtra("com.valnedex.bts_songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.valnedex.bts_songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    //endregion

    //region Broadcast receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename =
                intent.getStringExtra("com.valnedex.bts_songs.extra.AUDIO_CACHE_FILENAME");
            // True when the reply names the current cache file. A reply for another file still
            // updates currentCache in the branches below when the map already holds the key.
            boolean useCurrentCache = (filename != null)&&(filename.equals(currentFilename));
            if ("com.valnedex.bts_songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
                // Marks the item DOWNLOADING and makes sure its key is pending; a key already
                // added by download is unchanged by adding it again.
                if ((key != null)&&(key.length() > 0)&&
                    ((useCurrentCache)||(currentCache.contains(key)))) {
                    String path =
                        intent.getStringExtra("com.valnedex.bts_songs.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.valnedex.bts_songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
                if ((key != null)&&(key.length() > 0)) {
                    if ((useCurrentCache)||(currentCache.contains(key))) {
                        String path =
                            intent.getStringExtra("com.valnedex.bts_songs.extra.TO_PATH");
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent
                            .getBooleanExtra("com.valnedex.bts_songs.extra.AUTOPLAY",
                                false);
                        if (autoPlay) {
                            // The PendingIntent comes back inside the downloader's reply, put
                            // there by download; a cancelled PendingIntent is ignored.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.valnedex.bts_songs.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending below, which would otherwise clear the key
                        // that makes a download for another file count.
                        boolean isRegistered =
                            ((useCurrentCache)||(isPending(key)));
                        removePending(key);
                        broadcastDownloaded(key, path);
                        // Example: two downloads started make activeDownloads 2; the first
                        // DOWNLOADED lowers it to 1 and keeps the foreground, the second lowers it
                        // to 0, saves if changed and removes the notification.
                        if (isRegistered) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!useCurrentCache) {
                        // the download belongs to another cache file, let the updater store it
                        String path =
                            intent.getStringExtra("com.valnedex.bts_songs.extra.TO_PATH");
                        // This runs even when the branch above already updated currentCache for
                        // the same key; in that case the key is no longer pending, so the
                        // updater's SAVED reply only broadcasts DOWNLOADED again and leaves the
                        // count alone.
                        if ((filename != null)&&(filename.length() > 0)&&(key != null)&&
                            (key.length() > 0)&&(path != null)&&(path.length() > 0)) {
                            Intent serviceIntent =
                                new Intent("com.valnedex.bts_songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied, including AUTOPLAY and its
                                // PendingIntent, which AudioCacheUpdaterReceiver reads from the
                                // updater's SAVED reply together with KEY and PATH.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent
                                .putExtra("com.valnedex.bts_songs.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            serviceIntent.putExtra("com.valnedex.bts_songs.extra.KEY",
                                key);
                            serviceIntent
                                .putExtra("com.valnedex.bts_songs.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }

                }
            }
            else if ("com.valnedex.bts_songs.FileDownloader.broadcast.PROGRESS"
                .equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
                if ((key != null)&&(key.length() > 0)&&
                    ((useCurrentCache)||(currentCache.contains(key)))) {
                    long progress =
                        intent.getLongExtra("com.valnedex.bts_songs.extra.PROGRESS_BYTES",
                            0);
                    long totalSize =
                        intent.getLongExtra("com.valnedex.bts_songs.extra.TOTAL_BYTES",
                            0);
                    String path =
                        intent.getStringExtra("com.valnedex.bts_songs.extra.TO_PATH");
                    String title = "";
                    if (path != null) {
                        // The title is the text after the last slash, falling back to the last
                        // backslash. Example: a path ending in /music/song.mp3 shows song.mp3, and
                        // a path with no separator is shown whole.
                        int lastSlashPosition = path.lastIndexOf('/');
                        if (lastSlashPosition < 0) {
                            lastSlashPosition = path.lastIndexOf('\\');
                        }
                        if (lastSlashPosition >= 0) {
                            title = path.substring(lastSlashPosition + 1);
                        }
                        else {
                            title = path;
                        }
                    }
                    // Posting under the id used by startForeground updates the foreground
                    // notification itself; missing byte counts default to 0.
                    Notification downloadNotification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) totalSize, (int) progress, false)
                        .build();
                    notificationManager
                        .notify(R.id.audio_download_notification, downloadNotification);
                }
            }
            else if ("com.valnedex.bts_songs.FileDownloader.broadcast.CANCELLED"
                .equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
                if ((key != null)&&(key.length() > 0)) {
                    // A key in currentCache is marked CANCELLED even when the reply names another
                    // cache file.
                    if ((useCurrentCache)||(currentCache.contains(key))) {
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    // A download for another cache file still counts while its key is pending.
                    boolean isRegistered =
                        ((useCurrentCache)||(isPending(key)));
                    if (isRegistered) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valnedex.bts_songs.FileDownloader.broadcast.ERROR"
                .equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FROM_URI");
                if ((key != null)&&(key.length() > 0)) {
                    if ((useCurrentCache)||(currentCache.contains(key))) {
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        String errorMessage = intent
                            .getStringExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded under this service's ERROR action
                        // with the key; without one, the generic error with an empty FILE goes
                        // out.
                        if ((errorMessage != null)&&(errorMessage.length() > 0)) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.valnedex.bts_songs.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE",
                                errorMessage);
                            localIntent.putExtra("com.valnedex.bts_songs.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // A download for another cache file still counts while its key is pending.
                    boolean isRegistered =
                        ((useCurrentCache)||(isPending(key)));
                    if (isRegistered) {
                        removePending(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnedex.bts_songs.AudioCacheLoader.broadcast.LOADED"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                if ((filename != null)&&(filename.length() > 0)) {
                    boolean mergeAndDelete = intent
                        .getBooleanExtra("com.valnedex.bts_songs.extra.MERGE_AND_DELETE",
                            false);
                    // Merge path for an older cache file: its loaded map, after merge is called on
                    // it with currentCache, becomes currentCache under currentFilename. The old
                    // file is then deleted, marked not found so mergeAndDelete skips it later, and
                    // removed from the registry.
                    if (mergeAndDelete) {
                        // The name check repeats the one in mergeAndDelete, so a reply for the
                        // current file never takes this path.
                        if ((filename.length() > 0)&&
                            (!filename.equals(currentFilename))) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if ((cache != currentCache)&&
                                    (currentCache != null)) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);
                                // Cache files live in the app's private files directory, unlike
                                // the audio files under the external Music directory.
                                File sourceFile = getFileStreamPath(filename);
                                String path = sourceFile.getAbsolutePath();
                                if (sourceFile.exists()) {
                                    // The delete result is not used: markNotFound and the registry
                                    // removal below run whether or not the file was deleted.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null)&&(filename.length() > 0)&&
                                    (caches != null)) {
                                    caches.remove(filename);
                                }
                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // selectFilename takes the loaded map from the registry and, since merge
                        // is true, calls merge on it with the map that was current during the
                        // load, unless both are the same object.
                        selectFilename(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheLoader.broadcast.CANCELLED"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                // Only the load this service is tracking is reported; a cancel for another name is
                // ignored.
                if ((filename != null)&&(filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                boolean mergeAndDelete = intent
                    .getBooleanExtra("com.valnedex.bts_songs.extra.MERGE_AND_DELETE",
                        false);
                // For a merge request a missing file is remembered so mergeAndDelete does not ask
                // again; for a plain load it is reported only when it matches the load in
                // progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null)&&(filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheLoader.broadcast.ERROR"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                boolean mergeAndDelete = intent
                    .getBooleanExtra("com.valnedex.bts_songs.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge requests send nothing, and since the file is not marked not
                // found, a later mergeAndDelete call can try it again.
                if (!mergeAndDelete) {
                    if ((filename != null)&&(filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnedex.bts_songs.AudioCacheSaver.broadcast.SAVED"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                // A reply for a name other than the save in progress is ignored.
                if ((filename != null)&&(filename.equals(savingFilename))) {
                    // Changes made while the saver was writing are newer than this save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load that was waiting for this save starts now.
                    if ((queuedFilename != null)&&(queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheSaver.broadcast.CANCELLED"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so its changes still count as
                // unsaved for the next saveIfChanged.
                if ((filename != null)&&(filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null)&&(queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheSaver.broadcast.ERROR"
                .equals(action)) {
                String filename =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.FILENAME");
                // A failed save also leaves lastSaveTime as it was, so its changes are saved again
                // on the next chance.
                if ((filename != null)&&(filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null)&&(queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnedex.bts_songs.AudioCacheUpdater.broadcast.SAVED"
                .equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    String path =
                        intent.getStringExtra("com.valnedex.bts_songs.extra.PATH");
                    boolean autoPlay = intent
                        .getBooleanExtra("com.valnedex.bts_songs.extra.AUTOPLAY",
                            false);
                    // AUTOPLAY and the PendingIntent are the downloader's extras copied into the
                    // updater intent by FileDownloaderReceiver.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            "com.valnedex.bts_songs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still pending lowers the count; when the downloader reply already
                    // handled it, this reply just broadcasts DOWNLOADED again.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheUpdater.broadcast.CANCELLED"
                .equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.KEY");
                // The updater's cancel and error replies only balance the count of a key still
                // pending and send no broadcast of their own.
                if ((key != null)&&(key.length() > 0)&&(isPending(key))) {
                    removePending(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.valnedex.bts_songs.AudioCacheUpdater.broadcast.ERROR"
                .equals(action)) {
                String key =
                    intent.getStringExtra("com.valnedex.bts_songs.extra.KEY");
                if ((key != null)&&(key.length() > 0)&&(isPending(key))) {
                    removePending(key);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //endregion

    //region CacheController methods
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null)||(currentFilename.length() <= 0)) {
                    selectFilename(filename, true);
                    return;
                }
                else {
                    saveCurrent();
                }
            }
            // Also reached when currentCache is null after onDestroy, which selects the file with
            // nothing saved.
            selectFilename(filename, false);
        }
    }

    /**
     * These setters and getItem do nothing, or return empty values, once onDestroy has set
     * currentCache to null.
     */
    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return (currentCache != null)?currentCache.getItem(key):
            CacheItem.empty();
    }

    public final boolean requestDownload(String key) {
        // A plain request: no overwrite, no autoplay and no PendingIntent.
        return download(key, false, false, null);
    }

    /**
     * A key already in the pending set returns true at once, so a repeated request neither starts
     * a second download nor raises the foreground count again. The notification and
     * activeDownloads++ come only with a download that is started.
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        // The pending check comes before the input checks; isPending already answers false for a
        // null key.
        if (isPending(key)) {
            return true;
        }
        if ((currentCache == null)||(key == null)||(key.length() <= 0)) {
            return false;
        }
        if (!overwrite) {
            // An item that is already downloaded and whose file still exists is only marked READY,
            // reported and, when asked, played, with no download started.
            if (currentCache.isDownloaded(key)) {
                String path = currentCache.getFilePath(key);
                if ((new File(path)).exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    if ((autoPlay)&&(autoPlayIntent != null)) {
                        try {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
        }
        // An offline request fails before any status change, so the item keeps its previous
        // status.
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        // QUEUED is set before the downloader starts; DOWNLOADING follows with the downloader's
        // broadcast.
        currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
        // The mkdirs result is not checked; an existing directory is fine.
        File downloadDirectory = new File(currentCache.getDirectory());
        downloadDirectory.mkdirs();
        // A new file name is created and stored on the item before its full path is read for
        // TO_PATH.
        String filename = currentCache.createFilename(key);
        currentCache.setFilename(key, filename);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", key);
        downloadIntent.putExtra("com.valnedex.bts_songs.extra.TO_PATH",
            currentCache.getFilePath(key));
        downloadIntent
            .putExtra("com.valnedex.bts_songs.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent
            .putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", autoPlay);
        // FileDownloaderReceiver reads this name back from the replies as AUDIO_CACHE_FILENAME to
        // decide whether they belong to currentCache or go to AudioCacheUpdater.
        downloadIntent
            .putExtra("com.valnedex.bts_songs.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        downloadIntent.putExtra("com.valnedex.bts_songs.extra.TIMESTAMP",
            System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent
                .putExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
        }
        overwrite = false;
        downloadIntent
            .putExtra("com.valnedex.bts_songs.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent
            .putStringArrayListExtra("com.valnedex.bts_songs.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        Notification downloadNotification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Each download started adds one to activeDownloads. Only finished, cancelled or failed
        // downloads bring it back down, and only when the key was pending or the broadcast came
        // for the current cache file.
        showForeground(downloadNotification);
        startService(downloadIntent);
        // The key becomes pending here, which makes a repeated request return early and lets later
        // replies for another cache file still lower the count.
        addPending(key);
        return true;
    }

    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The cancel goes to FileDownloader, and
        // status and count change only when its CANCELLED broadcast reaches
        // FileDownloaderReceiver.
        if ((currentCache == null)||(key == null)||(key.length() <= 0)) {
            return;
        }
        CacheItem.CacheState status = currentCache.getStatus(key);
        if ((status != CacheItem.CacheState.QUEUED)&&
            (status != CacheItem.CacheState.DOWNLOADING)) {
            return;
        }
        Context appContext = getApplicationContext();
        Intent cancelIntent =
            new Intent("com.valnedex.bts_songs.FileDownloader.action.CANCEL", null,
                appContext, FileDownloader.class);
        cancelIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", key);
        cancelIntent.putExtra("com.valnedex.bts_songs.extra.TIMESTAMP",
            System.currentTimeMillis());
        cancelIntent
            .putExtra("com.valnedex.bts_songs.extra.AUDIO_CACHE_FILENAME",
                currentFilename);
        startService(cancelIntent);
    }

    public final boolean deleteItem(String key) {
        // Returns true for a downloaded item even when the file delete runs later or the path is
        // empty; returns false for bad input, no network, or an item not downloaded.
        if ((currentCache == null)||(key == null)||(key.length() <= 0)) {
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        if (currentCache.isDownloaded(key)) {
            final String path = currentCache.getFilePath(key);
            if ((path != null)&&(path.length() > 0)) {
                if ((new File(path)).exists()) {
                    // This callback runs after the task ends. By then currentCache may be a
                    // different map or null after onDestroy, so the map of the item is kept.
                    final AudioCacheMap cache = currentCache;
                    FileDeleteTask task =
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    cache.setDownloaded(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(
                                        R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                    task.execute(path);
                }
                else {
                    // A file already gone counts as deleted: the flags are reset at once and no
                    // DELETED broadcast is sent.
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean containsItem(String key) {
        return (currentCache != null)&&(currentCache.contains(key));
    }

    public final boolean isDownloaded(String key) {
        return (currentCache != null)&&(currentCache.isDownloaded(key));
    }

    public final String getFilePath(String key) {
        // Empty string, not null, when there is no map.
        return (currentCache != null)?currentCache.getFilePath(key):"";
    }

    /** The full path of a file name in the cache directory (CacheItem.fileName). */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getItemKey(String path) {
        // Looks up the key of an item by its file path; empty string, not null, when there is no
        // map.
        return (currentCache != null)?currentCache.getKey(path):"";
    }

    public final void mergeAndDelete(String filename) {
        // Starts a loader with MERGE_AND_DELETE for a file other than the current one, unless it
        // was marked not found; the rest happens when AudioCacheLoaderReceiver gets LOADED. Unlike
        // startLoader, loadingFilename is not set, so this runs beside a regular load.
        if (filename.length() > 0 && !isNotFound(this, filename) && (!filename.equals(currentFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valnedex.bts_songs.extra.FILENAME", filename);
            intent.putExtra("com.valnedex.bts_songs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    //endregion

    private void selectFilename(String filename, boolean merge) {
        // With no registered map, a fresh map becomes current, is registered under the name and is
        // filled by a started load, and the old map is not merged. With a registered map, the
        // listeners move over, merge is called on it with the old map when asked, and it becomes
        // current.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && (currentCache != null) && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // currentFilename changes last, after the map switch and after startLoader has used the
        // name.
        currentFilename = filename;
    }

    public final String getCacheDirectory() {
        // Empty string when there is no map, for example after onDestroy.
        return (currentCache != null)?currentCache.getDirectory():"";
    }

}
