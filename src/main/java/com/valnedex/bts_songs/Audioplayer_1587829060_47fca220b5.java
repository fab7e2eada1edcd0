/*
 * Shows one bundled playlist, binds to an audio playback service and an audio cache service, and
 * mirrors playback in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes
 * each of these steps. A playlist that is not expandable is built in onCreate from resource
 * arrays. Otherwise it is loaded or expanded by a separate playlist manager service, whose
 * broadcasts replace the shared playlist field. Taps, toolbar buttons and context-menu items
 * become intents or calls to the two services, while a background task checks each item's cache
 * state against files on disk and the service's current item. Shuffle and repeat choices are kept
 * in shared preferences and win over the playlist's own modes whenever preferences are available.
 */
package com.valnedex.bts_songs;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.app.AlertDialog;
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
 * Screen that shows one bundled playlist, mirrors the state of the bound AudioService and keeps
 * the cache status of each track in step. The playlist counts as "active" only while the service
 * holds a playlist that isSamePlaylist() as this one. Playback UI, seeking and prev/next through the
 * service all depend on that check.
 */
public class Audioplayer_1587829060_47fca220b5 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the playlist
     * field but keeps the effective shuffle and repeat modes. A not-loaded result starts an
     * expansion, and an expanding error collapses the refresh indicator. Registered in onStart and
     * unregistered in onStop, so it only runs while the screen is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus playlistStatus = null;
            String status;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist pl;
            boolean playlistActive;
            // The action strings here must match the IntentFilter built in onStart exactly; an
            // action missing from that filter is never delivered, and an action handled nowhere
            // here falls through without effect.
            if ("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistActive = true;
                // Work out whether the service was playing our playlist before it is replaced.
                // Once the playlist field is reassigned, isSamePlaylist() would compare against the new
                // list. A service with no playlist at all still counts as active here.
                if (audioService == null || (audioService.getCurrentPlaylist() != null &&
                        !audioService.getCurrentPlaylist().isSamePlaylist(playlist)))  {
                    playlistActive = false;
                }

                // Remember current repeat and shuffle modes.
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                // Now replace current playlist.
                pl = Audioplayer_1587829060_47fca220b5_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the existing playlist, the adapter and the
                // service untouched.
                if (pl != null) {
                    playlist = pl;

                    // Restore repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is reassigned, so setPlaylistFromService compares the
                    // service's list with the new one. It hands the new list to the service only
                    // when the service holds no list or holds the same playlist, and it carries
                    // the service's current track over.
                    setPlaylistFromService(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    // Only the load path saves here. The expand path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its intent.
                    savePlaylist();

                    // If we're currently playing the playlist, update service playlist, too.
                    if (playlistActive) {
                        // audioService cannot be null at this point, since a null service forces
                        // playlistActive to false above. The service is switched to the new
                        // instance so both share the same tracks.
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class clears resumePosition next to it.
                        // Keep the pair together when changing this.
                        audioService.resumePosition = 0;
                    }

                    // Redraws the seek bar, times and title against the new list. When the
                    // playlist is not active, this resets them to the no_track state.
                    updatePlaybackUi();

                    // Blink the time display while paused.
                    if (audioService != null &&
                            isCurrentPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Trigger expansion; the expanded playlist is saved afterwards.
                expandPlaylist();
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same activity test as in the loaded branch, and it must also run before the
                // playlist field is replaced.
                playlistActive = true;
                if (audioService == null || (audioService.getCurrentPlaylist() != null &&
                        !audioService.getCurrentPlaylist().isSamePlaylist(playlist)))  {
                    playlistActive = false;
                }

                // Remember current repeat and shuffle modes.
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                // Now replace current playlist.
                pl = Audioplayer_1587829060_47fca220b5_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Restore repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();

                    // If we're currently playing the playlist, update service playlist, too.
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Collapses the refresh action started by expandPlaylist. It runs even when the
                // manager returned no playlist, so the spinner cannot stay expanded.
                stopRefreshing();
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No-op
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for a name that matches no constant.
                status = intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                }

                if (playlistStatus != null) {
                    // Only ERROR_EXPANDING is acted on, because only an expansion starts the
                    // refresh indicator. Every other status leaves the UI as it is.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Everything is ignored unless this
     * screen's playlist isSamePlaylist as the service's, so playback started from another screen
     * does not move this seek bar or change this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do nothing if not current active playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.valnedex.bts_songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valnedex.bts_songs.extra.STATE");

                // valueOf throws when the extra is missing or names no PlaybackState constant, so
                // the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    }

                    // The new track's position is not known yet, so the bar goes back to zero and
                    // the time to 0:00. The pause button stays visible so the user can stop the
                    // preparing track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A pause makes the current time flash. Every other state calls stopBlinking,
                    // which also leaves the time view visible.
                    case Paused:
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        resetSeekBar();
                        updateControlButtons(false);
                        stopBlinking();
                        // Blanks the title after a stop unless it already shows the no_track text.
                        // A screen that never played keeps its "no track" label, while a stopped
                        // track's title is cleared.
                        if (statusText != null &&
                                !statusText.equals(getString(com.valnedex.bts_songs.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change so each row's playing or paused
                // marker follows the service. trackList is assumed set, as onCreate assigns it.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valnedex.bts_songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi takes from getDuration, so setProgress can use it directly.
                    int position = intent.getIntExtra("com.valnedex.bts_songs.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. When the service is stopped and a real
                // title is on screen, the title is blanked instead, matching the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(com.valnedex.bts_songs.R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(com.valnedex.bts_songs.R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.valnedex.bts_songs.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title. A broadcast without a
                // message changes nothing.
                String error = intent.getStringExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop, alongside the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache states with reality. Created and started each time the
     * cache service connects, and cancelled in onStop. For every playlist item the cache knows, it
     * checks that downloaded files still exist. When the audio service is bound, it also marks the
     * service's current item as playing, streaming or paused and stops stale ones. The Boolean
     * result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(). doInBackground dereferences it without a check.
         */
        Audioplayer_1587829060_47fca220b5 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateNeeded = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per run. Each file check below also needs isOnline,
                // so when offline every flagged or DOWNLOADED item is reset as if its file were
                // missing.
                boolean isOnline = NetworkUtils.isNetworkAvailable();
                boolean isOnWifi = NetworkUtils.isWifiConnected();

                if (activity.audioService != null) {
                    // When another playlist is in the service, serviceItem is the empty item
                    // rather than null, so isSameAs below always has an object to compare with.
                    boolean playlistIsInService = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    AudioItem serviceItem = playlistIsInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Stops early once onStop cancels the task. Changes already sent to the cache
                    // service for earlier items stay in place.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // There are two markers: a downloaded flag and the DOWNLOADED
                                // state. A flagged item without its file loses the flag. An item
                                // in DOWNLOADED state gets the flag when its file is present and
                                // goes back to NONE otherwise. For example, an item in state
                                // DOWNLOADED whose file was removed ends up NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isOnline && activity.hasCachedFile(cacheItem.fileName))) {
                                        // Preloaded file not there.
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnline && activity.hasCachedFile(cacheItem.fileName)) {
                                        // Downloaded file is there. Update status to downloaded.
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        // Downloaded file not there, so go back to NONE state.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are only requested over Wi-Fi, and only when they
                                // are remote and not live streams, which cannot be downloaded.
                                if (isOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    // Send download request to service.
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsInService || !isCurrentItem)) {
                                    // Not current item anymore. Stop play or stream.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // The service's current item is then overwritten from the live player:
                            // STREAMING, PLAYING or PAUSED. A stopped player leaves whatever state
                            // was set above.
                            if (playlistIsInService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    /* Without the audio service there are no playing/streaming updates,
                       only the check that downloaded files are still there. */
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // When the file is still there, continue skips the update flag,
                                // since nothing changed for this item.
                                if (cacheItem.downloaded) {
                                    if (isOnline && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Preloaded file not there.
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Only items in DOWNLOADED state are rechecked. Queued,
                                    // playing and other states need the audio service and are left
                                    // alone on this path.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.hasCachedFile(cacheItem.fileName)) {
                                        // Downloaded file is there. Update status to downloaded.
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        // Downloaded file not there, so go back to NONE state.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two setters above ran, so the list
                                // is redrawn only when a state really changed.
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            return (updateNeeded);
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean updateNeeded = (Boolean)resultObj;
            // The list is redrawn only when a state changed, the task was not cancelled and the
            // list exists.
            if (!isCancelled() && updateNeeded && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Never read.
     */
    private static boolean                          defaultFlag = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker    parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text "title (album, artist, year) uri", leaving out empty parts. For
     * example title "A", artist "B" and year "2000" give "A (B, 2000)". The uri is appended only
     * for URL items. An item without a title uses its uri alone. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String                                  trackLabel(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                result = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // Only a shareable URL is appended after the details. The untitled branch below
                // uses the uri without this check.
                if (audioItem.isShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // An item without a title falls back to its bare uri. An item with neither title
                // nor uri gives an empty label.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        // An empty label stays empty, so callers can fall back to the default label.
        if (result.length() > 0) {
            result = getString(com.valnedex.bts_songs.R.string.listening_to, result);
        }

        return (result);

    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field. This pairing keeps a second onStart from registering a
     * duplicate.
     */
    private AudioServiceReceiver                    audioReceiver;
    private PlaylistManagerReceiver                 playlistReceiver;
    private SetRingtoneReceiver                     ringtoneReceiver;
    private LocalBroadcastManager                   broadcastManager;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is used once,
     * by onServiceConnected or by updatePlaylistAdapter, whichever first runs with both the
     * playlist and the service available.
     */
    private int                                     pendingAutoPlayTrack = -1;
    protected LinearLayoutManager                   layoutManager;
    protected RecyclerView                          trackList;
    private Playlist                                playlist;
    private PlayerType                              playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. Each new message replaces the text of the visible one
     * instead of queuing another toast.
     */
    private Toast                                   toast = null;
    /**
     * activeColor tints the buttons, times and any enabled mode indicator. inactiveColor tints an
     * indicator whose mode is off. applyThemeColors sets both.
     */
    private int                                     activeColor = ThemeUtils.DEFAULT_COLOR;
    private int                                     inactiveColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * serviceBound is set on connection and cleared on disconnection. serviceBinding is set when
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean                                 serviceBound = false;
    private boolean                                 serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     */
    private boolean                                 ringtoneEnabled = true;
    private boolean                                 notificationEnabled = true;
    private boolean                                 alarmEnabled = true;
    private boolean                                 shareEnabled = true;
    private boolean                                 shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a real title may be replaced.
     */
    private String                                  statusText;
    private TextView                                titleView;
    private AudioService                            audioService;
    private SeekBar                                 progressBar;
    private TextView                                currentTimeView;
    private TextView                                totalTimeView;
    /**
     * Visibility to apply on the blinker's next tick. Each tick flips it, so the time label
     * alternates between visible and invisible.
     */
    private boolean                                 blinkVisible = false;
    /**
     * Makes the current time flash while playback is paused. When the time view has not been
     * looked up yet, a tick does nothing. Started by the Paused handlers and stopped by
     * stopBlinking.
     */
    private BlinkTimer                              blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from metadata listeners
     * update dialogs and fields on that thread.
     */
    private final Handler                           handler = new Handler();
    private ImageButton                             playButton;
    private ImageButton                             pauseButton;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int                                     rotation = -1;
    /**
     * Polls the service every 1000 ms and re-posts itself only while the service reports playing,
     * so the chain ends when playback stops. After onStop nulls progressBar, the next run does
     * nothing and the chain also ends. A position of -1 means no position, and the time then shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void
        run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the view on first use and does nothing if the layout has no such view. The same
     * pattern is used for the total time and the title.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.valnedex.bts_songs.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.valnedex.bts_songs.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.valnedex.bts_songs.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar if onStop or an earlier path left it null, then zeroes both the bar
     * and the time label.
     */
    private void resetSeekBar() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Called when the audio service binds. It fills audioService, refreshes the controls, resumes
     * the pause blink and then reconciles playlists. The binder's reference may return null, so
     * each later step checks audioService first.
     */
    private ServiceConnection                   audioConnection = new ServiceConnection() {
        @Override
        public final void
        onServiceConnected(ComponentName className,
                           IBinder service) {
            AudioBinder binder = (AudioBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null &&
                    isCurrentPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Share this playlist with the service, or take over the service's matching playlist.
            if (playlist != null && audioService != null) {
                // There are three cases. If the service has no tracks, this playlist is loaded
                // without starting playback. If it holds the same playlist, this screen takes the
                // service's instance so both share one current index. If it holds a different
                // playlist, the service is left alone.
                Playlist existingPlaylist = audioService.getCurrentPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // No playlist loaded. Load this one in.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(existingPlaylist)) {
                    // Replace current playlist with existing one.
                    playlist = existingPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                    // The adapter has to be pointed at the adopted instance, or the rows would
                    // keep showing the old object's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // A track requested through the AutoPlayTrack extra plays here without checking
                // the service state. Both flags are then cleared so updatePlaylistAdapter does not
                // start it again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // As in updatePlaylistAdapter, auto-play never interrupts the service.
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getCurrentPlaylist()))) {
                        playTrack(0);
                    }
                    // Cleared even when nothing was played, so auto-play is only considered once
                    // per fresh launch.
                    autoPlayOnStart = false;
                }
            }

            // Called outside the playlist branch so the indicators refresh on every connection,
            // including when the playlist has not been built yet.
            updateModeIcons();
        }

        @Override
        public final void   onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean configChanging;

    private boolean                                 cacheBound;
    private AudioCacheService                       cacheService;
    /**
     * Called when the cache service binds. It selects the shared cache file, merges the
     * screen-specific file through mergeAndDelete, and then starts a fresh CacheSyncTask that
     * onStop can cancel.
     */
    private ServiceConnection                       cacheConnection = new ServiceConnection() {
        @Override
        public final void
        onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // The current file name is set before the merge call, so the merge runs against the
            // selected cache file.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1587829060_47fca220b5_cache.dat");

            // A new task is created for each connection, because an AsyncTask instance can execute
            // only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1587829060_47fca220b5.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void   onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    private CacheController cacheController;

    private CacheSyncTask cacheSyncTask;

    /**
     * needsRefresh keeps the refresh action in the options menu. refreshPending records a refresh
     * started before the menu existed, so onCreateOptionsMenu can expand the action later. Both
     * are saved across recreation.
     */
    private boolean needsRefresh;

    private boolean refreshPending;

    private MenuItem refreshItem;

    private int controlsColor;

    /**
     * True when the track resources describe a playlist that the manager must expand. It decides
     * between manager-driven loading and direct building, and whether onStop and onRestart save or
     * reload.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the notification. Cleared once auto-play
     * has been considered with both the playlist and the service available.
     */
    private boolean autoPlayOnStart;

    /**
     * The texts shown by the track-info dialog. showTrackInfo or the metadata listener fills them,
     * and onSaveInstanceState saves them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched behind the progress dialog. It is saved across
     * recreation, and onCreate treats a restored one as a fetch in progress.
     */
    AudioItem                                       pendingItem;

    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask                                   infoTask;

    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState captures it and onPrepareDialog
     * restores it.
     */
    int trackInfoScrollY;

    View trackInfoView;

    boolean trackInfoShowing;

    /**
     * Uri of the last live stream whose status fetch returned nothing. isNewHtml uses it to skip
     * fetching that stream again.
     */
    volatile String                                 lastBadHtml;

    /**
     * -1 until onCreate asks DefaultLabels for an id. Used for the share text when a track gives
     * no label.
     */
    int labelId = -1;

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A swatchColor of -1 means no toolbar swatch. The primary text color of the toolbar theme is
     * then used, and with no such theme activeColor keeps its previous value. inactiveColor is the
     * theme's secondary text color derived from activeColor, or activeColor itself. The shuffle
     * and repeat indicators are reset to inactiveColor, and updateShuffleIcon and updateRepeatIcon
     * recolor them later.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView info = (TextView)findViewById(R.id.track_title);
        if (info != null) {
            info.setTextColor(activeColor);
        }
        info = (TextView)findViewById(R.id.time_current);
        if (info != null) {
            info.setTextColor(activeColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        info = (TextView)findViewById(R.id.time_total);
        if (info != null) {
            info.setTextColor(activeColor);
        }
    }

    /**
     * The mode choices live in this named preferences file. The list position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return (getSharedPreferences("com.valnedex.bts_songs.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * With no stored value the default name gives OFF. valueOf throws if a stored name matches no
     * RepeatMode constant. The same holds for the shuffle reader below, which defaults to
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * The saved mode wins. The playlist's mode, the service's mode and finally OFF are used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return (mode);
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds a different playlist, nothing is handed over. If it holds an equal list, no index
     * search is done.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                // validate() is called on every path past here, including the early return.
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on as the current one.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so saveListPosition stores the state of the
                // list actually in the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Presents live-stream information. It may be called from a task listener, so all work is
     * posted to the main handler, which removes the progress dialog and opens the info dialog. The
     * task and pending item are cleared first so a later cancel does not touch a finished task.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        infoTask     = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void   run() {
                    String    shoutcastInfo;
                    removeDialog(DIALOG_PROGRESS_ID);

                    // The reference comparison with ShoutcastInfo.empty() treats the shared empty
                    // object like a missing result. Only the playlist title is shown then.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Builds five lines: online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined by the platform line
                        // separator.
                        shoutcastInfo = getString(
                                info.status != 0 ? com.valnedex.bts_songs.R.string.metadata_status_online :
                                        com.valnedex.bts_songs.R.string.metadata_status_offline) +
                                newline +
                                getString(com.valnedex.bts_songs.R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                newline +
                                getString(com.valnedex.bts_songs.R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                newline +
                                getString(com.valnedex.bts_songs.R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newline +
                                getString(com.valnedex.bts_songs.R.string.metadata_bitrate,
                                        info.bitrate);

                        String songTitle = info.getSongTitle();
                        // A reported song title is placed under the playlist title after a blank
                        // line. An empty song title leaves only the playlist title.
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll is reset so a new dialog opens at the top instead of at an earlier
                    // dialog's offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE the icon keeps its current drawable and only turns active. Every other mode
     * restores the plain shuffle drawable and the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist separately. The
     * service list is reshuffled only when its order differs from this list's order after
     * shuffling, so a list already shuffled here is not shuffled twice. The choice is committed
     * synchronously to preferences, so getEffectiveShuffleMode sees it right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, while this screen's playlist field is updated
     * directly. The choice is committed to preferences like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillisecs. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1587829060_47fca220b5_PlaylistManager.class);

        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1587829060_47fca220b5_playlist.json");
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showChoiceDialog(String description,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playState is true and this playlist is the active one;
     * in every other case the play button is shown. For example, while the service plays another
     * screen's list, the play button is visible here.
     */
    private void updateControlButtons(boolean playState) {
        boolean playVisible = false;

        if (playState && isCurrentPlaylistActive()) {
            playVisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. It then consumes any pending auto-play, but only when the service is stopped
     * or paused on another playlist, so ongoing playback is never interrupted. The track request
     * is cleared even when nothing played.
     */
    private void updatePlaylistAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            com.valnedex.bts_songs.R.layout.audio_list_row_audioplayer_1587829060_47fca220b5));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (pendingAutoPlayTrack >= 0) {
            boolean playlistIsInService = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsInService)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean playlistIsInService = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsInService)) {
                playTrack(0);
            }
        } else {
            // Nothing was pending, so autoPlayOnStart is already false and need not be cleared.
            return;
        }

        autoPlayOnStart = false;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ImageButton imageButton;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.valnedex.bts_songs.R.string.Audioplayer_1587829060_47fca220b5_activity_title);

        // The playback controls are inflated into the ViewStub. NO_ID lets the inflated root keep
        // the id from its own layout, because the stub's id is not copied onto it.
        ViewStub placeholder = (ViewStub)findViewById(com.valnedex.bts_songs.R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(com.valnedex.bts_songs.R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);

            View controls = placeholder.inflate();
            if (controls == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // trackList is assumed to exist. Several later paths call getAdapter on it without a null
        // check.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = DefaultLabels.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog, permission and refresh state. Each key must match the one written
        // in onSaveInstanceState, including the "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
            pendingPermissionTrack = savedInstanceState.getInt("PendingPermissionTrack", -1);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only on a fresh launch, never after recreation or when the
        // notification opened the screen.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        if (!Audioplayer_1587829060_47fca220b5_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_types,
                    com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_files);
            if (playlistExpandable) {
                // Show the refresh action for expandable playlists.
                needsRefresh = true;

                // Normally accepts a saved playlist up to one day old. While a track-info dialog
                // is showing or being fetched, it passes 0 instead.
                loadPlaylist(!trackInfoShowing && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // For a playlist that is not expandable, the list is built here with the saved
                // modes and the manager is not involved.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder =
                        "Audioplayer_1587829060_47fca220b5/playlist_0";
                expander = expander.addTracks(this,
                        com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_files,
                        com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_titles,
                        com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_descriptions,
                        com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().
                        getName();

                playlist = expander.build();

                updatePlaylistAdapter();
            }
        } else {
            // The manager is already loading, for example during recreation, so its broadcast will
            // deliver the list. Expandability is worked out only when there is no saved state to
            // restore it from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_types,
                        com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_files);
                needsRefresh = playlistExpandable;
            }

            // Shows the refresh spinner for an expansion already running. If the menu does not
            // exist yet, startRefreshing only records it as pending.
            if (Audioplayer_1587829060_47fca220b5_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.valnedex.bts_songs.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Tints with the theme's colors for now. onToolbarSwatchReady calls this again once a
        // toolbar swatch is known.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always forced into the toolbar with its icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Reads the seek bar again on every call because onStop nulls it. When this playlist is not
     * active, everything is reset and disabled. When it is active, the bar's maximum, position,
     * total time and title come from the service, and polling starts while the service is playing.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updateControlButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.valnedex.bts_songs.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            progressBar.setEnabled(true);

            if (audioService.isPrepared()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced only when none is set or it shows no_track. playTrack
                // nulls titleView so the next call here always refreshes the title.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(com.valnedex.bts_songs.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            // The listener is installed again on every refresh. A drag seeks the service only
            // while this playlist is active, but the time label follows the thumb in either case.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void
                onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void   onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void   onStopTrackingTouch(SeekBar seekBar) {}
            });

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1587829060_47fca220b5_PlaylistManager.class);

        serviceIntent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1587829060_47fca220b5_playlist.json");
        Audioplayer_1587829060_47fca220b5_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void    onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here and set by onRetainCustomNonConfigurationInstance. Never read.
        configChanging = false;
    }

    /**
     * Checks the submenu entries that match the effective modes. Any shuffle mode other than
     * SEQUENTIAL shows as on, and any repeat mode other than ALL_TRACKS or ONE_TRACK shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.valnedex.bts_songs.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        com.valnedex.bts_songs.R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.valnedex.bts_songs.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(com.valnedex.bts_songs.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item,
                // so a late result cannot reopen the info dialog through showTrackInfo or the
                // metadata listener.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask     = null;
                            pendingItem  = null;

                            removeDialog(DIALOG_PROGRESS_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.valnedex.bts_songs.R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position of the info text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the newly set text has been laid
                            // out; scrolling before layout would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get server status instead of tag metadata. A stream whose last
                // fetch failed goes straight to an info dialog without status.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // A null result marks this stream as bad, so the next info request
                                // skips the network.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // May be called off the main thread, so it clears the task state right away and
                // posts all view and dialog work to the handler.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    if (metadata != null) {
                                        // A file without a title tag shows its playlist title.
                                        trackInfoTitle = (metadata.title != null && metadata.title.length() > 0) ?
                                                metadata.title : item.title;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };

                // Bundled tracks are read from assets at folder plus uri. For example, folder "f"
                // and uri "x.mp3" open "f/x.mp3", and an empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every other item is fetched by uri through the remote task.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next pass of the main loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case com.valnedex.bts_songs.R.id.share:
                String shareText = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String info = audioService.getNowPlayingText();
                    if (info != null && info.length() > 0 &&
                            !info.equals(getString(com.valnedex.bts_songs.R.string.no_track))) {
                        shareText = getString(com.valnedex.bts_songs.R.string.listening_to, info);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = trackLabel(audioItem);
                }

                if (shareText.length() == 0) {
                    String defaultLabel = DefaultLabels.getLabel(this, labelId);
                    shareText = getString(com.valnedex.bts_songs.R.string.listening_to, defaultLabel);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case com.valnedex.bts_songs.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.valnedex.bts_songs.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.valnedex.bts_songs.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.valnedex.bts_songs.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.valnedex.bts_songs.R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, com.valnedex.bts_songs.R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case com.valnedex.bts_songs.R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter's list, and updatePlaylistAdapter restores the saved row.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1587829060_47fca220b5");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.valnedex.bts_songs.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * If the refresh action exists, its view is expanded now. Otherwise the request is recorded in
     * refreshPending for onCreateOptionsMenu to act on.
     */
    private void startRefreshing() {
        boolean pending = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * The playlist is built here without addTracks and placed in the manager through its static
     * setter. The track resource ids travel in the intent instead, along with the file name and a
     * flag asking the manager to save after expanding. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1587829060_47fca220b5_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder =
                "Audioplayer_1587829060_47fca220b5/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1587829060_47fca220b5_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILES_RES_ID",
                com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_files
        );
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TITLES_RES_ID",
                com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_titles
        );
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_descriptions
        );
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.valnedex.bts_songs.R.array.Audioplayer_1587829060_47fca220b5_track_types
        );
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME",
                "Audioplayer_1587829060_47fca220b5_playlist.json");
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putInt("PendingPermissionType", pendingPermissionType);
        savedInstanceState.putInt("PendingPermissionTrack", pendingPermissionTrack);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The cache binding is tied to the audio binding flags, so it happens in the same pass as
        // the audio bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.valnedex.bts_songs.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.valnedex.bts_songs.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.bts_songs.broadcast.STATE_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is part of the filter, but the receiver has no branch for it, so such
            // a broadcast passes through without effect.
            filter.addAction("com.valnedex.bts_songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valnedex.bts_songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829060_47fca220b5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void    onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audioplayer_1587829060_47fca220b5_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is let go as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service is unbound only after it has connected, because cacheBound is set in
        // onServiceConnected.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;
        // The service connection starts blinking again on the next start.
        stopBlinking();
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.valnedex.bts_songs.R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        int      id;

        if (v == null) {
            return;
        }

        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Falls back to index 0 when there is no playlist.
                playIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                Analytics.logEvent("Audio", "Play", "Audioplayer_1587829060_47fca220b5");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.valnedex.bts_songs.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.valnedex.bts_songs.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.valnedex.bts_songs.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.valnedex.bts_songs.R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step. For example, a tap while on ONE_TRACK switches to ALL_TRACKS.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.valnedex.bts_songs.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.valnedex.bts_songs.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.valnedex.bts_songs.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(com.valnedex.bts_songs.R.string.Audioplayer_1587829060_47fca220b5_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this,
                "material"
                ));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Empty or null text is ignored. Otherwise the shared toast is created once, and its text is
     * replaced and shown again.
     */
    private void    showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist as this one.
     * Playback UI, seeking and prev/next all branch on this.
     */
    private boolean isCurrentPlaylistActive() {
        boolean        active;

        active = false;

        if (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getCurrentPlaylist())) {
            active = true;
        }

        return (active);
    }

    /**
     * Stops the flashing and leaves the time visible. When the time view has not been looked up
     * yet, it does nothing.
     */
    private void    stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * and the callers pass only the three types handled here.
     */
    private String getSoundTypeLabel(int soundType) {
        String label = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.valnedex.bts_songs.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(com.valnedex.bts_songs.R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.valnedex.bts_songs.R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }

        return label;
    }

    /**
     * True for any non-null uri except the last one that failed. A null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean changed = uri != null;

        if (changed && uri.equals(lastBadHtml)) {
            changed = false;
        }

        return (changed);
    }

    /**
     * Checks, in this order, that external storage is mounted, that the index is valid, that the
     * track is not a live stream, and that the device has a phone for a ringtone. Each failure
     * shows a long toast. Otherwise SetRingtoneService gets the item, the playlist's folder and
     * the type.
     */
    private void setTrackAs(int trackIndex, int type) {
        String msg = null;

        if (isStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        msg = getString(com.valnedex.bts_songs.R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).
                                show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        msg = getString(com.valnedex.bts_songs.R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).
                                show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    msg = getString(com.valnedex.bts_songs.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).
                            show();
                }
            } else {
                msg = getString(com.valnedex.bts_songs.R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).
                        show();
            }

        } else {
            msg = getString(com.valnedex.bts_songs.R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).
                    show();
        }

    }

    /**
     * Before Android M no special grant exists, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return (ok);
    }

    /**
     * A device without a TelephonyManager counts as having phone service. Otherwise
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return (hasService);
    }

    /**
     * Setting a sound needs external storage that is mounted.
     */
    private static boolean isStorageMounted() {
        boolean ok = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ok = true;
        }

        return (ok);
    }

    /**
     * Stores the request, then asks the user first. The positive button opens the system
     * write-settings screen for this package, and onActivityResult carries on from there. Any
     * other answer or a cancel clears the pending request.
     */
    private void requestWriteSettingsThenSetAs(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        showChoiceDialog(getString(com.valnedex.bts_songs.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void  onClick(DialogInterface dialog,
                                               int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch the settings activity
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.valnedex.bts_songs"));
                                startActivityForResult(i, SETTINGS_WRITE_PERMISSION_REQUEST);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_WRITE_PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        selectWriteExternalStoragePermission(
                                pendingPermissionType,
                                pendingPermissionTrack
                        );
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sound-type codes. Each value doubles as the request code for the storage permission, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private static final int RINGTONE_TYPE = 1;

    private static final int NOTIFICATION_TYPE = 2;

    private static final int ALARM_TYPE = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_WRITE_PERMISSION_REQUEST = 50;

    /**
     * Sound type and track index waiting on a permission answer, or -1 when nothing is pending.
     * Both survive recreation through the saved state.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    /**
     * If storage permission is already granted, the sound is set right away and the pending state
     * cleared. Otherwise a rationale dialog or a direct request follows, with the sound type as
     * request code. The pending fields stay set until onRequestPermissionsResult or a dialog
     * cancel clears them.
     */
    private void selectWriteExternalStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionType  = requestCode;
        pendingPermissionTrack = trackIndex;

        boolean permGranted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

        if (permGranted) {
            switch (requestCode) {
                case RINGTONE_TYPE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_TYPE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_TYPE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(com.valnedex.bts_songs.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void  onClick(DialogInterface dialog,
                                                       int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1587829060_47fca220b5.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        Analytics.logEvent("Audio", "Play", "Audioplayer_1587829060_47fca220b5");
    }

    /**
     * Marks the index current, then starts playback only when the adapter has an item there and
     * the service reference exists. titleView is nulled so the next updatePlaybackUi replaces the
     * title. If the service is not bound, the same intent rebinds it, and the UI refresh then
     * happens on connection.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", itemIndex);

            startService(playIntent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audioplayer_1587829060_47fca220b5_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_DISPLAY_INFO_GROUPID, itemIndex, 0,
                    com.valnedex.bts_songs.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.valnedex.bts_songs.R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_SET_RINGTONE_GROUPID, itemIndex, 0,
                    com.valnedex.bts_songs.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_SET_NOTIFICATION_GROUPID, itemIndex, 0,
                    com.valnedex.bts_songs.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_SET_ALARM_GROUPID, itemIndex, 0,
                    com.valnedex.bts_songs.R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE_TRACK_GROUPID, itemIndex, 0, com.valnedex.bts_songs.R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids identify the action of a context-menu entry. They must stay distinct from one
     * another because onContextItemSelected switches on them.
     */
    private static final int MENU_SET_RINGTONE_GROUPID = 1;
    private static final int MENU_SET_NOTIFICATION_GROUPID = 2;
    private static final int MENU_SET_ALARM_GROUPID = 3;
    private static final int MENU_SHARE_TRACK_GROUPID = 4;
    private static final int MENU_DISPLAY_INFO_GROUPID = 6;
    private static final int MENU_DOWNLOAD_NOW_GROUPID = 11;
    private static final int MENU_DOWNLOAD_QUEUE_GROUPID = 12;
    private static final int MENU_DOWNLOAD_CANCEL_GROUPID = 13;
    private static final int MENU_PLAY_NOW_GROUPID = 14;
    private static final int MENU_RESUME_PLAY_GROUPID = 15;
    private static final int MENU_PAUSE_PLAY_GROUPID = 16;
    private static final int MENU_STOP_PLAY_GROUPID= 17;
    private static final int MENU_PRELOAD_RESET_GROUPID = 18;
    private static final int MENU_DOWNLOAD_DELETE_GROUPID = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_PRELOAD_RESET_GROUPID: {
                boolean needsUpdate = false;
                if (playlist != null && audioService != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                    // Playback is reset first only when the item is this active playlist's current
                    // track. Otherwise only the cache size is cleared.
                    boolean needsStop = playlistActive && playlist.isCurrentIndex(id);

                    if (needsStop) {
                        needsUpdate = true;

                        // If we're currently running this item, stop play first.
                        audioService.resumePosition = 0;
                        // Stops automatic playing and rewinds to 0 before the cache size is
                        // cleared for the current track.
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(id), 0);
                        }
                    } else if (cacheService != null) {
                        needsUpdate = true;
                        cacheService.setItemSize(playlist.getItemUri(id), 0);
                    }

                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Stop and pause act only on this active playlist's current track, and both clear
            // playWhenReady before sending the action.
            case MENU_STOP_PLAY_GROUPID: {
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    boolean canStop = playlistActive && playlist.isCurrentIndex(id);

                    if (canStop) {
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            case MENU_PAUSE_PLAY_GROUPID: {
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                    boolean canPause = playlistActive && playlist.isCurrentIndex(id);

                    if (canPause) {
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            }

            case MENU_PLAY_NOW_GROUPID:
            case MENU_RESUME_PLAY_GROUPID: {
                playTrack(id);
                Analytics.logEvent("Audio", "Play", "Audioplayer_1587829060_47fca220b5");
                break;
            }

            case MENU_DOWNLOAD_CANCEL_GROUPID: {
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }

            case MENU_DOWNLOAD_DELETE_GROUPID: {
                // Uses the bound cache service directly, or starts it with a DELETE intent when it
                // is not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        Intent deleteIntent = null;

                        if (cacheService == null) {
                            deleteIntent = new Intent("com.valnedex.bts_songs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                    }
                }
                break;
            }

            case MENU_DISPLAY_INFO_GROUPID: {
                if (playlist != null) {
                    AudioItem pendingCandidate = playlist.getItem(id);
                    if (pendingCandidate != null) {
                        // Setting pendingItem before showing the progress dialog matters, because
                        // onPrepareDialog starts the fetch for whatever pendingItem holds.
                        pendingItem = pendingCandidate;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;
            }

            case MENU_SHARE_TRACK_GROUPID: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            String label = trackLabel(shareItem);
                            // An empty label falls back to the default label, wrapped in
                            // listening_to like the label itself.
                            String text = label.length() == 0 ?
                                    getString(com.valnedex.bts_songs.R.string.listening_to,
                                            DefaultLabels.getLabel(this, labelId)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.valnedex.bts_songs.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.valnedex.bts_songs.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Setting a sound first needs the write-settings grant and then storage permission.
            // Each step runs only when the matching feature flag is set.
            case MENU_SET_ALARM_GROUPID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        selectWriteExternalStoragePermission(ALARM_TYPE, id);
                    } else {
                        requestWriteSettingsThenSetAs(ALARM_TYPE, id);
                    }
                }
                break;

            case MENU_SET_NOTIFICATION_GROUPID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        selectWriteExternalStoragePermission(NOTIFICATION_TYPE, id);
                    } else {
                        requestWriteSettingsThenSetAs(NOTIFICATION_TYPE, id);
                    }
                }
                break;

            case MENU_SET_RINGTONE_GROUPID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        selectWriteExternalStoragePermission(RINGTONE_TYPE, id);
                    } else {
                        requestWriteSettingsThenSetAs(RINGTONE_TYPE, id);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it afterwards. A PLAY PendingIntent
            // carrying the index, playlist id, manager prefix, title and a nested playlist-load
            // PendingIntent goes to the cache service as its autoplay intent. Each PendingIntent
            // gets a fresh request code from IdGenerator, so an earlier PendingIntent with
            // different extras is not reused.
            case MENU_DOWNLOAD_NOW_GROUPID: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.trackType.isLiveStream()) {
                        int playbackIntentId = IdGenerator.nextId();
                        String playbackTrackTitle = downloadItem.title;
                        Intent playbackIntent =
                                new Intent(
                                        "com.valnedex.bts_songs.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        playbackIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX",
                                id);
                        playbackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE",
                                0);
                        playbackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_ID",
                                playlist.id);
                        playbackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1587829060_47fca220b5_PlaylistManager.getPrefix());
                        if (playbackTrackTitle != null && !playbackTrackTitle.isEmpty()) {
                            playbackIntent.putExtra("com.valnedex.bts_songs.extra.TITLE", playbackTrackTitle);
                        }

                        Intent playlistLoadIntent = Audioplayer_1587829060_47fca220b5_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1587829060_47fca220b5_playlist.json");
                        playbackIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playbackIntentId,
                                playbackIntent,
                                0
                        );

                        // With the cache service bound, the download is started through it.
                        // Otherwise a DOWNLOAD intent starts the service with the same autoplay
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.valnedex.bts_songs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                serviceIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI",
                                        downloadItem.uri);
                                serviceIntent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                startService(serviceIntent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audioplayer_1587829060_47fca220b5");
                        } else {
                            Toast.makeText(this,
                                    com.valnedex.bts_songs.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    }
                }
                break;
            }

            // Queues a remote, non-live track. With the cache service bound this goes through
            // requestDownload; otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
            case MENU_DOWNLOAD_QUEUE_GROUPID: {
                if (playlist != null) {
                    AudioItem queuedDownloadItem = playlist.getItem(id);
                    if (queuedDownloadItem != null) {
                        if (queuedDownloadItem.isRemote() && !queuedDownloadItem.trackType.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valnedex.bts_songs.extra.FROM_URI",
                                        queuedDownloadItem.uri);
                                downloadIntent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                cacheService.requestDownload(queuedDownloadItem.uri);
                            }
                        }
                    }
                }
                break;
            }

            default:
                return (super.onContextItemSelected(item));
        }

        return (true);
    }

    /**
     * Ids for the legacy managed dialogs, handled in onCreateDialog and onPrepareDialog and shown
     * through showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID  = 3;
}
