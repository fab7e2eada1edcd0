package com.valnedex.bts_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.valnedex.bts_songs.Playlist.PlaylistExpander;
import com.valnedex.bts_songs.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Used to load, expand or save playlists on a background thread.
 * 
 * The results are reported to registered receivers with local broadcasts.
 */
public class Audioplayer_1587829187_7f53d1131f_PlaylistManager extends IntentService {

	/**
	 * The worker thread name is fixed here; onHandleIntent runs one queued intent at a time on
	 * that thread.
	 */
	public Audioplayer_1587829187_7f53d1131f_PlaylistManager() {
		// IntentService runs onHandleIntent on a single worker thread, so a save, load and expand
		// never overlap inside one instance.
		super("Audioplayer_1587829187_7f53d1131f_PlaylistManager");
	}

	// Used by Activities to interact via intents with this service.
	static final String action_load = getPrefix() + "action.LOAD";
	/**
	 * A cancel intent is handled in onStartCommand on the main thread, so it can reach a load or
	 * expansion that is already running.
	 */
	static final String action_cancel = getPrefix() + "action.CANCEL";
	/**
	 * This expects the four resource id extras and may carry a filename and the
	 * save-after-expanding flag. The playlist it expands is the static current playlist, not one
	 * sent in the intent.
	 */
	static final String action_expand = getPrefix() + "action.EXPAND";
	/**
	 * This saves the static current playlist to the file named in the filename extra.
	 */
	static final String action_save = getPrefix() + "action.SAVE";

	// Broadcasts sent to registered receivers.
	static final String broadcast_playlist_loaded = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * This carries the status (STALE, NOT_FOUND or ERROR_LOADING) and the filename.
	 */
	static final String broadcast_playlist_not_loaded = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String broadcast_playlist_saved = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	static final String broadcast_playlist_expanded = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * This carries the status set just before sending. The filename and playlist id are added only
	 * when they are not null.
	 */
	static final String broadcast_error = getPrefix() + "broadcast.ERROR";

	// Intent keys sent to/from PlaylistManager.
	public static final String intent_key_filename = "com.valnedex.bts_songs.PlaylistManager.extra.FILENAME";
	/**
	 * Carries the PlaylistStatus enum name, so receivers can rebuild it with
	 * PlaylistStatus.valueOf.
	 */
	static final String intent_key_playlist_status = "com.valnedex.bts_songs.PlaylistManager.extra.STATUS";
	/**
	 * This is sent with loaded and expanded broadcasts, and with error broadcasts for an expansion
	 * that had a current playlist.
	 */
	static final String intent_key_playlist_id = "com.valnedex.bts_songs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Each of the four res id extras is an int naming a string array resource.
	 */
	static final String intent_key_files_res_id = "com.valnedex.bts_songs.PlaylistManager."
			+ "extra.FILES_RES_ID";
	static final String intent_key_titles_res_id = "com.valnedex.bts_songs.PlaylistManager."
			+ "extra.TITLES_RES_ID";
	static final String intent_key_descriptions_res_id = "com.valnedex.bts_songs.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String intent_key_track_types_res_id = "com.valnedex.bts_songs.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * The value is a long in milliseconds. Zero or a negative value turns the staleness check off.
	 */
	static final String intent_key_max_age = "com.valnedex.bts_songs.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * This is read with getBooleanExtra defaulting to false. It is ignored when the filename extra
	 * is an empty string.
	 */
	static final String intent_key_save_after_expanding = "com.valnedex.bts_songs.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";

	// Preference key under which the current status is saved.
	private static final String prefs_status = "STATUS";

	// sends the local broadcasts
	private LocalBroadcastManager broadcastManager;
	// used to load or save the playlist
	private volatile PlaylistStorage storage;
	// the expander used by the last expand request, null before that
	private volatile PlaylistExpander expander;

	// set once a cancel request is received.
	private volatile boolean cancelled;
	// the last playlist that was loaded, expanded or set from outside
	private static Playlist currentPlaylist = null;
	// the current status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an intent that loads the given file whatever its age, because the max age is set to
	 * 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// open with a specific action
		Intent result = new Intent(action_load, null, context,
				Audioplayer_1587829187_7f53d1131f_PlaylistManager.class);
		// set the filename
		result.putExtra(intent_key_filename, filename);
		// a max age of 0 disables the staleness check
		result.putExtra(intent_key_max_age, 0L);
		return result;
	}

	// a static property indicating if a playlist is expanding currently
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status rather than the in-memory field, so it works from any
		// component without a running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
	 * or failed. Every outcome except cancelled also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Kept in a field so that onStartCommand and onDestroy can mark this storage as cancelled
		// while it is open.
		storage = new PlaylistStorage();

		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				// only read the playlist if the storage was neither
				// cancelled nor failed
				if (!storage.isCancelled()) {
					if (!storage.hasFailed()) {
						// Age is measured from the time taken before open, so time spent opening
						// does not count toward staleness.
						long age = now - storage.timestamp;
						if (maxAge > 0) {
							// A negative age means the saved time is later than now. Such a file
							// is treated as stale rather than fresh. For example, with maxAge
							// 86400000 (24 hours), a file saved 25 hours ago gives an age of
							// 90000000 and is stale.
							if (age < 0 || age > maxAge) {
								// A stale file is never read, and the static current playlist
								// stays as it was.
								setStatus(PlaylistStatus.STALE);
								return result; // result will be null;
							}
						}
						// FRESH is set only after read returns. If read throws, the catch blocks
						// set NOT_FOUND or ERROR_LOADING instead.
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before any broadcast goes
						// out from onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					} else {
						// A failed storage throws nothing, so no stack trace is printed on this
						// path.
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				// a cancelled storage leaves the previous status unchanged
				return result;
			} catch (FileNotFoundException e) {
				// FileNotFoundException has to be caught before IOException, which is its
				// superclass, or this branch would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	// reads the last saved status from the shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If nothing has been saved yet, UNKNOWN is returned. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in saveStatus, or reads and writes of the
		// status go to different files.
		SharedPreferences settings = context.getSharedPreferences(
				"com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(prefs_status))
				result = PlaylistStatus.valueOf(settings.getString(
						prefs_status, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Shared by every action and broadcast string, so senders and receivers must build names with
	 * this same prefix.
	 */
	public static String getPrefix() {
		return "com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.";
	}

	// sets the current playlist
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// The field is static, so it outlives any one service instance. The expand and save
		// actions both read it.
		currentPlaylist = newPlaylist;
	}

	/**
	 * On success it broadcasts saved; on a missing playlist, an empty name or an IOException it
	 * broadcasts an error with status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// a missing playlist or filename is reported as a save error
		if (playlistToSave == null || filename == null
				|| "".equals(filename)) {
			// The status is set before broadcastError, which copies it into the broadcast. A null
			// filename is left out of the error extras.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the storage running instead of cancelling
		// it.
		setStatus(PlaylistStatus.SAVING);

		// set up a basic storage object to write the playlist to a file
		storage = new PlaylistStorage(playlistToSave);

		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// stores the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus value) {
		// The status is also persisted so the static isXxx checks can see it from other components
		// and after the service stops.
		status = value;
		saveStatus(prefs_status, value);
	}

	// broadcast indicating that a playlist has been saved
	private void broadcastSaved(String filename) {
		Intent message = new Intent();
		message.setAction(broadcast_playlist_saved);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(intent_key_filename, filename);
		broadcastManager.sendBroadcast(message);
	}

	// writes the status under the given key to the shared preferences
	private void saveStatus(String key, PlaylistStatus status) {
		// This must use the same preferences file as readStatus.
		SharedPreferences settings = getSharedPreferences(
				"com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The enum name is what gets stored, and readStatus turns it back with valueOf.
				// Renaming a constant therefore makes older stored values throw.
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before the next step reads it.
				editor.commit();
			}
		}
	}

	/**
	 * This sends the error broadcast for load, expand and save failures as well as for
	 * cancellations.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(broadcast_error);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status that was set just before this call, so callers must call setStatus
		// first.
		message.putExtra(intent_key_playlist_status, this.status.name());
		if (filename != null)
			message.putExtra(intent_key_filename, filename);
		if (playlistId != null)
			message.putExtra(intent_key_playlist_id, playlistId);
		broadcastManager.sendBroadcast(message);
	}

	// returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// a static property to indicate if the playlist is currently saving
	// or expanding.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// a static property to indicate if the playlist is currently loading
	// or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Because every step overwrites the stored status, FRESH, STALE or an error status means
		// loading has finished.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	// communications handled via intents within this method
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can arrive when the system restarts the service; it is ignored.
		if (intent != null) {

			final String action = intent.getAction();

			if (action_load.equals(action)) {
				// LOADING is set before the filename is checked, so an empty filename goes through
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// load from intent

				String filename = intent.getStringExtra(intent_key_filename);
				// When the extra is missing, the max age defaults to 86400000 ms (24 hours).
				// createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(intent_key_max_age,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// The check below also reads the expander left by an earlier expand request.
					// Once that expansion was cancelled, later loads are reported as cancelled
					// too.
					Playlist playlistResult = loadPlaylist(filename, maxAge);
					// report the result only if nothing was cancelled
					if (!cancelled
							&& (storage == null
									|| !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlistResult != null) {
							// if a playlist was loaded sucessfully
							// notify receivers that we're done
							Intent message = new Intent();
							message.setAction(broadcast_playlist_loaded);

							message.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only when a load
							// succeeded and was not cancelled.
							currentPlaylist = playlistResult;
							message.putExtra(intent_key_filename, filename);
							message.putExtra(intent_key_playlist_id,
									playlistResult.id);
							broadcastManager.sendBroadcast(message);
						} else {
							// if no playlist was loaded, notify receivers
							Intent message = new Intent();
							message.setAction(broadcast_playlist_not_loaded);

							message.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as
							// set by loadPlaylist.
							message.putExtra(intent_key_playlist_status,
									status.name());
							message.putExtra(intent_key_filename, filename);
							broadcastManager.sendBroadcast(message);
						}
					} else {
						// if cancelled, set the status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (action_expand.equals(action)) {
				// expand playlist

				setStatus(PlaylistStatus.EXPANDING);
				// This local copy fixes the playlist being expanded even if the static field is
				// replaced meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				if (playlistToExpand != null) {

					// get extras from intent
					String playlistId = playlistToExpand.id;

					Playlist playlistResult = null;

					// A missing resource id stays 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(intent_key_files_res_id,
							0);
					int titlesResId = intent.getIntExtra(
							intent_key_titles_res_id, 0);

					int descriptionsResId = intent.getIntExtra(
							intent_key_descriptions_res_id, 0);

					// The save flag below excludes only an empty filename. With a null filename it
					// can still be true, and savePlaylist then reports ERROR_SAVING.
					int trackTypesResId = intent.getIntExtra(
							intent_key_track_types_res_id, 0);
					// the optional filename to save the new playlist to
					String saveFilename = intent
							.getStringExtra(intent_key_filename);
					// whether or not to save the playlist after expansion
					boolean saveAfterExpanding = (!"".equals(saveFilename) && intent
							.getBooleanExtra(intent_key_save_after_expanding,
									false));
					// expand playlist here
					if (cancelled) {
						// This check runs before a new expander is made, so the expander field
						// still holds the one from any earlier request.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {

						Resources resources = getResources();
						if (resources != null) {
							// create a new playlist expander
							expander = new PlaylistExpander(this,
									playlistToExpand.id, playlistToExpand.folder);
							if (expander != null) {
								// keep the modes the screen asked for
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;

								// load the track arrays from the given
								// resource ids
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// expand the playlist
								playlistResult = expander.addTracks(files,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is never
					// broadcast even if it built a playlist.
					if (expander != null && expander.isCancelled()) {
						//if it was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistResult != null) {
						// if a playlist was generated sucessfully notify the
						// receivers that we're done
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast is sent and
						// before the static current playlist is replaced.
						AudioService.onPlaylistExpanded(playlistResult);

						Intent message = new Intent();
						message.setAction(broadcast_playlist_expanded);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistResult;
						message.putExtra(intent_key_playlist_id,
								playlistResult.id);
						broadcastManager.sendBroadcast(message);
						// Saving happens only after the expanded broadcast, so receivers see
						// EXPANDED before SAVING or SAVED.
						if (saveAfterExpanding) {
							// savePlaylist replaces EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING, and it sends its own saved or error broadcast.
							savePlaylist(playlistResult, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (action_save.equals(action)) {
				// save the current playlist
				setStatus(PlaylistStatus.SAVING);
				// This reads the static current playlist. A null playlist or a missing filename is
				// reported as a save error.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(intent_key_filename));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if a cancel request was received, stop any loads and expansions.
		if (intent != null) {
			// This runs on the main thread while the worker may be inside onHandleIntent, which is
			// why the fields touched here are volatile.
			if (action_cancel.equals(intent.getAction())) {
				// The flag is never reset, so every later load or expand handled by this instance
				// is reported as cancelled.
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistStorage.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed to super, so they are queued for onHandleIntent too,
		// where no branch matches and they are ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so no broadcast method may run before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any unfinished work
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = PlaylistStorage.LoaderState.CANCELLED;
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

}
