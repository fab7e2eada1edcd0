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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1587829231_a062636fc8_PlaylistManager extends IntentService {
	/**
	 * Action strings are built from this prefix, while getActionPrefix returns a different string
	 * with no "action." part, so the two cannot be swapped for one another.
	 */
	private static final String ACTION_ = "com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.action.";
	/**
	 * Broadcast actions have their own prefix, so no broadcast can be mistaken for one of the
	 * action strings.
	 */
	private static final String BROADCAST_ = "com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.";
	private static final String ACTION_SAVE = ACTION_ + "SAVE";
	private static final String ACTION_LOAD = ACTION_ + "LOAD";
	private static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_ + "CANCEL";
	private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	private static final String BROADCAST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
	/**
	 * Extras use a shorter prefix than actions and broadcasts; receivers must read extras with
	 * these exact keys.
	 */
	private static final String EXTRA_ = "com.valnedex.bts_songs.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_ + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
	/**
	 * The same preferences file is read by the static status helpers, so the status survives
	 * across service instances and can be polled from other components.
	 */
	static final String PREFS_FILE_NAME = "com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name; readStatus parses it back.
	 */
	static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and save replaces storage, so a cancel from onStartCommand or onDestroy reaches
	 * only the most recent one.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; it is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set for each expansion and kept afterwards, so later load intents also check whether this
	 * expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1587829231_a062636fc8_PlaylistManager() {
		super("Audioplayer_1587829231_a062636fc8_PlaylistManager");
	}

	/**
	 * The filename is not checked here; a null or empty name reaches the handler and ends as
	 * ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Creates an intent for loading a playlist
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587829231_a062636fc8_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra
        // the handler would fall back to one day (86400000 ms).
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; it reads the stored value, not a
	 * running instance's field.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Get the current status of the playlist manager
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			// Read the SharedPreferences file and get the current status of the playlist manager from there
			if (prefs.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
        return "com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns null for a missing, failed, cancelled or stale file; each of these except cancel
	 * leaves its own status for the caller to report.
	 */
	private Playlist loadPlaylist (String filename, long maxAge_ms) {
		// Loads a playlist from the specified file. First checks the status of the playlist and cancelled flag, and handles exceptions.
		// The load action is executed in the PlaylistStorage and not implemented here.
		Playlist playlist = null;

		// Stored in the field before opening, so a CANCEL that arrives during open can mark it
		// cancelled.
		storage = new Playlist.PlaylistStorage();

		if (storage != null) {
			try {
				long timeNow = System.currentTimeMillis();

				// The current time is taken before opening, so a slow open does not make the file
				// look older than it was when requested.
				storage.open(this, filename);

				if (!(storage.isCancelled() || storage.hasFailed() ) ) {
				    long playlistAge_ms = timeNow - storage.timestamp;

				    // maxAge_ms <= 0 disables the age check. A negative age, meaning a timestamp
				    // in the future, counts as stale. Example: maxAge 86400000, age 90000000 gives
				    // STALE and a null result.
				    if (maxAge_ms <= 0 || ((playlistAge_ms >= 0) && (playlistAge_ms <= maxAge_ms))) {
				    	playlist = storage.read(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// A stale, cancelled or failed file returns null without touching
				    	// AudioService, and the caller reports it as not loaded.
				    	AudioService.onPlaylistLoaded(playlist);
				    } else {
				        setStatus(PlaylistStatus.STALE);
				    }
				} else if (storage.hasFailed()) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void setStatus (PlaylistStatus status) {
		// Updates the status of the playlist manager and stores it in the SharedPreferences
		this.status = status;
		// The status is written to preferences on every change, so readers in other components see
		// each transition, including SAVING before SAVED.
		writeStatusPref(STATUS, status);
	}

	/**
	 * Ends in SAVED or ERROR_SAVING; the error broadcast never carries a playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Saves the loaded or expanded playlist to file. First checks the playlist and filename, and handles exceptions.
		// The save action is executed in the PlaylistStorage and not implemented here.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// This save becomes the storage that a CANCEL marks; onDestroy leaves it alone while
			// the status is SAVING.
			storage = new Playlist.PlaylistStorage(playlist);

			if (storage != null) {
				try {
					storage.save(this, filename);
				    setStatus(PlaylistStatus.SAVED);
				    broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcasts an intent to inform listeners that the playlist has been saved
		Intent intent = new Intent();

		intent.setAction(BROADCAST_SAVED);
		// With a category on the intent, a receiver's filter must list CATEGORY_DEFAULT too, or it
		// will not match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null filename or id is left out, so receivers read null for it.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcasts an intent to inform listeners that an error has occurred
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the error intent, so setStatus must be called before this
		// for receivers to see the cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		    intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * val must not be null, since its name is taken.
	 */
	private void writeStatusPref(String name, PlaylistStatus val) {
		// Writes a status value to the SharedPreferences
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor spEditor = prefs.edit();

		    if (spEditor != null) {
		        spEditor.putString(name, val.name());
		        // commit writes synchronously; this runs on the worker thread, so blocking is
		        // acceptable and the value is on disk before the next step.
		        spEditor.commit();
		    }
		}
	}

	/**
	 * Null until a load or expansion succeeds or setLoadedPlaylist is called; because it is
	 * static, it survives the service being destroyed.
	 */
	static Playlist getLoadedPlaylist() {
		// Gets the currently loaded playlist
		return loadedPlaylist;
	}

	/**
	 * Reads the stored status, so it answers even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Convenience method to determine whether the expansion current taking place
		boolean bExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.EXPANDING) {
			bExpanding = true;
		}

		return bExpanding;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		// Convenience method to determine whether the playlist manager is occupied with an operation
		boolean bBusy = false;
		PlaylistStatus status = readStatus(contextWrapper);

		// isBusy counts SAVING and EXPANDING but not LOADING, and isLoading counts EXPANDING as
		// loading too; EXPANDING is therefore in both.
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			bBusy = true;
		}

		return bBusy;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// Convenience method to determine whether the playlist manager is occupied with loading
		boolean bLoading = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			bLoading = true;
		}

		return bLoading;
	}

	/**
	 * onCreate runs before any intent is handled, so every broadcast below can rely on
	 * broadcastManager.
	 */
	@Override
	public void onCreate() {
		// Called by the system when the service is first created
		super.onCreate();

		// Get the broadcast manager. Used to send out broadcast intents.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not marked cancelled, while a pending or running expansion is.
	 */
	@Override
	public void onDestroy() {
		// Called by the system to notify that the service is no longer used and is being removed.
		// We cancel any ongoing operations in order to clean up resources
		if (status != PlaylistStatus.SAVING) {
		    if (storage != null) {
			    if (storage.isPending() || storage.isRunning()) {
			        storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			    }
		    }
		}
		if (expander != null) {
		    if (expander.isPending() || expander.isRunning()) {
		        expander.cancel();
		    }
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This method is invoked on the worker thread. It manages a queue of intents but only processes one of them at a time.
		Playlist loadedPlaylist;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Load playlist
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit; createLoadIntent always sets 0, which
				// means no limit.
				long maxAge_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// The status goes from LOADING to ERROR_LOADING, and the broadcast carries the
				// latter.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge_ms);

				// The cancel flag is checked after loading, so a cancel that arrives mid-load
				// yields CANCELLED_LOADING even if the read succeeded.
				if (cancelled || ( ((storage != null) && storage.isCancelled())) || ((expander != null) && expander.isCancelled()) ) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename, null);
				    return;
				}
				// The not-loaded broadcast carries the status loadPlaylist left, for example STALE
				// or NOT_FOUND.
				if (playlist == null) {
					Intent notloadedIntent = new Intent();

					notloadedIntent.setAction(BROADCAST_NOT_LOADED);
					notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notloadedIntent.putExtra(EXTRA_STATUS, status.name());
					notloadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notloadedIntent);
					return;
				}
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before the broadcast, so receivers calling
				// getLoadedPlaylist already see the new one.
				setLoadedPlaylist(playlist);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist
				setStatus(PlaylistStatus.EXPANDING);
			    // Expansion works on the playlist kept from an earlier load; without one it ends
			    // as ERROR_EXPANDING with neither filename nor id.
			    loadedPlaylist = getLoadedPlaylist();
			    if (loadedPlaylist != null) {
			    	// The id is taken now, so error broadcasts name the playlist that was being
			    	// expanded.
			    	String playlistId = loadedPlaylist.id;
			    	String filename;
			    	Playlist expandedPlaylist = null;
			    	boolean saveAfterExpand = false;
				    // Resource ids default to 0; getStringArray(0) throws
				    // Resources.NotFoundException, so callers must supply all four ids.
				    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int resIdTrackType = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				    filename = intent.getStringExtra(EXTRA_FILENAME);
				    // A null filename passes this test, so saving may be requested with no name;
				    // savePlaylist then reports ERROR_SAVING.
				    if (!"".equals(filename)) {
				        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    }
				    // cancelled is never reset, so after one CANCEL every later load or expand
				    // handled by this instance ends as cancelled.
				    if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, loadedPlaylist.id);
					    return;
				    } else {
				    	Resources resources = getResources();

				    	if (resources != null) {
					    	// Stored in the field before tracks are added, so a CANCEL during
					    	// addTracks can reach it.
					    	expander = new Playlist.PlaylistExpander(this, loadedPlaylist.id, loadedPlaylist.folder);

					    	if (expander != null) {
					    		// The expanded playlist keeps the modes the screen asked for.
					    		expander.shuffleMode = loadedPlaylist.shuffleMode;
					    		expander.repeatMode = loadedPlaylist.repeatMode;
					    		String [] files = resources.getStringArray(resIdFiles);
					    		String [] titles = resources.getStringArray(resIdTitles);
					    		String [] descriptions = resources.getStringArray(resIdDescriptions);
					    		String [] trackTypes = resources.getStringArray(resIdTrackType);

					    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					    	}
				    	}
				    }

				    // Checked after building, so a cancel during addTracks wins over a finished
				    // result.
				    if ((expander != null) && expander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					    return;
				    }

				    if (expandedPlaylist != null) {
					    setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService learns of the expanded playlist before the broadcast and
				    	// before the static playlist is replaced.
				    	AudioService.onPlaylistExpanded(expandedPlaylist);
				    } else {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, playlistId);
					    return;
				    }
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The expanded playlist replaces the loaded one before the broadcast and
				    // before any save.
				    setLoadedPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				    // The save runs after the expanded broadcast, so the stored status ends as
				    // SAVED or ERROR_SAVING rather than EXPANDED.
				    if (saveAfterExpand) {
					    savePlaylist(expandedPlaylist, filename);
				    }
			    } else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

			    loadedPlaylist = getLoadedPlaylist();
			    savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request takes effect at once, before the intent is queued
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Setting the flag here, on the main thread, lets a running handler see it at once
				// instead of after the queued intents before it.
				cancelled = true;
			    // storage may be a finished job from an earlier intent; it is marked cancelled all
			    // the same.
			    if (storage != null) {
			    	storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			    }
		        if (expander != null) {
			    	expander.cancel();
		        }
			    // stopSelf ends the service after the current intent; queued intents behind it may
			    // not be handled.
			    this.stopSelf();
			}
		}

		// super queues this intent too, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
