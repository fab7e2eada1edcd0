/*
 * Drives the "Playlist 1" screen under Robolectric the way a user would. Setup taps the first
 * launcher row, builds the screen from the intent that tap starts, and pumps AppHost before
 * fetching the bound AudioService. Each test acts through views, menu items or row context menus
 * and calls host.pump so the service and screen catch up. It then checks screen text, service
 * state, toasts, dialogs or started intents. Media is faked: every source reports 1000 ms, and
 * every file descriptor maps to the data source "asset", so metadata added for "asset" applies to
 * every file track. The live-stream test starts a local HTTP server, which close stops.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Everything the app does on screen "Playlist 1", opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1587829060_47fca220b5Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * The intent the launcher tap started, kept so a test can open a second instance of the screen
     * with the same extras.
     */
    private Intent opened;
    private ActivityController<Audioplayer_1587829060_47fca220b5> controller;
    private Audioplayer_1587829060_47fca220b5 screen;
    /**
     * Fetched once in setup and still used after the screen is destroyed and reopened, so the
     * tests rely on host returning the one running service.
     */
    private AudioService service;
    /**
     * Set only by the live-stream test; it stays null otherwise, which close checks.
     */
    private HttpServer server;

    @Before
    public void open() throws Exception {
        // Every source lasts 1000 ms from position 0, which is why the total time reads 0:01 and
        // the seek bar max is 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Maps every asset descriptor, whatever its offset, to the one data source "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = AppHost.forScreens();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Under Robolectric the tap only records the started intent; it is taken from the
        // launcher's shadow and used to build the screen.
        opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audioplayer_1587829060_47fca220b5.class, opened).setup();
        screen = controller.get();
        // Lets queued work such as service binding run before the service is looked up.
        host.pump();
        service = (AudioService) host.service(AudioService.class);
    }

    @After
    public void close() {
        // stop(0) closes at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private View row(int index) {
        // Rows are the children of the recycler's first child, counted in layout order, so index 4
        // is the fifth row.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Each user action is followed by a pump so the callbacks it triggers have run before
        // anything is asserted.
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }


    private void await(BooleanSupplier done) throws Exception {
        // Polls up to 200 times with 25 ms sleeps, about 5 s in all, pumping each round so
        // background work can post back; the final assert fails if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            host.pump();
        }
        assertTrue(done.getAsBoolean());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this process's uid and package, which decides whether
        // the ringtone flow may write system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The track info dialog, once the progress dialog has given way to it. */
    private View infoDialog() throws Exception {
        // The progress dialog shows first while info loads; once the latest dialog is no longer
        // that one and is showing, it is the info dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String sharedText() {
        // Each call consumes one intent from the shadow's queue of started activities.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsExpandedSavedPlaylistAndUpReturns() throws Exception {
        assertEquals("Playlist 1", screen.getTitle().toString());
        // The expanded saved playlist, in order, with the live stream as the third row.
        String[] titles = {"Track 1", "Track 2", "Live stream", "Track 3", "Track 4"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        // The delete must succeed, which proves setup had saved the file; refresh then has to
        // write it again.
        assertTrue(app.getFileStreamPath("Audioplayer_1587829060_47fca220b5_playlist.json").delete());
        menu(R.id.refresh);
        assertTrue(app.getFileStreamPath("Audioplayer_1587829060_47fca220b5_playlist.json").exists());
        assertEquals("Track 4", text(row(4), R.id.row_title));

        // Up is checked straight from the shadow, so no pump is needed.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsPausesStopsSkipsAndAdvancesAtTheEnd() throws Exception {
        assertEquals("Track 1", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Takes the screen away and back while paused; the play button must still resume
        // afterwards.
        host.leaveWhilePausedAndReturn(controller);
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        // After prev the service is back on Track 1.
        assertEquals("Track 1", service.getNowPlayingText());
        // 1100 ms of looper time passes Track 1's 1000 ms end, so playback moves on and the title
        // becomes Track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.pump();
        assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Index 3 is Track 3 because the live stream sits at index 2; a row click starts even a
        // stopped player.
        row(3).performClick();
        host.pump();
        assertEquals("Track 3", service.getNowPlayingText());

        // The foreground notification's content intent must reopen this screen, and a new instance
        // built from it shows the current track.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1587829060_47fca220b5.class.getName(), reopen.getComponent().getClassName());
        Activity again = host.start(reopen);
        assertEquals("Track 3", text(again.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // fromUser is true, so the listener treats it as a drag and seeks the service to 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.pump();
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromMenuAndButtonsAreKept() throws Exception {
        // One tap on the repeat indicator gives ONE_TRACK and its toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Destroying and reopening with the same intent checks the modes are kept: the next repeat
        // tap moves on to repeating all and the shuffle tap turns shuffle off, which follows from
        // ONE_TRACK and SHUFFLE having been kept.
        controller.pause().stop().destroy();
        screen = (Audioplayer_1587829060_47fca220b5) host.start(opened);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAFileAndOfTheLiveStream() throws Exception {
        // Picks the track info item from the first row's context menu.
        host.chooseRowMenuItem(screen, row(0), R.string.audio_context_menu_track_info);
        assertEquals("Track 1", text(infoDialog(), R.id.title_text));
        // Removes the managed dialog with id 2 so the next request creates, and so prepares, a
        // fresh one.
        screen.removeDialog(2);
        // Tags registered for "asset" reach every file track, so the second row now shows "Song"
        // and "The Band" instead of its playlist title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host.chooseRowMenuItem(screen, row(1), R.string.audio_context_menu_track_info);
        View dialog = infoDialog();
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android does so on every show.
        screen.removeDialog(2);

        // Port 0 takes any free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // One comma-separated line; the assertions expect its first field shown as listeners,
            // its fifth as unique listeners and its last after the title.
            byte[] body = "<html><body>5,1,10,100,4,128,Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Points the live-stream item at this server so the info lookup fetches /7.html from it.
        service.getCurrentPlaylist().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        dialog = infoDialog();
        // Item title, a blank line, then the song name from the page.
        assertEquals("Live stream\n\nSong", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void sharesNowPlayingAndARow() throws Exception {
        menu(R.id.share);
        // The share menu item sends "Listening to" plus the playing title; a row's share item does
        // the same with that row's title.
        assertEquals("Listening to Track 1", sharedText());
        host.chooseRowMenuItem(screen, row(1), R.string.audio_context_menu_share);
        assertEquals("Listening to Track 2", sharedText());
    }

    @Test
    public void setsARingtoneThroughThePermissionStepsAndRefusesTheLiveStream() throws Exception {
        // External storage has to read as mounted for the ringtone path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings starts refused, so the ringtone item first shows an alert whose positive
        // button opens the settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.chooseRowMenuItem(screen, row(0), R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Allowing the op before the settings result arrives lets the screen move on to asking for
        // storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the granted result is handed
        // back with the screen's own request code.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // The live-stream row is refused with a toast.
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void goesToTheCurrentTrack() throws Exception {
        row(4).performClick();
        host.pump();
        menu(R.id.goto_current_track);
        View list = screen.findViewById(R.id.recycler);
        assertTrue(list.getScrollY() > 0 && row(4).getBottom() <= list.getScrollY() + list.getHeight());
        // Success shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindsTheCacheAndSyncsTheRows() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        // Track 2 is marked downloaded; the sync on return sets it back to NONE.
        cache.setItemStatus("track2.wav", CacheItem.CacheState.DOWNLOADED);
        // Stopping and restarting the screen triggers the rebind and row sync.
        controller.pause().stop();
        controller.restart().resume();
        host.pump();
        // The playing mark arrives later, so it is polled for.
        await(() -> cache.getItem("track1.wav").state == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("track2.wav").state);
    }
}
