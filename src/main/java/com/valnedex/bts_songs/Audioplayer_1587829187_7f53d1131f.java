/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, seek and skip requests to AudioService as
 * started-service intents, while keeping a bound reference for direct queries. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop unbinds and
 * unregisters them, so audioService and audioCacheService are usable only once the connection
 * callbacks have run. Loading and expanding the playlist happen in the playlist manager service,
 * whose broadcasts replace the playlist field, sync it with the service's playlist and refresh the
 * list. Shuffle and repeat modes are stored in shared preferences and copied into both the local
 * and the service playlists. Context menu choices set a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission steps, share it, show its track info, or
 * manage its cache entry.
 */
package com.valnedex.bts_songs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so the activity can pass itself to PlaylistAdapter as
 * row-click and context-menu listener, and to each control button as click listener.
 */
public class Audioplayer_1587829187_7f53d1131f extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Seeds the ringtone, notification, alarm and share switches and showShareAction below; none
	 * of those instance flags is reassigned anywhere in this class.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent named
	 * "material" can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreate; each key has
	 * to be written and read with the same Bundle type on both sides.
	 */
	private static final String INFO_TRACK_ITEM_KEY = "GettingTrackInfo";
	private static final String INFO_NEEDS_REFRESH_KEY = "NeedRefreshAction";
	private static final String INFO_START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String INFO_STATUS_TEXT_KEY = "StatusText";
	private static final String INFO_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String INFO_IS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String INFO_LAST_BAD_SHOUTCAST_HTML_KEY = "LastBad7Html";
	private static final String PENDING_RINGTONE_TYPE_KEY = "PendingRingtoneType";
	private static final String PENDING_TRACK_INDEX_KEY = "PendingTrackIndex";
	private static final String INFO_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String INFO_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String INFO_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String INFO_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String INFO_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String INFO_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * Set by onToolbarSwatchReady only when a real color (not -1) arrives, and painted on the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Holds whatever setTrackTitle last showed; several checks compare it with the no-track string
	 * to decide whether the title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * The cache service is pointed at this file first, and the older file name below is then
	 * passed to mergeAndDelete, so the merge has a current file to write into.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String PREVIOUS_CACHE_FILENAME = "Audioplayer_1587829187_7f53d1131f_cache.dat";
	/**
	 * Set from the binder when the connection reports in and cleared only in onDestroy; almost
	 * every use is null-checked because the service is absent until binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only when the cache connection actually arrives, not when the bind is requested; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started anew on each cache service connection and cancelled in onStop so it does not outlive
	 * the binding.
	 */
	private CacheSyncTask cacheSyncTask;
	/* package */ static final String PREFS_NAME = "com.valnedex.bts_songs.AudioActivity";
	/* package */ static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/* package */ static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Content view inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's content, saved and restored so a recreated dialog
	 * reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown by the track info dialog; a null or empty value hides its heading, divider and
	 * text, except the title, which falls back to a fixed string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null during a lookup and is saved in the bundle,
	 * so onCreate treats a recreated activity as being in the middle of showing track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup, if any; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by differsFromLastBadHtml with a stream URL; a match skips the network metadata
	 * request and shows the stream info without metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be open; its OK button and cancel clear it, and
	 * onCreate uses the restored value to request the playlist with a max age of 0 instead of a
	 * day.
	 */
	boolean showingTrackInfo;
	/* package */ static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/* package */ static final int TRACK_INFO_DIALOG = 2;
	/* package */ static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Whether the track resource arrays need the playlist manager to expand them; when false the
	 * playlist is built in place in onCreate, and onStop and onRestart do nothing with the
	 * manager.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; cleared after the first
	 * auto-play attempt made once both a playlist and a service are known.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set when a non-configuration instance is requested and cleared on every pause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item, kept only when needRefreshAction is true; expanding its action view serves
	 * as the progress spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * later; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The list this screen shows; when the service already holds the same list, this field is
	 * replaced by the service's instance, so changes made here reach the service directly.
	 */
	private Playlist playlist;
	private CacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Label resource used in share text when no track text is available; resolved once in onCreate
	 * when still -1.
	 */
	int fallbackNameId = -1;
	/**
	 * A ringtone, notification or alarm request waiting on a permission step, -1 when none; both
	 * values are saved in the bundle so they survive the trip to the system settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the podcast preferences on each start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls set by applyThemeColors; the inactive tint starts as the active one
	 * and changes only when the toolbar theme supplies a secondary color.
	 */
	private int activeColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both to avoid a second bind, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean showShareAction = defaultEnabled;
	/**
	 * Toggled on every blink tick to alternate the elapsed-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; the first place
	 * that has both a playlist and a service plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/* package */ static final int SET_RINGTONE_REQUEST_CODE = 1;
	/* package */ static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	/* package */ static final int SET_ALARM_REQUEST_CODE = 3;
	/**
	 * Request codes double as context menu group ids: onCreateItemContextMenu adds items with a
	 * code as group and the row position as item id, and onContextItemSelected switches on the
	 * group.
	 */
	private static final int SHARE_REQUEST_CODE = 4;
	private static final int TRACK_INFO_REQUEST_CODE = 6;
	private static final int CACHE_REQUEST_CODE = 11;
	private static final int QUEUE_REQUEST_CODE = 12;
	private static final int CANCEL_REQUEST_CODE = 13;
	private static final int PLAY_REQUEST_CODE = 14;
	private static final int RESUME_REQUEST_CODE = 15;
	private static final int PAUSE_REQUEST_CODE = 16;
	private static final int STOP_REQUEST_CODE = 17;
	private static final int SEEK_TO_0_REQUEST_CODE = 18;
	private static final int DELETE_REQUEST_CODE = 19;
	/**
	 * Only one permission is ever requested at a time, so its result is the first entry of
	 * grantResults.
	 */
	private static final int PERMISSION_CHECK_INDEX = 0;

	/**
	 * Completes the audio service binding: it takes the service reference, reconciles the
	 * playlists, and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the result is still checked for
			// null below before the playlist steps use it.
			audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first so the seek bar, time labels and buttons show the service
			// state before the playlist handover.
			updatePlaybackUi();
			if (audioService != null) {
				// A paused service restarts the elapsed-time blink, which shows the track is
				// paused.
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist p = audioService.getCurrentPlaylist();
					// An empty or absent service playlist takes this screen's list, with the
					// resume position zeroed and no automatic start.
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setPlayWhenReady(false);
					}
					else {
						if (playlist.isSamePlaylist(p)) {
							// Use the service's playlist, which carries the current player state
							playlist = p;
							audioService.resumePosition = 0;
							audioService.setPlayWhenReady(false);
							// The adapter is pointed at the same service-owned instance so the
							// rows show the service's current track and state.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
					}
					// An explicit track from the launching intent wins over first-track auto-play;
					// both flags are cleared so auto-play happens at most once per launch.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirstTrack = false;
					}
					else if (autoPlayFirstTrack) {
						// As in refreshPlaylistAdapter, auto-play never interrupts the service.
						if (audioService.isStopped() || (audioService.isPaused()
								&& !playlist.isSamePlaylist(audioService.getCurrentPlaylist()))) {
							playTrack(0);
						}
						autoPlayFirstTrack = false;
					}
				}
			}
			// The indicators are repainted after the playlist choice so they match the modes read
			// from preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Completes the cache binding: it sets the cache file, merges the older file into it, and
	 * starts a sync of the cache entries with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The current file must be set before merging so the older file's entries have a
			// destination.
			audioCacheService.setCurrentFilename(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(PREVIOUS_CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; resetTimeBlink stops
	 * it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Applies local playback broadcasts from AudioService to the controls: state changes, position
	 * ticks, now-playing text and error messages.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing the list this screen shows, so
			// playback of another list leaves this UI as it is.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.valnedex.bts_songs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.valnedex.bts_songs.extra.STATE");
				// The extra must hold a PlaybackState constant name; valueOf throws on a missing
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Stopped:
					// onStop drops the cached seek bar, so it is looked up again here before being
					// reset.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();
					// The title is blanked unless it already shows the no-track text, which is
					// left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Playing goes through updatePlaybackUi, which reads duration and position and
				// starts the once-a-second progress updates.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows follow the service state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.valnedex.bts_songs.broadcast.POSITION_CHANGED".equals(action)) {
				// Position ticks are applied only while a seek bar is cached; the extra defaults
				// to 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.valnedex.bts_songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track text; a non-empty one is blanked while the
				// service is stopped, unless the no-track text is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.valnedex.bts_songs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Update list UI from background playlist tasks
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the
		 * current one, a failed load triggers an expansion, and an expansion error stops the
		 * spinner.
		 */
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds the same list, and it decides below whether the service
				// receives the new instance.
				boolean isPlaying = (audioService != null) && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so the new list keeps the user's current shuffle
				// and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes through a static holder on the manager, not through the
				// intent.
				Playlist p = Audioplayer_1587829187_7f53d1131f_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					// Reset UI
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// savePlaylist also makes this list the manager's current one before starting
					// the save, so the stored file carries the applied modes.
					savePlaylist();
					if (isPlaying)
					{
						// Only reached when isPlaying is true, which also guarantees audioService
						// is not null.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A list that could not be loaded is rebuilt by a full expansion from the track
				// resources.
				expandPlaylist();
			}
			else if ("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for a loaded list, but without saving, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean isPlaying = (audioService != null) && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audioplayer_1587829187_7f53d1131f_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					// Reset UI
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			}
			else if ("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs action, stopping the spinner; valueOf throws if
				// the status is not a PlaylistStatus name.
				String status = intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hand the loaded playlist to the audio service, keeping the service's current track and player state
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list nothing happens; with a service but no service playlist,
		// the new list is installed straight away.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Callers have just set the playlist field to newPlaylist. When the service's list
				// differs from it, only a list with the same identity has its current track
				// carried over; any other list returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's current index is kept only if its item is the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item, then by uri, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItemFromService = audioService.getCurrentItem();
						if (audioItemFromService != null) {
							// Try finding it by item first, then by its uri
							index = newPlaylist.indexOf(audioItemFromService);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItemFromService.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state, whether the lists were equal
				// or only the same list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// resumePosition is zeroed each time this class gives the service a playlist, here as
			// in the other handovers.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void playTrack(int trackIndex) {
		// The index is set on the playlist even when nothing can be started, so the selection
		// still moves.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter; without an adapter or an item at that index, or without
		// a service, nothing is started.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
			? adapter.getItem(trackIndex)
			: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setPlayWhenReady(false);
			// Playback is requested by a started-service intent carrying the index, so the service
			// keeps running as a started service after this activity unbinds.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Dropping the cached title view makes updatePlaybackUi treat the title as unset and
			// fill it from the service's now-playing text.
			trackTitleText = null;
			// If not yet bound, the same intent is used to bind, and the UI update waits for the
			// connection.
			if (!serviceBound) {
				serviceBinding = true;
				// Continues in service connection
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, off the main thread, and redraws the list when any entry changed.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean networkAvailable = NetworkUtils.isNetworkAvailable();
				// Queued downloads are started only over Wi-Fi; the network flag is read once for
				// the whole run.
				boolean downloadAllowed = NetworkUtils.isWifiConnected();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
					// Items are matched against the service's current item only when the service
					// is playing this list.
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each pass so a cancel from onStop ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							// Cache entries are keyed by the item's uri.
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// First fix items where the cache and the file system disagree
							if (audioCacheService.containsItem(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								// A downloaded flag is only trusted while a network is available
								// and the file still exists.
								if (cacheItem.downloaded) {
									if (!(networkAvailable && cachedFileExists(cacheItem.fileName))) {
										// It was marked as downloaded but its file is no longer there
										audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemDownloaded(key, true);
									}
									else {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// For example, a QUEUED remote, non-live item with Wi-Fi up is
								// passed to requestDownload; a local or live item stays queued.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.requestDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrent)) {
									// Item thinks it's playing but isn't
									audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Now update the currently playing item
							if (isPlaying && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the downloaded-flag mismatches are repaired;
					// playing states are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (audioCacheService.containsItem(key)) {
								CacheItem cacheItem = audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									if (networkAvailable && cachedFileExists(cacheItem.fileName)) {
										// A consistent downloaded entry is skipped so it does not
										// mark the run as changed.
										continue;
									}
									// It was marked as downloaded but its file is no longer there
									audioCacheService.setItemDownloaded(key, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkAvailable && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemDownloaded(key, true);
									}
									else {
										audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task does not touch the list, even if entries changed before the cancel.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A null or empty name counts as missing; otherwise the cache service turns it into a full
	 * path, which is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}




	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means the toolbar has no swatch color; the text-based tints are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1587829187_7f53d1131f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the system write-settings screen resumes the stored request if writing
		// is now allowed, and drops it otherwise.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Permission was not granted, so drop the pending request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}



	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position and the group id the action, as
		// onCreateItemContextMenu set them.
		int index = item.getItemId();
		if (index != AdapterView.INVALID_POSITION) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case SET_RINGTONE_REQUEST_CODE:
				// Each sound type goes straight to setSoundWithPermission when settings are
				// writable, or first through the write-settings dialog, which stores the request
				// for onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_RINGTONE_REQUEST_CODE, index);
					}
					else {
						requestWriteSettingsAndSet(SET_RINGTONE_REQUEST_CODE, index);
					}
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
					}
					else {
						requestWriteSettingsAndSet(SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
					}
				}
				break;
			case SET_ALARM_REQUEST_CODE:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_ALARM_REQUEST_CODE, index);
					}
					else {
						requestWriteSettingsAndSet(SET_ALARM_REQUEST_CODE, index);
					}
				}
				break;
			case SHARE_REQUEST_CODE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns an empty string for an item with neither
							// title nor uri, so the default label is shared instead.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Showing the progress dialog starts the lookup, because onPrepareDialog launches a
			// task for trackInfoItem.
			case TRACK_INFO_REQUEST_CODE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Play and resume both start the chosen row from the beginning through playTrack.
			case PLAY_REQUEST_CODE:
			case RESUME_REQUEST_CODE:
				playTrack(index);
				Analytics.logEvent("Audio", "Play", "Audioplayer_1587829187_7f53d1131f");
				break;
			case PAUSE_REQUEST_CODE:
				// Pause and stop act only when this list is playing and the chosen row is its
				// current track.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setPlayWhenReady(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case STOP_REQUEST_CODE:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resumePosition = 0;
					audioService.setPlayWhenReady(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case QUEUE_REQUEST_CODE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only remote, non-live items can be downloaded; without a bound cache service
					// the request goes by intent with autoplay off.
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;
			case CANCEL_REQUEST_CODE:
				// Cancelling needs a bound cache service; without one the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CACHE_REQUEST_CODE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						// Fresh ids from IdGenerator keep this PendingIntent and the nested load
						// one apart from earlier ones, since PendingIntents with equal intents and
						// request codes are shared.
						int requestCode = IdGenerator.nextId();
						String audioTitle = audioItem.title;
						// Extras that let the playlist manager recreate the playlist when the cache service starts playback
						Intent audioServiceIntentTemplate = new Intent("com.valnedex.bts_songs.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntentTemplate.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", index);
						audioServiceIntentTemplate.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioServiceIntentTemplate.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_ID", playlist.id);
						}
						audioServiceIntentTemplate.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587829187_7f53d1131f_PlaylistManager.getPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							audioServiceIntentTemplate.putExtra("com.valnedex.bts_songs.extra.TITLE", audioTitle);
						}
						Intent loadIntent = Audioplayer_1587829187_7f53d1131f_PlaylistManager.createLoadIntent(this, "Audioplayer_1587829187_7f53d1131f_playlist.json");
						audioServiceIntentTemplate.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						// If getService returns null, the error toast is shown and nothing is
						// downloaded.
						PendingIntent afterIntent = PendingIntent.getService(this, requestCode, audioServiceIntentTemplate, 0);
						if (afterIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, afterIntent);
							}
							else {
								intent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", true);
								intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT", afterIntent);
								startService(intent);
							}
							Analytics.logEvent("Audio", "Play", "Audioplayer_1587829187_7f53d1131f");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DELETE_REQUEST_CODE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							intent = new Intent("com.valnedex.bts_songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case SEEK_TO_0_REQUEST_CODE:
				// For the current track of this playing list, the service seeks to zero and the
				// cache entry's size is reset to 0; for any other row only the size is reset, and
				// only with a bound cache service.
				if (audioService != null && playlist != null) {
					boolean listChanged = false;
					if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resumePosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						}
						listChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						listChanged = true;
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				// Unknown groups go to the base class, as does an invalid position.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands over the playlist and starts at its current index, or 0 without a
			// playlist; with no service bound the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				Analytics.logEvent("Audio", "Play", "Audioplayer_1587829187_7f53d1131f");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While this list plays, prev and next go to the service; otherwise they only move the
			// list's current index and redraw the rows.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1587829187_7f53d1131f_activity_title);
		// The controls bar is a ViewStub filled with the music controls layout; NO_ID leaves the
		// inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are kept in fields when found; updatePlayPauseButtons looks them up again if
		// still null.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Marks the list size as independent of its contents, which RecyclerView uses to skip some
		// layout passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameId == -1) fallbackNameId = DefaultLabels.getDefaultLabelId(this);
		// When restoring, bring back the track info state
		boolean restoreTrackInfo = false;
		// Restores the info dialog, pending permission request, status text and menu flags saved
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(INFO_IS_SHOWING_TRACK_INFO_KEY);
			restoreTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(INFO_LAST_BAD_SHOUTCAST_HTML_KEY);
			pendingRequestCode = savedInstanceState.getInt(PENDING_RINGTONE_TYPE_KEY, -1);
			pendingTrackIndex = savedInstanceState.getInt(PENDING_TRACK_INDEX_KEY, -1);
			// A saved item means a lookup was running, which also counts as restoring track info.
			trackInfoItem = savedInstanceState.getParcelable(INFO_TRACK_ITEM_KEY);
			if (trackInfoItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(INFO_TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(INFO_TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(INFO_TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(INFO_TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(INFO_TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(INFO_TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(INFO_TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(INFO_STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(INFO_START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(INFO_NEEDS_REFRESH_KEY);
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is allowed only on a fresh launch that did not come from a notification.
		autoPlayFirstTrack = (savedInstanceState == null) && !fromNotification;
		// If the manager is already loading or expanding, no new request is made; a fresh launch
		// still recomputes whether the list is expandable, and the spinner resumes only for an
		// expansion.
		if (Audioplayer_1587829187_7f53d1131f_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587829187_7f53d1131f_track_types, R.array.Audioplayer_1587829187_7f53d1131f_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audioplayer_1587829187_7f53d1131f_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587829187_7f53d1131f_track_types, R.array.Audioplayer_1587829187_7f53d1131f_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// An expandable list is loaded by the manager with a one-day max age, or 0 while
				// track info is shown or restored; PlaylistManagerReceiver handles the outcome.
				loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A non-expandable list is built at once from the track resource arrays, so the
				// adapter is set up without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audioplayer_1587829187_7f53d1131f/playlist_1";
				expander = expander.addTracks(this,
					R.array.Audioplayer_1587829187_7f53d1131f_track_files,
					R.array.Audioplayer_1587829187_7f53d1131f_track_titles,
					R.array.Audioplayer_1587829187_7f53d1131f_track_descriptions,
					R.array.Audioplayer_1587829187_7f53d1131f_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a text color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs; the info dialog's content view is kept in trackInfoView for
	 * onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait stops the running lookup and removes the dialog, so it is built
			// again next time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog before each showing, and starts the matching lookup whenever the
	 * progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each section's heading, divider and text are shown only when its value is non-empty,
			// otherwise all three are hidden; the title always shows, with a fallback string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Showing the progress dialog starts the lookup for trackInfoItem; the local listener
			// and the asset error path both remove it and show TRACK_INFO_DIALOG.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata, unless the URL equals lastBadHtml, in which
				// case the info shows without metadata and no request is made.
				if (item.trackType.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Audioplayer_1587829187_7f53d1131f_TrackInfoLoadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showStreamTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// A null result becomes an empty TrackInfo so the item's own title and
						// description still show.
						if (trackInfo == null) trackInfo = new TrackInfo(null, null, null, null);
						String title = trackInfo.title;
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						// The tag title wins; an empty one falls back to the playlist item's
						// title.
						trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
						trackInfoAlbum = trackInfo.album;
						trackInfoArtist = trackInfo.artist;
						trackInfoYear = trackInfo.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				// Asset tracks are opened as file descriptors, with the playlist folder put in
				// front when set: folder a/b and uri x.mp3 open a/b/x.mp3.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				// Anything neither live nor an asset is read remotely from its uri.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// With no item the progress dialog is removed on a later pass of the main loop rather
			// than during its own preparation.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Clears the lookup fields at once, so a saved state no longer counts as a running lookup,
	 * then posts the dialog switch to the main thread.
	 */
	void showStreamTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String shoutcast;
		// Only the shared empty instance counts as no metadata, compared by reference; otherwise
		// the title gains the current song after two line separators, such as the station name, a
		// blank line, then the song.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// The status line reads online when status is non-zero, then listener counts, peak,
			// maximum and bitrate, each on its own line.
			shoutcast = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null URL counts as not different, so a live item with no URL gets the info without
	 * metadata.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Gives the manager a playlist built with folder, modes and owner but no tracks added, then
	 * asks it to fill that list from the track resource arrays and save the result, while the
	 * spinner runs.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587829187_7f53d1131f_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audioplayer_1587829187_7f53d1131f/playlist_1";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1587829187_7f53d1131f_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587829187_7f53d1131f_track_files);
		intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587829187_7f53d1131f_track_titles);
		intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587829187_7f53d1131f_track_descriptions);
		intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587829187_7f53d1131f_track_types);
		intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", "Audioplayer_1587829187_7f53d1131f_playlist.json");
		intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Reuses the existing adapter if there is one, otherwise creates it with this activity as
	 * context and as both listeners, then scrolls back to the saved position.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			adapter.setPlaylist(playlist);
		}
		else {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audioplayer_1587829187_7f53d1131f);
			recyclerView.setAdapter(adapter);
		}
		restoreListPosition();
		// A service paused on this same list is left paused; one paused on another list, or
		// stopped, starts autoPlayTrack or track 0. The flags are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirstTrack = false;
			}
			else if (autoPlayFirstTrack) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayFirstTrack = false;
			}
		}
	}

	/**
	 * The audio prefs file shared by the mode getters and setters below.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins, defaulting to OFF when nothing was saved; the fallbacks to the
	 * playlist, the service and OFF apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored value with SEQUENTIAL as default, then playlist, service
	 * and SEQUENTIAL when no preferences are returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return mode;
	}

	/**
	 * Reads the mode stored under SHUFFLE_MODE_PREF; valueOf throws if the stored name is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		return mode;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Uses the activity's own preferences from getPreferences, not the audio prefs file; 0 when
	 * nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saved on every pause and before a refresh, so the list reopens where the user left it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 when no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service and a playlist both exist and isSamePlaylist matches this playlist
	 * with the service's current one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	/**
	 * Below Android 6.0 writing system settings needs no runtime grant, so the check reports true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Ringtone setting needs external storage in the mounted state.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpinner() {
		boolean wait = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			// The menu isn't ready yet; start once it is created
			wait = true;
		}
		// Cleared once the spinner has actually started, so only a deferred request is remembered.
		startProgressWhenReady = wait;
	}

	/**
	 * Clears any deferred request too, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Call this from receiver or after connect to service to update UI
	private void updatePlaybackUi() {
		// The seek bar is looked up on each call since onStop drops it; without one the whole
		// update is skipped.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null &&
				isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			// Duration, position and time labels need a prepared player; a reported position of -1
			// is shown as 0.
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is filled from the service only if no title view is cached, or the
				// shown text is null or the no-track text, so a status or error message stays.
				if (trackTitleText == null || (statusText == null ||
					statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String currentProgress = "0:00";
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					currentProgress = TimeFormat.format(progress);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentProgress);
				String totalTime = "0:00";
				int totalTimeValue = audioService.getDuration();
				if (totalTimeValue != -1) {
					totalTime = TimeFormat.format(totalTimeValue);
				}
				setTotalTimeText(totalTime);
				if (audioService.isPlaying()) {
					// Starts the one-second progress loop, which keeps rescheduling itself while
					// the service plays.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// A fresh listener on each call; only user drags seek, and only while this list plays,
			// but the time label follows the drag regardless.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the service position every second while it plays and stops rescheduling when it is not
	 * playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * statusText is updated even when the view is missing, so saved state and the title checks
	 * still see the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Looks up the label once and keeps it; the blink timer also needs this cached view.
	 */
	private void setCurrentTimeText(CharSequence text) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}


	private void setTotalTimeText(CharSequence text) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}


	/**
	 * Turning shuffle on reshuffles the local list and, unless hasSameOrder says the service's
	 * list already matches it, the service's list too.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getCurrentPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save the shuffle mode in prefs
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		// Menu choices pass null, so no toast shows; button taps pass a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service gets the repeat mode through its own setter rather than through
	 * its playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save the repeat mode in prefs
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only the off state resets the drawable; the on state keeps the current image and changes
	 * only its tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				shuffleIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
			else {
				shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon and differs
	 * from OFF only by the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Reuse one Toast so new messages replace the old one
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Cancels a running info lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM :
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION :
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE :
			return getString(R.string.ringtone);
		default :
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Stores the request first so a permission callback can finish it; with storage write already
	 * granted it starts at once and then clears the request.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		boolean canWriteExternalStorage =
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
		if (!canWriteExternalStorage) {
			// When a rationale is due, a dialog explains it first; OK requests the permission with
			// the stored code, any other button drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// The request code doubles as the sound type, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Audioplayer_1587829187_7f53d1131f.this,
									new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default :
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// Continues in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
					new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already granted - start the service
			switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE :
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE :
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_REQUEST_CODE :
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * OK opens the system page for managing write settings for this package; the result comes back
	 * to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.M)
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valnedex.bts_songs"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE :
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default :
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Acts only once the time label has been found; before that the timer is left as it is.
	 */
	private void resetTimeBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only when playing and this list is the service's; exactly one of the two buttons
	 * is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareButton = menu.findItem(R.id.share);
			if (shareButton != null) {
				shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareButton.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off :
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle choices report unhandled so the base class also receives the selection;
			// repeat choices report handled only when a playlist exists.
			handled = false;
			break;
		case R.id.shuffle_mode_on :
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.stop :
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh :
			saveListPosition();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audioplayer_1587829187_7f53d1131f");
			handled = true;
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track, or shows a toast when there is no playlist or current
			// index is -1.
			if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// With a prepared service the message comes from its now-playing text plus a shareable
		// URL; otherwise from the playlist's current item.
		case R.id.share :
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				String currentAudioItemTitle = audioService.getNowPlayingText();
				if (currentAudioItemTitle != null && currentAudioItemTitle.length() > 0
					&& !currentAudioItemTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, currentAudioItemTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isShareableUrl()) {
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			// With nothing to say about a track, the default label fills the message.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, DefaultLabels.getLabel(this, fallbackNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		default :
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * For example, title T, artist A, no album and genre G give T (A, G); an empty title falls
	 * back to the bare uri, with no metadata or URL added, before the listening-to wrapper is
	 * applied.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					message = item.uri;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean showArtist = (artist != null && artist.length() > 0);
				boolean showAlbum = (album != null && album.length() > 0);
				boolean showGenre = (genre != null && genre.length() > 0);
				if (showArtist || showAlbum || showGenre) {
					String meta = "";
					if (showArtist) {
						meta += artist;
						if (showAlbum) {
							meta += ", " + album;
							if (showGenre) meta += ", " + genre;
						}
						else {
							if (showGenre) meta += ", " + genre;
						}
					}
					else {
						if (showAlbum) {
							meta += album;
							if (showGenre) meta += ", " + genre;
						}
						else {
							if (showGenre) meta += genre;
						}
					}
					title += " (" + meta + ")";
				}
				message = title;
				if (item.isShareableUrl()) {
					if (message.length() > 0) message += " ";
					message += item.uri;
				}
			}
		}
		// An empty message stays empty, so callers can fall back to the default label.
		return (message.length() > 0) ? getString(R.string.listening_to, message) : message;
	}


	/**
	 * Coming back to an expandable list re-expands when the manager last reported EXPANDED, or
	 * reloads the saved file with a one-day age when SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audioplayer_1587829187_7f53d1131f_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll position is read from the live dialog only while it shows; otherwise no value is
	 * saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(INFO_TRACK_ITEM_KEY, trackInfoItem);
		}
		outState.putString(INFO_LAST_BAD_SHOUTCAST_HTML_KEY, lastBadHtml);
		outState.putInt(PENDING_RINGTONE_TYPE_KEY, pendingRequestCode);
		outState.putInt(PENDING_TRACK_INDEX_KEY, pendingTrackIndex);
		outState.putBoolean(INFO_IS_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(INFO_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(INFO_TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(INFO_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(INFO_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(INFO_TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(INFO_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(INFO_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(INFO_START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(INFO_NEEDS_REFRESH_KEY, needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString(INFO_STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// A bind is made only if none is bound or pending; setup continues in
		// audioServiceConnection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.valnedex.bts_songs.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache flag is set only on connection, so a bind still pending from an earlier start
		// is not counted here.
		if (!cacheServiceBound) {
			bindService(new Intent("com.valnedex.bts_songs.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, keeping the pairs balanced.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valnedex.bts_songs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valnedex.bts_songs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valnedex.bts_songs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valnedex.bts_songs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valnedex.bts_songs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Uses the audioService kept from an earlier binding, if any, until the new connection
		// replaces it.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistIsExpandable && !Audioplayer_1587829187_7f53d1131f_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and clearing the receivers in onStop matches the binding and registering in
		// onStart.
		// A bind that has not connected yet, or whose service disconnected, is let go as well.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views kept in fields are dropped and looked up again on next use.
		trackTitleText = null;
		seekBar = null;
		// The service connection starts blinking again on the next start.
		resetTimeBlink();
		stopRefreshSpinner();
	}

	/**
	 * ageInMillis is sent to the manager as MAX_AGE_MILLISECS; callers pass a day, or 0 while
	 * track info is restored.
	 */
	private void loadPlaylist(long ageInMillis) {
		Intent loadIntent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.action.LOAD", null, this, Audioplayer_1587829187_7f53d1131f_PlaylistManager.class);
		loadIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", "Audioplayer_1587829187_7f53d1131f_playlist.json");
		loadIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
		startService(loadIntent);
	}

	/**
	 * The list travels through the manager's static current-playlist holder, so it is set before
	 * the save service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f.PlaylistManager.action.SAVE", null, this, Audioplayer_1587829187_7f53d1131f_PlaylistManager.class);
		saveIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", "Audioplayer_1587829187_7f53d1131f_playlist.json");
		Audioplayer_1587829187_7f53d1131f_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each pause saves the list position so a later adapter refresh can scroll back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The request code is the sound type; a grant starts the pending track, while a denial or
	 * empty result does nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_REQUEST_CODE :
			if (grantResults.length > 0 && grantResults[PERMISSION_CHECK_INDEX]
				== PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND_REQUEST_CODE :
			if (grantResults.length > 0 && grantResults[PERMISSION_CHECK_INDEX]
				== PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_REQUEST_CODE :
			if (grantResults.length > 0 && grantResults[PERMISSION_CHECK_INDEX]
				== PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Reset the permission request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a phone; each failure shows a toast. The service then receives the
	 * item, the playlist folder and the sound type.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index))
					? playlist.getItem(index) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		Analytics.logEvent("Audio", "Play", "Audioplayer_1587829187_7f53d1131f");
	}

	/**
	 * Group ids are the request codes and item ids the row position, which onContextItemSelected
	 * reads back; the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_REQUEST_CODE, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(SET_RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_SOUND_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_REQUEST_CODE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * With -1, the active color is the toolbar theme's primary text color, or stays unchanged
	 * without a toolbar theme; inactive is the theme's secondary text color derived from the
	 * active one.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = textColor;
			}
		}
		else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Set inactive colors for shuffle and repeat
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
}
