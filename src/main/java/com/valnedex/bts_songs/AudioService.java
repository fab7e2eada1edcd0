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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. The screens bind to it to read its state and start
 * it with the actions below; it reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // The names travel as the STATE extra, so they are mixed case.
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * These are handled in onStartCommand.
     */
    public static final String ACTION_PLAY = "com.valnedex.bts_songs.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.valnedex.bts_songs.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.valnedex.bts_songs.audio.action.STOP";
    public static final String ACTION_NEXT = "com.valnedex.bts_songs.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.valnedex.bts_songs.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.valnedex.bts_songs.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.valnedex.bts_songs.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.valnedex.bts_songs.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.valnedex.bts_songs.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.valnedex.bts_songs.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valnedex.bts_songs.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.valnedex.bts_songs.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.valnedex.bts_songs.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.valnedex.bts_songs.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.valnedex.bts_songs.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.valnedex.bts_songs.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.valnedex.bts_songs.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every state but Stopped replaces this one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the playlist managers' static hooks can reach it from their
     * worker threads.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track starts, in ms; 0 is the start of the track.
     */
    public int resumePosition;

    // These are also read from the screens' background tasks.
    private volatile Playlist playlist;
    /**
     * Null whenever releasePlayer has run.
     */
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile String nowPlayingText = "";
    private volatile boolean streaming;
    private boolean playWhenReady;
    private MediaPlayer player;
    // A PLAY for a playlist the service does not hold waits here until its manager loads it.
    private volatile String pendingPlaylistId;
    /**
     * Read only on the main thread, by the runnable onPlaylistLoaded posts.
     */
    private int pendingTrackIndex;
    private BroadcastReceiver playlistLoadReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Posted work runs on the main thread, where the service's callbacks also run, so play never
     * overlaps onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy, so the static hooks see a service only while one exists.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from API level 26. Creating an existing channel again changes nothing, so
        // every onCreate may call it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so manager hooks called from now on find no service.
        runningService = null;
        releasePlayer();
        unregisterPlaylistLoadReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming another playlist waits for its manager to load it; without an id, or
            // with the held playlist's id, it plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next and previous return false at the ends; nothing changes then.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // A killed process does not restart the service, so playback never resumes by itself.
        return START_NOT_STICKY;
    }

    //region Members the screens call
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist without touching playback. With play-when-ready set, a stopped service
     * then starts the new playlist's current track; the flag is read after the caller's turn, since
     * callers set it after handing over the playlist.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The loaded track keeps playing even if the new playlist lacks it.
        playlist = newPlaylist;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playWhenReady && state == PlaybackState.Stopped) {
                    play(-1);
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * The track loaded in the player, which may not be the playlist's current item; null when
     * nothing is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the loaded track plays from the network rather than from an asset or the cache.
     */
    public boolean isStreaming() {
        // The flag keeps its last value after release; the null check covers that.
        return currentItem != null && streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // The player is only touched while prepared; Preparing gives -1 too.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Position in ms. The broadcast goes out at once, not when the seek finishes.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Changes the playlist object the screens share.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    //endregion

    //region Playlist manager hooks
    /**
     * Called on a playlist manager's worker thread after each playlist it reads. A playlist that
     * a PLAY is waiting for is taken over and played on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        // A quick filter off the main thread; checked again there, since a newer PLAY may replace
        // the pending id in between.
        if (service != null && loaded != null && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.unregisterPlaylistLoadReceiver();
                        service.setPlaylist(loaded);
                        // A pending index of -1 plays the playlist's current track.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with the playlist an expansion built. A service
     * that holds the same playlist takes it over on the main thread, keeping its modes and the
     * track it is on.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = runningService;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist held = service.playlist;
                    if (held != null && held != expanded && held.isSamePlaylist(expanded)) {
                        expanded.repeatMode = held.repeatMode;
                        expanded.shuffleMode = held.shuffleMode;
                        // Expansion can shift positions, so the loaded track's new index becomes
                        // current.
                        expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
                        // Assigned directly, not through setPlaylist, so play-when-ready is not
                        // triggered and the track plays on.
                        service.playlist = expanded;
                    }
                }
            });
        }
    }
    //endregion

    /**
     * Remembers the track, shows its title and asks the playlist's manager to load the playlist;
     * onPlaylistLoaded plays it, a failed load ends in ERROR.
     */
    private void loadPlaylist(Intent intent, String playlistId, int index) {
        // Set before the load is requested, so a load that finishes quickly still matches.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Only the newest PLAY's wait can end in an error.
        unregisterPlaylistLoadReceiver();
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // The filter lets broadcasts that carry the default category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failure broadcast after the playlist arrived finds no pending id and is
                    // ignored.
                    if (pendingPlaylistId != null) {
                        pendingPlaylistId = null;
                        unregisterPlaylistLoadReceiver();
                        error(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        }
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException | NullPointerException e) {
            pendingPlaylistId = null;
            unregisterPlaylistLoadReceiver();
            error(getString(R.string.error_no_playlist));
        }
    }

    private void unregisterPlaylistLoadReceiver() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    /**
     * Plays the playlist's track at index; -1 or an invalid index means its current track. A
     * track that is paused is resumed.
     */
    private void play(int index) {
        Playlist current = playlist;
        if (current == null) {
            return;
        }
        // Size 5, index 7, current index -1: plays index 0.
        if (index < 0 || index >= current.size()) {
            index = Math.max(current.getCurrentIndex(), 0);
        }
        AudioItem item = current.getItem(index);
        // An index with no item leaves playback and state as they were.
        if (item == null) {
            return;
        }
        current.setCurrentIndex(index);
        // Paused on the same track resumes where it stopped instead of reloading.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // releasePlayer clears currentItem, so the new item is set after it.
        releasePlayer();
        currentItem = item;
        // Reset first; assets never count as streaming.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = current.folder;
                // Folder "rock" and uri "a.mp3" open "rock/a.mp3"; without a folder the uri is
                // opened as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ?
                        item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns.
                fd.close();
            } else {
                // A remote track that the download cache holds plays from its file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // No registered map, or no download for the uri, streams from the web address.
                streaming = cache == null || !cache.isDownloaded(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            // onPrepared or onError arrives later on the main thread, where the player was
            // created.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad asset name or data source ends in error(), which stops the service.
            error(getString(R.string.unable_to_play_track, item.title));
        }
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops and releases the player but keeps the playlist, so the screens still take the Stopped
     * broadcast as theirs.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started state; a bound screen keeps the service alive until it unbinds.
        stopSelf();
    }

    /**
     * Stops, then reports the message; in this order the screens keep showing it.
     */
    private void error(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applied before start and cleared, so only the next prepared track uses it.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist picks the next track by its repeat and shuffle modes; at the
     * end of the playlist playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = playlist;
        if (current != null && current.next(Playlist.AdvanceReason.COMPLETED)) {
            play(current.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        error(getString(R.string.unable_to_play_track, item != null ? item.title : ""));
        // Returning true marks the error handled, so onCompletion is not called as well.
        return true;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the state on the playlist too, for the screens' rows, keeps the notification up
     * while a track is loaded and broadcasts the change.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            current.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Also removes the notification.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(current));
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type travels as an ordinal, so reordering PlayerType changes what receivers
        // read.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification shows the now-playing text; a tap reopens the screen that owns the
     * playlist, which then does not start playing by itself.
     */
    private Notification buildNotification(Playlist current) {
        Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (current != null && current.ownerClassName != null) {
            Intent screenIntent = new Intent();
            screenIntent.setClassName(this, current.ownerClassName);
            screenIntent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, 0));
        }
        return builder.build();
    }
}
