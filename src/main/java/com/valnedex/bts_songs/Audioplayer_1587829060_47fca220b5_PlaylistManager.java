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

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts. The last operation's {@link PlaylistStatus} is kept
 * in shared preferences.
 */
public class Audioplayer_1587829060_47fca220b5_PlaylistManager extends IntentService {
    /**
     * Shared-preferences key under which the last status name is stored; readStatus and saveStatus
     * must agree on it.
     */
    private static final String STATUS_NAME = "STATUS";
    private static final String PREFS_NAME =
            "com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager";
    /**
     * Ends with a dot so that action and broadcast names read as suffixes of it; getPrefix hands
     * this same string out.
     */
    private static final String PREFIX =
            "com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so receivers must use these
     * constants rather than building names from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.valnedex.bts_songs.PlaylistManager.";

    static final String ACTION_LOAD = PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    static final String ACTION_SAVE = PREFIX+"action.SAVE";
    static final String ACTION_CANCEL = PREFIX+"action.CANCEL";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";

    /**
     * Static, so the playlist outlives any one service instance and is shared by every caller of
     * the static accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing ever resets it to false.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so onDestroy and a cancel request act only on the most recent
     * storage object.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Creates a PlaylistManager
     */
    public Audioplayer_1587829060_47fca220b5_PlaylistManager() {
        super("Audioplayer_1587829060_47fca220b5_PlaylistManager");
    }

    /**
     * Returns a launch intent that can be used to load a playlist.
     */
    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from, Audioplayer_1587829060_47fca220b5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Accept a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * See what the last playlist manager operation was
     *
     * @return the last playlist operation
     */
    static PlaylistStatus readStatus(ContextWrapper from) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = from.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != sharedPrefs) && ((sharedPrefs.contains(STATUS_NAME)))) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Check to see if we're in the middle of expanding a playlist
     *
     * @return true if in the middle of expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper from) {
        return (readStatus(from) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check to see if we're in the middle of loading a playlist
     *
     * @return true if in the middle of loading, otherwise false
     */
    static boolean isLoading(ContextWrapper from) {
        PlaylistStatus status = readStatus(from);
        // An expansion counts as loading because it replaces the current playlist.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Check to see if we're in the middle of saving a playlist
     *
     * @return true if in the middle of saving, otherwise false
     */
    static boolean isSaving(ContextWrapper from) {
        PlaylistStatus status = readStatus(from);
        // An expansion counts as saving because it may save once it finishes.
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load the specified playlist.
     *
     * @param filename is the name of the playlist source to load.
     * @param maxAgeMillis is the maximum acceptable age of the playlist, or 0 for any age
     *
     * @return the newly loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistStorage();

        if (playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.open(this,filename);
                // A cancelled read leaves the LOADING status in place and returns null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Age is measured from the time taken before the read began, so time spent
                    // reading does not count.
                    long playlistAge = (currentTime - playlistStore.timestamp);
                    // A timestamp in the future gives a negative age, and that playlist is treated
                    // as stale unless any age is accepted.
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save the current playlist information to a file.
     *
     * @param playlistToSave is the playlist to save.
     * @param filename       is the name of the file to write the resources to.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // An empty or missing filename is rejected before SAVING is set, so the error broadcast
        // reports ERROR_SAVING.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        boolean success = true;
        // copy it to a playlist saver and use that to save
        playlistStore = new Playlist.PlaylistStorage(playlistToSave);
        if (playlistStore != null) {
            try {
                playlistStore.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                success = false;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the playlist manager status and write it to shared preferences.
     *
     * @param newStatus is the new status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory status must be set before broadcastError runs, since that broadcast
        // reports this field.
        status = newStatus;
        saveStatus(STATUS_NAME, status);
    }

    /**
     * Let any interested parties know that a playlist has been saved.
     * The broadcast is sent locally instead of system-wide.
     *
     * @param filename is the name of the playlist file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        savedBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedBroadcast);
    }

    /**
     * Something went wrong with either loading, saving, or expanding a playlist.
     * The broadcast is sent locally instead of system-wide.
     *
     * @param filename   is the name of the playlist file that failed.
     * @param playlistID is the ID of the playlist that failed.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(error);
    }

    /**
     * Save the status of the last load or save
     *
     * @param statuskey is the key in shared preferences for the last status.
     * @param status    is the last status.
     */
    private void saveStatus(String statuskey, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor) {
                editor.putString(statuskey, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status at once.
                editor.commit();
            }
        }
    }

    /**
     * A service initialization method that is called as soon as the Playlist Manager is
     * instantiated.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A service clean-up method that is called as soon as the Playlist Manager closes.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished work; a running save is left alone.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles all commands to the playlist manager.
     *
     * @param intent contains any information to be sent to the playlist manager.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // check to see if a cancel intent was sent
                if (cancelled || ((playlistStore != null) &&
                        (playlistStore.isCancelled())) ||
                        ((playlistExpander != null) &&
                                (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // having gone through that without hitting a cancellation, see if we got a Playlist

                if (newPlaylist == null) {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                    // sent locally instead of system-wide
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedBroadcast);
                    return;
                }

                if (newPlaylist != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);

                    // sent locally instead of system-wide
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(newPlaylist);
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(loadedBroadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                String playlistID = (oldPlaylist != null) ?
                        oldPlaylist.id : null;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // A missing extra gives resource ID 0, and getStringArray throws for that ID.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then rejects it with an error
                // broadcast.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(this, oldPlaylist.id, oldPlaylist.folder);
                        if (playlistExpander != null) {
                            // The expanded playlist keeps the modes the screen asked for.
                            playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                            playlistExpander.repeatMode = oldPlaylist.repeatMode;
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // check to see if the expansion was cancelled, no matter how it went
                if ((playlistExpander != null) &&
                        (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (newPlaylist != null) {
                    Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

                    // sent locally instead of system-wide
                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(newPlaylist);
                    expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(expandedBroadcast);
                }

                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so receivers can see EXPANDED before the
                    // status becomes SAVING.
                    savePlaylist(newPlaylist, filename);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Let the service know to try to cancel anything that's going on
     * so that it can get back to doing nothing.
     *
     * @param intent indicates what is being cancelled
     *
     * @return the standard super.onStartCommand return value at the end.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // A cancel request acts at once instead of waiting in the intent queue.
            if ((action != null) && (ACTION_CANCEL.equals(action))) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any pending or running storage
                // and expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
