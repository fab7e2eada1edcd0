/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist through
 * Playlist.PlaylistStorage, EXPAND builds a fuller playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist out. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers without binding to the service. Results go out as local
 * broadcasts, and loaded or expanded playlists are also kept in the static currentPlaylist. CANCEL
 * is acted on in onStartCommand, on the main thread, so it can reach a loader or expander that is
 * already running in onHandleIntent.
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

public class Audioplayer_1587829249_907797b32d_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance in the process. EXPAND and SAVE both read
     * it, so a LOAD or a setCurrentPlaylist call must come first; otherwise they end with
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is only ever set to true, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1587829249_907797b32d_PlaylistManager() {
        super("Audioplayer_1587829249_907797b32d_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit. Without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1587829249_907797b32d_PlaylistManager.class);
        intent.setAction("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.action.LOAD");
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast name used by this service begins with this string.
     */
    public static String getActionPrefix() {
        return "com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.";
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStorage();
        if (playlistLoader != null) {
            try {
                // The time is taken before the file is opened, so the read itself does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled read sets no status here, so the LOADING status set by
                // onHandleIntent stays in place.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, a file stamped half an hour ago gives an age of 1,800,000 ms,
                    // which passes the default one-day limit of 86,400,000 ms. A timestamp later
                    // than now gives a negative age, which is STALE unless the limit is
                    // non-positive.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * storage. On success, SAVED is set before the broadcast, so receivers that read the status
     * see the final value.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus called from elsewhere sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the current status field, so callers set the error status
     * first; each call site in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, which lets CANCEL reach
     * work that is already running instead of waiting behind it. The CANCEL intent is still passed
     * to super, which queues it; onHandleIntent takes no action for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if ("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see the request
                // as in progress straight away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any of three cancel signals turns the result into CANCELLED_LOADING. Because
                // cancelled is never reset, once a CANCEL has arrived, every later LOAD handled by
                // this instance takes that branch.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist. With none set, it ends in ERROR_EXPANDING with
                // no playlist id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(this, unexpandedPlaylist.id, unexpandedPlaylist.folder);
                            if (expander != null) {
                                // The expanded playlist keeps the modes the screen asked for.
                                expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                expander.repeatMode = unexpandedPlaylist.repeatMode;
                                // All four array resource ids must be supplied. A missing extra
                                // yields id 0, for which getStringArray throws
                                // Resources.NotFoundException.
                                String[] files = resources.getStringArray(intent.getIntExtra(
                                        "com.valnedex.bts_songs.PlaylistManager.extra.FILES_RES_ID", 0));
                                String[] titles = resources.getStringArray(intent.getIntExtra(
                                        "com.valnedex.bts_songs.PlaylistManager.extra.TITLES_RES_ID", 0));
                                String[] descriptions = resources.getStringArray(intent.getIntExtra(
                                        "com.valnedex.bts_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
                                String[] trackTypes = resources.getStringArray(intent.getIntExtra(
                                        "com.valnedex.bts_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked before its result, so a cancelled
                    // build is reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                        String filename = intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME");
                        // Saves only when SAVE_AFTER_EXPANDING is true. A null filename passes
                        // this test, and savePlaylist then reports ERROR_SAVING.
                        if (!"".equals(filename) && intent.getBooleanExtra(
                                "com.valnedex.bts_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME"));
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829249_907797b32d.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // While SAVING, the storage object is not marked CANCELLED, so a write in progress is left
        // alone. The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
