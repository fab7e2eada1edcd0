/*
 * Drives AudioService by calling onStartCommand with its action intents and records the local
 * broadcasts it sends: each state name, each error, and each now-playing text. Every media source
 * lasts 1000 ms, so idling the main looper for a second ends a track; each player's shadow is kept
 * so that a test can fire its error listener. playlist() builds a playlist whose tracks all share
 * one type and hands it to the service before any action is sent.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The playlist owner; the notification must open the activity of this class name.
     */
    private static final String OWNER = "com.valnedex.bts_songs.Audioplayer_1587829187_7f53d1131f";

    /**
     * State names in order, with "ERROR" for a broadcast that has no state extra.
     */
    private final List<String> events = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Tracks of 1000 ms with no preparation delay, so preparing completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter("com.valnedex.bts_songs.broadcast.STATE_CHANGED");
        filter.addAction("com.valnedex.bts_songs.broadcast.ERROR");
        filter.addAction("com.valnedex.bts_songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Text broadcasts are told apart by their extra; anything else is a state or an
                // error.
                if (intent.hasExtra("com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT")) {
                    texts.add(intent.getStringExtra("com.valnedex.bts_songs.extra.NOW_PLAYING_TEXT"));
                } else {
                    String state = intent.getStringExtra("com.valnedex.bts_songs.extra.STATE");
                    events.add(state != null ? state : "ERROR");
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist playlist(String folder, String type, String... files) {
        // The file names are passed as titles too, which is why the recorded texts are file names.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, OWNER, folder);
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        Playlist playlist = expander.addTracks(files, files, types, types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int index) {
        // The idle lets preparation finish and the broadcasts arrive before the caller asserts.
        service.onStartCommand(new Intent(action).putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Exactly one track length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsAssetTracksThroughTheActions() {
        Playlist playlist = playlist("Audioplayer_1587829187_7f53d1131f/playlist_1", "asset",
                "track1.wav", "track2.wav", "track3.wav");
        // Play at 1, pause, play with -1, next, previous. Resuming emits Playing without Preparing
        // or a new text, giving Preparing, Playing, Paused, Playing, then Preparing and Playing
        // for each of next and previous, and a final Stopped.
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), -1);
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(OWNER, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        send(service.getStopAction(), 0);

        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
                events.toString());
        assertEquals("[track2.wav, track3.wav, track2.wav]", texts.toString());
        assertSame(playlist, service.getCurrentPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        Playlist playlist = playlist(null, "remote", "http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3",
                "http://127.0.0.1/3.mp3", "http://127.0.0.1/4.mp3", "http://127.0.0.1/5.mp3");
        // Repeating one track keeps index 4 after its end; repeating all wraps from the last index
        // 4 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 4);
        finishTrack();
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        // Under shuffle each track end moves along the playlist's play order, up to its end.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Each round computes the expected next index by calling next(COMPLETED) and restoring the
        // current index, then ends the track and compares. With repeat off, playback stops after
        // the fifth track of the play order.
        playlist.shuffle();
        int tracks = 0;
        while (service.isPlaying()) {
            int current = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            int expected = playlist.getCurrentIndex();
            playlist.setCurrentIndex(current);
            finishTrack();
            assertEquals(expected, playlist.getCurrentIndex());
            tracks++;
        }
        assertEquals(5, tracks);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() {
        // The current playlist is another one; a play for id "other" must start that playlist's
        // load intent and show the given title meanwhile.
        playlist(null, "remote", "http://127.0.0.1/1.mp3");
        Intent load = new Intent("com.valnedex.bts_songs.test.LOAD")
                .setClassName(context, "com.valnedex.bts_songs.Audio543441_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.valnedex.bts_songs.extra.TRACK_INDEX", 1)
                .putExtra("com.valnedex.bts_songs.extra.PLAYLIST_ID", "other")
                .putExtra("com.valnedex.bts_songs.extra.TITLE", "Waiting")
                .putExtra("com.valnedex.bts_songs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Waiting", service.getNowPlayingText());

        Playlist other = new Playlist.PlaylistExpander(context, "other", null).addTracks(
                new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build();
        // Delivering the loaded playlist makes it current and plays index 1, whose title is "B".
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getCurrentPlaylist());
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void sourceThatFailsToPrepareSendsErrorAndStops() {
        // A negative preparation delay keeps the player from completing preparation on its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        Playlist playlist = playlist(null, "remote", "http://127.0.0.1/bad.mp3");
        send(service.getPlayAction(), 0);
        // The first player created fires an unknown error; the service broadcasts Stopped and then
        // the error, and keeps its playlist.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Preparing, Stopped, ERROR]", events.toString());
        assertTrue(service.isStopped());
        assertSame(playlist, service.getCurrentPlaylist());
    }
}
