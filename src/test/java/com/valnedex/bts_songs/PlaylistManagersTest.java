/*
 * Drives each playlist manager IntentService through one scripted run of intents and collects its
 * local broadcasts in arrival order. Each assertion indexes into that list, so every step must
 * send exactly the broadcasts counted before the next step begins. The manager keeps its playlist
 * in a static field, which the test reaches through a private static setter and getter looked up
 * by accessor name. That lets the test put in a playlist the way a screen would, and read back the
 * manager's result. handle builds a new service for every intent, runs onHandleIntent on the test
 * thread, and then drains the main looper so the broadcasts arrive before the checks.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each manager gets the intents its screen sends: LOAD finds no file, then a file that is no
 * playlist, EXPAND (with saving) expands the M3U entry of the data in the screen's modes, hands
 * the expanded playlist to the playback service and saves, SAVE writes a changed current track,
 * and a later LOAD gives the same playlist back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Prefix for every extra key. Unlike actions and broadcasts, it does not change per screen.
     */
    private static final String EXTRA = "com.valnedex.bts_songs.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void audio543441() throws Exception {
        // The arguments are the manager class, the screen name used for actions, broadcasts and
        // the file name, the data name used for array resources, the asset folder, and the suffix
        // of the static accessor pair.
        check(Audio543441_PlaylistManager.class, "Audio543441", "Audio543441", "Audio543441/playlist_3", "CurrentPlaylist");
    }

    @Test
    public void audioplayer1587829060() throws Exception {
        check(Audioplayer_1587829060_47fca220b5_PlaylistManager.class, "Audioplayer_1587829060_47fca220b5",
                "Audioplayer_1587829060_47fca220b5", "Audioplayer_1587829060_47fca220b5/playlist_0", "CurrentPlaylist");
    }

    @Test
    public void audioplayer1587829187() throws Exception {
        check(Audioplayer_1587829187_7f53d1131f_PlaylistManager.class, "Audioplayer_1587829187_7f53d1131f",
                "Audioplayer_1587829187_7f53d1131f", "Audioplayer_1587829187_7f53d1131f/playlist_1", "CurrentPlaylist");
    }

    @Test
    public void audioplayer1587829231() throws Exception {
        // This manager keeps its playlist behind getLoadedPlaylist and setLoadedPlaylist rather
        // than the CurrentPlaylist pair.
        check(Audioplayer_1587829231_a062636fc8_PlaylistManager.class, "Audioplayer_1587829231_a062636fc8",
                "Audioplayer_1587829231_a062636fc8", "Audioplayer_1587829231_a062636fc8/playlist_2", "LoadedPlaylist");
    }

    @Test
    public void audioplayer1587829249WithAGivenPlaylist() throws Exception {
        // Here the screen and its data differ. Actions, broadcasts and the file use
        // Audioplayer_1587829249_907797b32d, while the array resources and folder come from
        // Audio543441.
        check(Audioplayer_1587829249_907797b32d_PlaylistManager.class, "Audioplayer_1587829249_907797b32d",
                "Audio543441", "Audio543441/playlist_3", "CurrentPlaylist");
    }

    private void check(Class<? extends IntentService> manager, String screen, String data, String folder, String accessor)
            throws Exception {
        // For example, screen Audio543441 gives the action
        // com.valnedex.bts_songs.Audio543441.PlaylistManager.action.LOAD and the file
        // Audio543441_playlist.json.
        String prefix = "com.valnedex.bts_songs." + screen + ".PlaylistManager.";
        String file = screen + "_playlist.json";
        // Both accessors are static, so invoke is later called with a null receiver.
        // getDeclaredMethod finds them even when they are private, and setAccessible opens them.
        Method set = manager.getDeclaredMethod("set" + accessor, Playlist.class);
        Method get = manager.getDeclaredMethod("get" + accessor);
        set.setAccessible(true);
        get.setAccessible(true);
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // The receiver is registered before the first intent so that the NOT_FOUND status is
        // captured. The finally block removes it, so a failed assertion does not leave it on the
        // shared LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        try {
            Intent load = new Intent(prefix + "action.LOAD", null, context, manager);
            load.putExtra(EXTRA + "FILENAME", file);
            // The maximum age is one day in milliseconds.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            handle(manager, load);
            // No file exists yet, so the first broadcast carries NOT_FOUND as its STATUS.
            assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
            // A lone opening brace is a file that exists but cannot be parsed, so the second LOAD
            // must report ERROR_LOADING rather than NOT_FOUND.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("{".getBytes());
            }
            handle(manager, load);
            assertEquals("ERROR_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));

            // what the screen's expandPlaylist hands over before it sends EXPAND
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
            builder.folder = folder;
            builder.ownerClassName = "com.valnedex.bts_songs." + screen;
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // No tracks are added, so this playlist holds no expanded items. Its folder, owner and
            // shuffle mode must survive into the manager's result, which the later checks on
            // folder, PLAYLIST_ID and the saved shuffle mode confirm.
            Playlist unexpanded = builder.build();
            set.invoke(null, unexpanded);
            ServiceController<AudioService> playback = Robolectric.buildService(AudioService.class).create();
            AudioService service = playback.get();
            // The playback service starts out holding the unexpanded object. The later equality
            // with the expanded playlist therefore shows that the manager handed the new playlist
            // to the service.
            service.setPlaylist(unexpanded);
            Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
            String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
            for (String key : keys) {
                // The array name comes from the data name. FILES gives Audio543441_track_files,
                // and TRACK_TYPES loses its prefix to give Audio543441_track_types. getIdentifier
                // returns 0 for a name it does not know.
                String array = data + "_track_" + key.replace("TRACK_", "").toLowerCase();
                expand.putExtra(EXTRA + key + "_RES_ID", context.getResources().getIdentifier(array, "array", context.getPackageName()));
            }
            expand.putExtra(EXTRA + "FILENAME", file);
            // With this flag, a single EXPAND must send PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
            // which become broadcasts 2 and 3.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(manager, expand);
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(2).getAction());
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(3).getAction());
            Playlist expanded = (Playlist) get.invoke(null);
            // There are five items because the M3U entry of the data is replaced by the tracks it
            // lists.
            assertEquals(5, expanded.size());
            Playlist.PlaylistStorage saved = new Playlist.PlaylistStorage();
            saved.open(context, file);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.read(context).shuffleMode);
            assertEquals(expanded, service.getCurrentPlaylist());
            playback.destroy();
            // Item URIs are bare file names, and the folder is kept separately on the playlist.
            assertEquals("track3.wav", expanded.getItemUri(3));
            assertEquals(folder, expanded.folder);

            // This changes the same object the manager holds statically, so SAVE writes the new
            // index without any playlist extra.
            expanded.setCurrentIndex(3);
            Intent save = new Intent(prefix + "action.SAVE", null, context, manager);
            save.putExtra(EXTRA + "FILENAME", file);
            handle(manager, save);
            assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(4).getAction());

            // Clearing the static playlist makes LOAD build a new object from the file. That is
            // why the loaded playlist must be a different instance that is still equal.
            set.invoke(null, (Playlist) null);
            handle(manager, load);
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(5).getAction());
            // PLAYLIST_ID carries the owner class name that was set on the builder.
            assertEquals("com.valnedex.bts_songs." + screen, received.get(5).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = (Playlist) get.invoke(null);
            assertTrue(loaded != expanded && loaded.isEqualTo(expanded));
            assertEquals(3, loaded.getCurrentIndex());
        } finally {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * The service is created but never started. onHandleIntent is looked up on IntentService
     * itself, because it is protected there, and invoked so that it runs synchronously on the test
     * thread. LocalBroadcastManager delivers through the main looper, so idling that looper hands
     * the queued broadcasts to the receiver before handle returns.
     */
    private void handle(Class<? extends IntentService> manager, Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
