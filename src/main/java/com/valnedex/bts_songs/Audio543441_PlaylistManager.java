/*
 * Runs playlist jobs one at a time on the IntentService worker thread, each reporting its outcome
 * through local broadcasts. It loads a playlist file, expands the shared current playlist with
 * tracks from string-array resources, and saves that playlist. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can use static queries
 * such as isLoadingOrExpanding without a service instance. The static current playlist links the
 * jobs: a successful load or expansion replaces it, and expand and save read it, so an expand or
 * save needs an earlier load or setCurrentPlaylist call. Cancel requests are handled at once in
 * onStartCommand and stop the service.
 */
package com.valnedex.bts_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543441_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.valnedex.bts_songs.";
    private static final String PREFS_NAME = PACKAGE_PREFIX + "Audio543441.PlaylistManager";

    private static final String ACTION_LOAD = "com.valnedex.bts_songs.Audio543441.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valnedex.bts_songs.Audio543441.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valnedex.bts_songs.Audio543441.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valnedex.bts_songs.Audio543441.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.valnedex.bts_songs.Audio543441.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.valnedex.bts_songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valnedex.bts_songs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valnedex.bts_songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valnedex.bts_songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valnedex.bts_songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnedex.bts_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnedex.bts_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnedex.bts_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent carries no max-age extra; this positive value makes
     * loadPlaylist reject files whose timestamp is more than a day old.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives each service instance. A load or expansion replaces it, and expand
     * and save read it, so receivers of the loaded and expanded broadcasts can fetch it through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status: broadcastError and the not-loaded broadcast read their
     * status extra from here, and onDestroy checks it to leave a running save alone.
     */
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the job the worker thread is running; volatile makes the worker's latest assignment
     * visible there.
     */
    private volatile Playlist.PlaylistStorage loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read by the worker thread before an expansion
     * starts and after a load returns.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio543441_PlaylistManager() {
        super("Audio543441_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so an existing
     * file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio543441_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, has a loader error or fails to
     * read. The status is left set to explain which case happened, except for cancel, which
     * leaves it unchanged.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if(loader == null) {
            return playlist;
        }

        try {
            // Taken before open, so time spent opening the file is not added to its age.
            long now = System.currentTimeMillis();
            loader.open(this, playlistFileName);
            if(!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A zero or negative max age disables the check; a negative age, meaning a
                // timestamp later than now, also counts as stale. Example: maxAgeMillis 86,400,000
                // and a file stamped 90,000,000 ms ago gives STALE, and nothing is read.
                if(maxAgeMillis > 0L && (age<0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // The playlist reaches AudioService here, before onHandleIntent checks for
                // cancellation and publishes it as currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            } else if(loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private static final String prefix = PACKAGE_PREFIX + "Audio543441.PlaylistManager.";
    public static String getPrefix() {
        return prefix;
    }

    private static final String PREF_STATUS = "STATUS";
    /**
     * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Supplies the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio543441_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise the status
     * moves through SAVING to SAVED or ERROR_SAVING; onDestroy checks that SAVING status so it
     * does not cancel the storage object held in loader.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if(playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Both copies are written: the field serves this instance's broadcasts and onDestroy, and the
     * preference serves the static queries. commit writes synchronously, so the stored value is
     * current when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(saved);
    }
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first. File name and
     * playlist id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
            Intent errorBroadcast = new Intent();
            errorBroadcast.setAction(BROADCAST_ERROR);
            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            errorBroadcast.putExtra(EXTRA_STATUS, status.name());
            if(playlistFileName != null) {
                errorBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
            }

            if(playlistId != null) {
                errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

            broadcaster.sendBroadcast(errorBroadcast);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * These queries read the stored preference rather than the field, so any context can ask
     * without holding the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while saving so an in-progress write to the playlist file is not cut off; only a
        // pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // attempt to cancel changing directly through loader.state
            loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before anything else so isLoadingOrExpanding reports the job while it
                // runs.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default, while createLoadIntent's explicit 0
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist;

                if(playlistFileName == null || "".equals(playlistFileName)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Cancellation overrides any result: even a playlist that was read is dropped
                    // and reported as CANCELLED_LOADING through the error broadcast.
                    if(cancelled || (loader !=null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if(playlist != null) {
                        // broadcast results
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so receivers can fetch the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoaded);
                    }  else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the cases apart.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcaster.sendBroadcast(playlistNotLoaded);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so the whole job works on one object even if setCurrentPlaylist is
                // called meanwhile.
                Playlist inputPlaylist = currentPlaylist;

                if(inputPlaylist != null) {

                    String playlistId = inputPlaylist.id;

                    // Missing extras default to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name other than the empty string; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;

                    // A cancel that arrived before expansion started ends the job here without
                    // building anything.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expandedPlaylist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistExpander(this, inputPlaylist.id, inputPlaylist.folder);
                            if(expander != null) {
                                // The expanded playlist keeps the modes the screen asked for.
                                expander.shuffleMode = inputPlaylist.shuffleMode;
                                expander.repeatMode = inputPlaylist.repeatMode;
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expander.addTracks(fileNames,titles,descriptions,trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel during addTracks or build is checked first, so a built playlist is
                    // dropped rather than published.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedPlaylistBroadcast = new Intent();
                        expandedPlaylistBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedPlaylistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedPlaylistBroadcast);
                        // The save starts after the expanded broadcast is sent, and the stored
                        // status then moves on from EXPANDED to SAVING and SAVED or ERROR_SAVING.
                        if(saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand, because no load or setCurrentPlaylist came first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Stored before savePlaylist checks its input, so a null currentPlaylist still
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist inputPlaylist = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(inputPlaylist, playlistFileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, unlike onHandleIntent, so a cancel reaches the job the
            // worker is busy with instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    // attempt to cancel changing directly through loader.state
                    loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id ends the service; IntentService then quits its worker
                // looper, so intents still queued are not handled.
                this.stopSelf();
            }
        }
        // The cancel intent is passed on as well, so it is also queued and can reach the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
