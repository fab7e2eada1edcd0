/*
 * An activity that shows one audio playlist with playback controls and drives a playback service
 * and a cache service bound in onStart and unbound in onStop. The playlist is either built at once
 * from resource arrays or, when those arrays allow expansion, loaded or expanded by a playlist
 * manager service. The manager service hands the result back through a static loaded playlist and
 * a local broadcast. Playback state, position and now-playing text come back as local broadcasts
 * and update the seek bar, buttons, title and list rows. Shuffle and repeat modes are kept in
 * shared preferences, which take priority over the playlist's own modes. Setting a track as
 * ringtone, notification or alarm sound first needs write-settings access, then storage
 * permission, and a pending code and track index carry the request across both steps.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audioplayer_1587829231_a062636fc8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * One checker is shared by all instances of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Set true when the system asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog (id 2) is meant to be shown. It is saved with the instance
     * state, and in onCreate it also makes the playlist load pass a maximum age of zero.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Compared with a stream URL by isDifferentFromLastHtml: when a live stream's URL equals this
     * value, the info dialog opens with empty stream info and no fetch task is started. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Pending permission request code and track index. Both are -1 when no ringtone, notification
     * or alarm request is waiting. They survive the trip through the system permission dialog or
     * the write-settings screen, in the saved state too, so the result handlers know which track
     * and type to apply.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Holds the track whose info is being fetched, from the context-menu choice until the fetch
     * finishes or is cancelled. It is parcelled into the saved state, so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running track-info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. The completion paths set it back to null.
     */
    TrackInfoTask infoTask;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * The last text given to setTrackTitle. It is saved and restored. Several handlers compare it
     * with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll of the info dialog, read when state is saved and applied again after the
     * description is laid out.
     */
    int trackInfoScrollY;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the playback service has been requested but has not yet connected, so
     * onStart does not request a second bind. onStop clears it and unbinds even when the
     * connection never arrived.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the bind is
     * requested, not only once the cache service connects.
     */
    private boolean cacheBound;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts it when it finds this flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the manager service expands. It
     * decides between loading through the manager and building the playlist in place, and whether
     * onStop and onRestart save or reload the playlist.
     */
    private boolean playlistExpandable;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the current-time label. stopBlink stops the timer and makes the label
     * visible again, so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * Tint for the active controls. It starts at the theme default and is replaced in
     * applyToolbarColors by the toolbar text colour or by the themed primary text colour.
     */
    private int accentColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Tint for the inactive shuffle and repeat indicators. It is derived from accentColor through
     * the toolbar theme's secondary text colour.
     */
    private int dimColor = ThemeUtils.DEFAULT_COLOR;
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track index requested through the launching intent, or -1. It is consumed by the first of
     * onServiceConnected or refreshPlaylistAdapter that sees both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Asks for the first track to be played once both the playlist and the service are available.
     * It is only set on a fresh start that did not come from a notification, and it is cleared
     * after one attempt.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Cached id of the fallback label used in share text when a track yields no text. It is looked
     * up once in onCreate.
     */
    int defaultLabelId = -1;

    /**
     * Always false, so the service connection hands the playlist over with play-when-ready off.
     * Playback then starts only through the explicit play paths.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Builds the "listening to" share text as title (artist, album, year). Empty parts and their
     * commas are dropped, and a shareable URL is appended after a space. For example, title "A",
     * artist empty, album "B", year "2019" gives "A (B, 2019)". With no title, only the URI is
     * used. With neither, the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String audioTitle = audioItem.title;

            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioYear = audioItem.year;
                boolean artistNotEmpty = ((audioArtist != null) && (audioArtist.length() > 0));
                boolean albumNotEmpty = ((audioAlbum != null) && (audioAlbum.length() > 0));
                boolean yearNotEmpty = ((audioYear != null) && (audioYear.length() > 0));
                // When at least one of artist, album or year is present, they go in brackets in
                // that order. For example, artist "X", album empty and year "2019" give "T (X,
                // 2019)". With none present the title stands alone.
                if (artistNotEmpty || albumNotEmpty || yearNotEmpty) {
                    nowPlayingText = audioTitle + " (";
                    if (artistNotEmpty) {
                        nowPlayingText += audioArtist;
                        if (albumNotEmpty) {
                            nowPlayingText += ", " + audioAlbum;
                        }
                        if (yearNotEmpty) {
                            nowPlayingText += ", " + audioYear;
                        }
                    } else if (albumNotEmpty) {
                        nowPlayingText += audioAlbum;
                        if (yearNotEmpty) {
                            nowPlayingText += ", " + audioYear;
                        }
                    } else if (yearNotEmpty) {
                        nowPlayingText += audioYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = audioTitle;
                }

                // Appended whether or not brackets were added. For example, title "T" with no
                // other fields and a shareable URI "u" yields "T u" before it is wrapped in the
                // listening_to string.
                if (audioItem.isShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                /*
                 * In the absence of a title, just show the URL
                 */
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // An empty text stays empty, so callers can fall back to the default label.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Receives the playlist manager's broadcasts: a playlist was loaded, none could be loaded, a
     * playlist was expanded, or an error. Loaded and expanded results are read from the manager's
     * static loaded playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the comparison is with the
                // playlist this screen showed before loading. The service gets the new playlist
                // only if it had none or was already playing the old one.
                boolean startNewPlaylist = (audioService != null) &&
                        ((audioService.getCurrentPlaylist() == null) ||
                                audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                // The stored shuffle and repeat preferences are put onto the loaded playlist, so
                // modes saved inside the playlist file do not override what the user last chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1587829231_a062636fc8_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again here; the expanded branch below does not
                    // save, because the expand request already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (startNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isCurrentPlaylistPlaying())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing stored to load, the playlist is rebuilt from the resource arrays,
                // and that result comes back later as a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startNewPlaylist = (audioService != null) &&
                        ((audioService.getCurrentPlaylist() == null) ||
                                audioService.getCurrentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1587829231_a062636fc8_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChange(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (startNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not a playlist was delivered, so the refresh spinner started by
                // expandPlaylist always stops when expansion ends.
                stopRefreshAnimation();
            } else if ("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.valnedex.bts_songs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. Because get() can yield null,
            // every later use here checks audioService first.
            AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if ((audioService != null) && (isCurrentPlaylistPlaying())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Reconciles the two playlists. If the service already holds a non-empty copy of the
            // same playlist, the activity adopts that object so both see the same current index.
            // If the service's playlist is missing or empty, the service gets the activity's. A
            // different non-empty service playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();

                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(isAutoPlayEnabled());
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(isAutoPlayEnabled());
                }

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0, and it is played even if the service was busy. Both requests are
                // cleared so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshPlaylistAdapter, auto-play never interrupts the service.
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getCurrentPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at the shared cache file, and calls mergeAndDelete with
            // this activity's own cache file name, before the sync task reads cache entries.
            AudioBinder binder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1587829231_a062636fc8_cache.dat");
            // The sync task gets an owner reference, not an outer-class link, and reads the
            // playlist and both services through it in the background. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audioplayer_1587829231_a062636fc8.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops the cache controller.
            cacheController = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.valnedex.bts_songs.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.valnedex.bts_songs.extra.STATE");
                // The state name in the extra is turned back into the enum. Each state then sets
                // the buttons, blink and seek bar to match.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls the cached seek bar, so it is looked up again here
                            // before it is reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;

                    default:
                        break;
                }
                // The rows show per-track state, so any playback state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valnedex.bts_songs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the service duration, and defaults to 0 when
                    // missing.
                    int seekPosition = intent.getIntExtra("com.valnedex.bts_songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // service is stopped and the title shows something other than no_track blanks the
                // title, which matches what the Stopped state does.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valnedex.bts_songs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the request code (1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context-menu groups) and the track index, then checks storage permission. If it is already
     * granted, the ringtone is set at once and the pending values are cleared. Otherwise the
     * system request (or the rationale dialog followed by it) reports back to
     * onRequestPermissionsResult with the same code.
     */
    private void ensureStoragePermission(final int requestCode, final int itemIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, not the parameter, so the code still
                                // holds if the activity was recreated while the rationale dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audioplayer_1587829231_a062636fc8.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Builds the screen in this order: controls, playlist list, restored state, launch extras,
     * then the playlist source. The playlist source must come after the restored state because the
     * flags it reads, showingTrackInfo and playlistExpandable, come from the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audioplayer_1587829231_a062636fc8_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the ids from their own
            // layout, so the findViewById calls below find the buttons.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		/*
         * Set up the playlist recycler
		 */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list rows keep a fixed size. The adapter is attached later, by
        // refreshPlaylistAdapter, once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelId == -1) {
            defaultLabelId = DefaultLabels.getDefaultLabelId(this);
        }

        // Restore state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(StateKey.SHOWING_TRACK_INFO);
            // A restored info dialog, or a parcelled pendingItem, counts as info being shown or
            // fetched. That makes the playlist load below pass a maximum age of zero instead of
            // one day.
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(StateKey.LAST_BAD_HTML);
            pendingPermissionCode = savedInstanceState.getInt(StateKey.PENDING_PERMISSION_CODE, -1);
            pendingPermissionTrack = savedInstanceState.getInt(StateKey.PENDING_PERMISSION_TRACK, -1);
            pendingItem = savedInstanceState.getParcelable(StateKey.TRACK_INFO_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(StateKey.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(StateKey.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(StateKey.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(StateKey.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(StateKey.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(StateKey.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(StateKey.TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(StateKey.STATUS_TEXT);
            if (statusText != null) {
                // The saved status text is shown again at once. Broadcasts and updateSeekBar may
                // replace it once the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(StateKey.START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(StateKey.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(StateKey.PLAYLIST_IS_EXPANDABLE);
        }

        // Read intent extras
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(StateKey.AUTOPLAY_TRACK, StateKey.DEFAULT_AUTOPLAY_TRACK);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored activity or one opened from the playback notification must not start playing
        // by itself, so auto-play is only armed on a fresh normal launch.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is requested from it and arrives
        // through PlaylistManagerReceiver. A fixed playlist is built from the four resource arrays
        // under the playlist_2 folder and shown at once.
        if (!Audioplayer_1587829231_a062636fc8_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587829231_a062636fc8_track_types, R.array.Audioplayer_1587829231_a062636fc8_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audioplayer_1587829231_a062636fc8/playlist_2";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audioplayer_1587829231_a062636fc8_track_files,
                        R.array.Audioplayer_1587829231_a062636fc8_track_titles,
                        R.array.Audioplayer_1587829231_a062636fc8_track_descriptions,
                        R.array.Audioplayer_1587829231_a062636fc8_track_types);
                // The new playlist takes the stored shuffle and repeat modes and this class's name
                // as owner before build() creates it.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        /* Otherwise let the broadcast receiver handle it */
        else {
            // While the manager is still busy, its result is left to the receiver. Only a fresh
            // start recomputes the expandable flags, because a restored start already has them
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587829231_a062636fc8_track_types, R.array.Audioplayer_1587829231_a062636fc8_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1587829231_a062636fc8_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*
		 * Set up content ads
		 */
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation seen at creation is kept, or -1 when there is no display.
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the control colours from the toolbar theme. onToolbarSwatchReady may
        // later apply a concrete text colour.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as one from a row that is not bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        Analytics.logEvent("Audio",
                "Play",
                "Audioplayer_1587829231_a062636fc8");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action and the item id carries the track position, which
        // onContextItemSelected reads back. The ringtone entry appears only on devices with a
        // phone radio.
        if ((playlist != null) &&
                (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service, so pressing play always switches the
        // service to this playlist, then starts the current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.logEvent("Audio",
                        "Play",
                        "Audioplayer_1587829231_a062636fc8");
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
            // While this playlist is active in the service, the service moves tracks. Otherwise
            // only the local current index moves, and the list is redrawn to show the new
            // highlight.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes. The repeat button below cycles
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and each step shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * The item id is the track position and the group id is the action. Branches that need the
     * cache service when it is not bound build a service intent instead, and that intent is
     * started after the switch. Unknown groups and position -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        /*
                         * Keep the item in case the screen is rotated while the info loads
                         */
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(position);

                Analytics.logEvent("Audio",
                        "Play",
                        "Audioplayer_1587829231_a062636fc8");
            }
            break;
            case 16: {
                /*
                 * Only pause the current track (and only if the player is active)
                 */
                if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                        (playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1587829231_a062636fc8.this, audioService.getClass());
                }
            }
            break;
            case 17: {
                /*
                 * Only stop the current track (and only if the player is active)
                 */
                if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                        (playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null, Audioplayer_1587829231_a062636fc8.this, audioService.getClass());
                }
            }
            break;
            case 18: {
                // Rewinds the active track and sets its cached size to 0. For any other track only
                // the cached size is reset, and only when the cache service is bound. The list is
                // redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if ((isCurrentPlaylistPlaying()) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 12: {
                AudioItem audioItem = (playlist == null ? null : playlist.getItem(position));
                if (audioItem != null) {
                    // Only remote tracks that are not live streams can be downloaded, and all
                    // other items are silently skipped.
                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case 11: {
                AudioItem audioItem = (playlist == null ? null : playlist.getItem(position));
                if (audioItem != null) {
                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					/*
					 * Create the intent that will play the track when it is downloaded
					 */
                        int playRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.valnedex.bts_songs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587829231_a062636fc8_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.valnedex.bts_songs.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent
                                = Audioplayer_1587829231_a062636fc8_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1587829231_a062636fc8_playlist.json");
                        // Each pending intent gets a fresh request code from IdGenerator, so a new
                        // one does not match and reuse an earlier pending intent for another
                        // track.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.valnedex.bts_songs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.valnedex.bts_songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", true);
                                intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT", playPendingIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }

                            Analytics.logEvent("Audio",
                                    "Play",
                                    "Audioplayer_1587829231_a062636fc8");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            case 19: {
                AudioItem audioItem = (playlist == null ? null : playlist.getItem(position));
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.valnedex.bts_songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.valnedex.bts_songs.extra.FROM_URI", audioItem.uri);
                    } else {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Both these are needed
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        ensureStoragePermission(1, position);
                    }
                }
            }
            break;
            case 2: {
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        ensureStoragePermission(2, position);
                    }
                }
            }
            break;
            case 3: {
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        ensureStoragePermission(3, position);
                    }
                }
            }
            break;
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Share falls back to the default label wrapped in listening_to. An
                            // item with neither a title nor a URI still gets a share text.
                            shareText = buildNowPlayingText(audioItem);
                            // This branch is only reached when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the branches that needed an unbound service set this intent. All other branches act
        // directly and leave it null.
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(StateKey.TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(StateKey.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(StateKey.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog at save time, because it changes as the
        // user scrolls without updating the field.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(StateKey.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(StateKey.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKey.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKey.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKey.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKey.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKey.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(StateKey.START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(StateKey.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(StateKey.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The pending permission values are saved because the system permission dialog or the
        // settings screen can outlive this instance.
        outState.putString(StateKey.STATUS_TEXT, statusText);
        outState.putInt(StateKey.PENDING_PERMISSION_CODE, pendingPermissionCode);
        outState.putInt(StateKey.PENDING_PERMISSION_TRACK, pendingPermissionTrack);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start, so a changed setting takes
        // effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);


        // Binding with BIND_AUTO_CREATE creates the playback service if needed. serviceBinding is
        // set first so a second start before the connection arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valnedex.bts_songs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valnedex.bts_songs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.valnedex.bts_songs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

		/*
		 * Register to receive audio service updates that we care about
		 */
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.bts_songs.broadcast.STATE_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.valnedex.bts_songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /*
		 * Register to receive ringtone service updates that we care about
		 */
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valnedex.bts_songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		/*
		 * Register to receive playlist manager service updates that we care about
		 */
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls from whatever service is already bound. Until the connection
        // arrives this shows the idle state.
        updateSeekBar();
    }

    /**
     * The spinner is the refresh item's expanded action view. Before the menu exists the request
     * is remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStop() {
        super.onStop();


        // An expandable playlist is saved on stop only while the manager is idle, so a save does
        // not overlap a load or expand in progress.
        if (playlistExpandable) {
            if (!Audioplayer_1587829231_a062636fc8_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is let go as well.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The service connection starts blinking again on the next start.
        stopBlink();

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

		/*
		 * Save list position so we can restore it when we return
		 */
        saveListPosition();



        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * When returning to a stopped activity, an expanded playlist status leads to a new expand, and
     * a saved status leads to a load with a maximum age of one day. The result arrives through the
     * receiver.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1587829231_a062636fc8_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the pending code and track, then asks the user before opening the system
     * write-settings screen for this package with request code 50. Cancelling or declining clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valnedex.bts_songs"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant the stored track is used, because the result can reach a recreated activity
        // whose values came back from the saved state. A denial or an empty result array does
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues with the storage permission step only
        // when the access was granted and a request is still pending. Otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1)) {
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs off the main thread and reconciles each playlist track's cache entry with the files on
     * disk and with what the service is playing. It returns Boolean true when any entry changed.
     * onPostExecute then redraws the list, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audioplayer_1587829231_a062636fc8 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (owner.playlist != null) {
                if (owner.audioCacheService != null) {
                    boolean netOK = NetworkUtils.isNetworkAvailable();
                    boolean wifiOK = NetworkUtils.isWifiConnected();

                /*
                 * We iterate through all items in the playlist
				 */
                    if (owner.audioService != null) {
                        // When the service holds another playlist, activeItem is the empty item.
                        // isItemActive is then only used together with isActive, so no track is
                        // treated as playing.
                        boolean isActive = owner.playlist.isSamePlaylist(owner.audioService.getCurrentPlaylist());
                        AudioItem activeItem = (isActive ? owner.audioService.getCurrentItem() : AudioItem.empty());
                        int size = owner.playlist.size();
                        // The loop stops early when the task is cancelled, so a stopped activity
                        // does not keep writing cache state.
                        for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isItemActive = item.isSameAs(activeItem);

							/*
							 * If this track is (or should be) in the cache
							 */
                                if (owner.audioCacheService.containsItem(uri)) {
                                    CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                    // An entry flagged as downloaded stays that way only when the
                                    // network is reported available, the entry has a file name,
                                    // and that file exists. Otherwise the flag is cleared.
                                    if (cacheItem.downloaded) {
                                        boolean cacheValid = false;
                                        if (netOK &&
                                                // If this is ready to play from a local file
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String filePath = owner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                cacheValid = true;
                                            }
                                        }
                                        if (!cacheValid) {
                                            owner.audioCacheService.setItemDownloaded(uri, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheValid = false;
                                        if (netOK &&
                                                // If this is ready to play from a local file
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String filePath = owner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                cacheValid = true;
                                            }
                                        }
                                        if (cacheValid) {
                                            owner.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }

                                /*
							     * Fix the cache item state:
							 	 *    1) queued items while on Wifi
							 	 *    2) playing state if item is no longer playing
							 	 */
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // On Wi-Fi, queued remote tracks that are not live streams
                                    // have their download requested. A PLAYING or STREAMING mark
                                    // on a track the service is not playing is turned into
                                    // STOPPED.
                                    if (wifiOK && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (item.isRemote()) {
                                            if (!item.trackType.isLiveStream()) {
                                                owner.audioCacheService.requestDownload(item.uri);
                                            }
                                        }
                                    } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            (!isActive || !isItemActive)) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }

							/*
							 * If this is the active item
							 */
                                if (isActive && isItemActive) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else {
                                        if (owner.audioService.isPaused()) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        int size = owner.playlist.size();
                        for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;

                            /*
							 * If this track is (or should be) in the cache
							 */
                                if (owner.audioCacheService.containsItem(uri)) {
                                    CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                    boolean cacheUsable = false;
                                    if (cacheItem.downloaded) {
                                        if (netOK &&
                                                // If this is ready to play from a local file
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String filePath = owner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            cacheUsable = file.exists();
                                        }
                                        if (!cacheUsable) {
                                            owner.audioCacheService.setItemDownloaded(uri, false);
                                            updated = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheValid = false;
                                        if (netOK &&
                                                // If this is ready to play from a local file
                                                (owner.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String filePath = owner.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                cacheValid = true;
                                            }
                                        }
                                        if (cacheValid) {
                                            owner.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is the Boolean from doInBackground. A cancelled task does not
            // touch the views.
            Boolean updated = (Boolean) result;
            if ((!isCancelled()) && (updated)) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone radio for the ringtone type. Each failure shows its own toast, and success hands the
     * item, folder and type to the set-ringtone service.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                /*
                 * Check if the audio item is a live stream
				 */
                    if (audioItem.trackType.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.valnedex.bts_songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valnedex.bts_songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String noSdError = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, noSdError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three ringtone types to display names and throws for any other value. Every caller
     * in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled, and the pending item and service reference are
        // dropped, so no callback reaches a destroyed activity through them.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as an icon in the toolbar. Refresh is kept only for
        // expandable playlists, and a spinner that was requested earlier starts once the item
        // exists.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens, so the
        // menu always agrees with the toolbar indicators and the stored preferences.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)    {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                    {
                    }
                    break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

	    return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // Shuffle choices are applied here but reported as not handled, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            // Repeat choices are handled only when there is a playlist. Without one they fall
            // through to the superclass unchanged.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.refresh: {
                // The list position is saved before expanding, because the adapter refresh that
                // follows restores it.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio",
                        "Refresh",
                        "Audioplayer_1587829231_a062636fc8");
            }
            break;

            case R.id.share: {
                String shareText = "";
                // A prepared service supplies the now-playing text, unless it is the no_track
                // text, and a shareable URI is appended. Otherwise the current playlist item is
                // used. Anything still empty falls back to the default label.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultLabels.getLabel(this, defaultLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;

            default: {
                handled = false;
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 3 is the indeterminate progress shown while track info loads. Cancelling it
            // cancels the task and clears the pending item, but only if a task is still running.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated info view is kept, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both the OK button and cancelling clear the flag, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;


            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // Live streams fetch stream info unless the URL matches lastBadHtml. Other tracks
                // read their tags from a packaged asset or from the remote URI. The listener
                // closes the progress dialog, stores the fields and opens dialog 2.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String audioUrl = audioItem.uri;
                        if (isDifferentFromLastHtml(audioUrl)) {
							/*
							 * Start task to load the stream info in background
							 */
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Audioplayer_1587829231_a062636fc8_TrackInfoLoadListener(this, audioItem));
                            infoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(audioUrl);
                        /*
                         * There's no point trying to download
						 * the HTML again if this is the same
						 * page as last time.
						 */
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
	                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null trackInfo means the file's tags could not be read.
                                String title = (trackInfo != null) ? trackInfo.title : null;
                                String artist = (trackInfo != null) ? trackInfo.artist : null;
                                String album = (trackInfo != null) ? trackInfo.album : null;
                                String year = (trackInfo != null) ? trackInfo.year : null;
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // The tag title wins when present, and otherwise the playlist
                                // title is used. The stream section is cleared and the description
                                // comes from the playlist item.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoListener);
                            infoTask = assetInfoTask;
                            try {
	                        String assetName
	                                = audioItem.uri;

	                        // Assets live under the playlist folder when one is set. For example,
	                        // folder "f" and URI "a.mp3" open "f/a.mp3", while an empty folder
	                        // opens "a.mp3".
	                        String folderName = playlist.folder;

	                        String assetPath = assetName;

	                        if (folderName != null && !"".equals(folderName)) {
	                                assetPath = folderName + "/" + assetName;
	                        }

	                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // When the asset cannot be opened, the dialog still opens with the
                                // playlist's own fields. It is posted rather than shown at once,
                                // so it runs after this preparation finishes.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask metadataFetchTask = new RemoteTrackInfoTask(trackInfoListener);
                            infoTask = metadataFetchTask;
                            metadataFetchTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no item to fetch, removing the dialog is posted, so it runs after
                        // onPrepareDialog returns rather than inside it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audioplayer_1587829231_a062636fc8.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;

            case 2: {
                // Each of the five sections (title, artist, album, year or stream info,
                // description) is shown with its heading and divider only when its text is
                // non-empty. An empty title shows track_has_no_title instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String title = trackInfoTitle;
                            if ((title == null) ||
                                    (title.length() == 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) &&
                                (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) &&
                                (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumTextView != null)
                                albumTextView.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) &&
                                (trackInfoYear.length() > 0)) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) &&
                                (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) &&
                                (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restoring the scroll is posted so it runs after the
                                    // description is laid out. It is only done when a description
                                    // is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Before Android 6.0 no separate write-settings grant exists, so access counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)   {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Without a telephony manager the device is assumed to have a phone. Otherwise a phone type of
     * NONE means no radio, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A text colour of -1 uses the toolbar theme's primary text colour as the accent, and
     * accentColor stays unchanged when there is no toolbar theme. The dim colour is then derived
     * from the accent. Play, pause, prev, next and the time labels get the accent; shuffle and
     * repeat get the dim colour.
     */
    private void applyToolbarColors(int textColor) {
        int toolbarSwatchColor = textColor;
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarSwatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = toolbarSwatchColor;
            }
        } else {
            accentColor = toolbarSwatchColor;
        }
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            // Sequential mode resets the drawable and dims it. Shuffle only switches the tint to
            // the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(drawable);

                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(drawable);

                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Updates the local playlist, then the service's playlist. The service's copy is reshuffled
     * only when it is missing locally or its order differs, so shuffling the same object twice is
     * avoided. The mode is committed to preferences at once, and the toast appears only for a
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
			/*
			 * Only reshuffle the service's playlist if it's
			 * not the same playlist object.
			 */
                boolean shufflePlaylist = (playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist));

                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(StateKey.SHUFFLE_MODE, mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            // OFF and any unknown mode show the plain repeat icon dimmed. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
            switch (repeatMode) {
                case OFF:
                {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable);

                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(drawable);

                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable);

                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(drawable);

                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The mode goes to the service first and then to the local playlist, so both agree even when
     * they are different playlist objects. It is then committed to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(StateKey.REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored
            // name is not a RepeatMode constant.
            String modeName = prefs.getString(StateKey.REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist's mode, then the service's, then OFF are used
        // only when no preferences object is available.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(StateKey.SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(StateKey.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keys for the saved instance state and for the shared preferences file. Their string values
     * are what is stored, so changing one makes values saved earlier unreadable.
     */
    private static final class StateKey
    {
        static final String PREFS_NAME = "com.valnedex.bts_songs.AudioActivity";
        static final String AUTOPLAY_TRACK = "AutoPlayTrack";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String LAST_BAD_HTML = "LastBad7Html";
        static final String TRACK_INFO_ITEM = "GettingTrackInfo";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String STATUS_TEXT = "StatusText";
        static final String PENDING_PERMISSION_CODE = "PendingPermissionCode";
        static final String PENDING_PERMISSION_TRACK = "PendingPermissionTrack";
        static final int DEFAULT_AUTOPLAY_TRACK = -1;
        static final String REPEAT_MODE = "REPEAT_MODE";
        static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, separate from the shared file that
        // holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, which includes an empty list, position 0 is saved.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.action.SAVE", null, this, Audioplayer_1587829231_a062636fc8_PlaylistManager.class);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", "Audioplayer_1587829231_a062636fc8_playlist.json");

        // The playlist is placed in the manager's static slot before the service starts, because
        // the save action reads the playlist from there and not from the intent.
        Audioplayer_1587829231_a062636fc8_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager uses this maximum age when loading the saved file. The outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.action.LOAD", null, this, Audioplayer_1587829231_a062636fc8_PlaylistManager.class);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", "Audioplayer_1587829231_a062636fc8_playlist.json");
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.valnedex.bts_songs.Audioplayer_1587829231_a062636fc8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587829231_a062636fc8_PlaylistManager.class);
        // The expander here has a folder and modes but no tracks. It is built into the static slot
        // as the template the manager fills from the four resource array ids, and the manager
        // saves the result after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audioplayer_1587829231_a062636fc8/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1587829231_a062636fc8_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587829231_a062636fc8_track_files);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587829231_a062636fc8_track_titles);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587829231_a062636fc8_track_descriptions);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587829231_a062636fc8_track_types);
        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.FILENAME", "Audioplayer_1587829231_a062636fc8_playlist.json");

        intent.putExtra("com.valnedex.bts_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands a new playlist to the service without losing its place. If the service holds a
     * differing version of the same playlist, its current track is found again in the new one by
     * item, then by URI. For example, a service on item "b" at index 1, with "b" at index 3 in the
     * new list, sets the index to 3.
     */
    private void applyPlaylistChange(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist is left untouched.
                        return;
                    }
                    /*
                     * Keep the track that the service is currently on
                     */
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean isDifferentFromLastHtml(String src) {
        return (src != null) && !src.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, then scrolls back to
     * the saved row. Pending auto-play only starts when the service is stopped, or paused on
     * another playlist, so it never interrupts the service.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // If this is the first time, create it with an adapter
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587829231_a062636fc8 );
            recyclerView.setAdapter(adapter);
        }
        /*
         * Otherwise give it the new data
         */
        else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = StateKey.DEFAULT_AUTOPLAY_TRACK;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Start playing the given track of the playlist in the audio service
     * @param trackIndex the track index
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Play-when-ready is turned off. The explicit PLAY intent with the track index is what
            // starts playback.
            audioService.setPlayWhenReady(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", trackIndex);
            startService(intent);

	        // Clearing the cached title view makes setTrackTitle look it up again.
	        trackTitleView = null;
	        /*
	         * If the service isn't bound, bind to it.
	         */
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
	        }
	    }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the time view, because it is made visible again after the timer stops.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the seek bar on every call because onStop drops it. For the active playlist with a
     * prepared track, the maximum is the service duration, position and total time are filled in,
     * and progress polling starts while playing. Otherwise the controls reset to the no_track
     * state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no title is
                    // known yet or it shows no_track, so an error message shown earlier stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    String totalTimeText = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active. The time
                        // label follows the drag in any case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist. In every other case
        // the play button shows.
        boolean visible = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as this activity's, as decided by
     * isSamePlaylist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Runs on the seek bar's message queue and reschedules itself every second while the service
     * is playing, so polling stops at the first tick after playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Clears the fetch state at once, then builds and shows the info dialog on the UI thread
     * through the handler. This lets a background task call it. With stream info, the song title
     * is added below the track title after two line separators, and the online status, listener
     * counts and bitrate fill the stream section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        final String sep = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * A single toast is reused, so a quick series of mode changes replaces the shown text instead
     * of queueing one toast after another.
     */
    private void showToast(String text) {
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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1587829231_a062636fc8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return (res.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no background colour, and then the control pane keeps its background. The text
     * colour is passed on as the accent, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Tints the control pane found under the music_controls id with the toolbar background
            // colour.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        // The layout is set through this hook, so the base activity decides when content is
        // attached.
        setContentView(R.layout.audio_main);
    }
}
