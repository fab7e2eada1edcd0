/*
 * Runs the "Playlist 3" screen under Robolectric, mostly opened by a plain explicit intent rather
 * than through the launcher, with 10000 ms tracks and one artist tag for every asset.
 * registerCache is called with null for "audio_cache.dat" before and after each test, and
 * AsyncTasks run inline. Each test opens the screen itself, so a test can refuse write-settings or
 * start its HTTP server first. AudioService is looked up from AppHost on each use. Actions go
 * through views, menu items or row context menus and are followed by host.pump.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** What screen "Playlist 3" does, run through the screen as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1587829231_a062636fc8Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Audioplayer_1587829231_a062636fc8> controller;
    private Audioplayer_1587829231_a062636fc8 screen;
    /**
     * Stopped in tearDown unless the test that starts it has already stopped and cleared it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The same call runs in tearDown, so each test starts and ends with this registration.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // AsyncTasks run on the calling thread, so track info is ready when the menu action
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track lasts 10 s; every asset holds the same tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform above sends every file descriptor to "asset", so every file track reports
        // this artist.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        host = AppHost.forScreens();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void open(Intent intent) throws Exception {
        // setup runs create through resume; the pump then lets binding and loading settle.
        controller = Robolectric.buildActivity(Audioplayer_1587829231_a062636fc8.class, intent).setup();
        screen = controller.get();
        host.pump();
    }

    private void open() throws Exception {
        // An explicit intent with no extras.
        open(new Intent(app, Audioplayer_1587829231_a062636fc8.class));
    }

    private AudioService service() {
        // Looked up on each use instead of stored; every use comes after a screen has been opened.
        return (AudioService) host.service(AudioService.class);
    }

    private View row(int position) {
        ViewGroup recycler = screen.findViewById(R.id.recycler);
        // Rows are the children of the recycler's first child, in layout order.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }


    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void finishTrack() throws Exception {
        // 10000 ms of looper time is one full track, so the playing track ends and playback moves
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        host.pump();
    }

    private String dialogText(int id) {
        // Reads the latest dialog's text whether or not the view is visible.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromLauncherWithItsPlaylistAndGoesUp() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Position 2 is the third launcher row, which opens Playlist 3.
        list.performItemClick(list.getChildAt(2), 2, 2);
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Playlist 3", screen.getTitle().toString());
        assertEquals("Track 4", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void managerExpandsSavesAndRefreshes() throws Exception {
        open();
        // The expanded playlist shows five rows.
        assertEquals(5, ((ViewGroup) row(0).getParent()).getChildCount());
        File saved = new File(app.getFilesDir(), "Audioplayer_1587829231_a062636fc8_playlist.json");
        // The delete must succeed, which proves opening saved the file; refresh has to write it
        // again.
        assertTrue(saved.delete());
        menu(R.id.refresh);
        assertTrue(saved.exists());
        // The screen serves as the context for reading the manager's stored status.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587829231_a062636fc8_PlaylistManager.readStatus(screen));
    }

    @Test
    public void playsPausesStepsStopsAndReopensFromNotification() throws Exception {
        open();
        assertEquals("Track 1", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Takes the screen away and back while paused; play must still resume.
        host.leaveWhilePausedAndReturn(controller);
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        // prev returns to Track 1; finishing it moves on to Track 2, whose total reads 0:10.
        finishTrack();
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // Opening from the notification joins the running playback: the current title shows and
        // pause is visible.
        open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stop clears the track title.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeks() throws Exception {
        open();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // A user seek to 5000 ms moves the service there and the current time reads 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.pump();
        assertEquals(5000, service().getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // With repeat-one on, a finished track replays at index 0 and keeps playing even though
        // shuffle is on.
        finishTrack();
        assertEquals(0, service().getCurrentPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);

        controller.pause().stop().destroy();
        open();
        // After a reopen, a fresh options menu is built and prepared; its checked items and the
        // service show the menu choices were kept.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void showsTheTagsOfAFileTrack() throws Exception {
        open();
        host.chooseRowMenuItem(screen, row(1), R.string.audio_context_menu_track_info);
        // Shows the second row's title, the artist tag shared by every asset, and its description
        // text.
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("A short test tone", dialogText(R.id.description_text));
    }

    @Test
    public void showsLiveStreamStatusAndRemembersABadAddress() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions expect "Live Song" after the title and 128 as the bitrate.
            byte[] body = "<html><body>3,1,7,50,2,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        open();
        // Points the live-stream item, index 2 in the current playlist, at this server.
        AudioItem live = service().getCurrentPlaylist().getItem(2);
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        assertEquals("Live stream\n\nLive Song", dialogText(R.id.title_text));
        // The bitrate is compared through the screen's own string resource formatted with 128.
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));

        // The server is gone: the address is remembered and not asked again. (Robolectric prepares
        // a managed dialog only once, so the fields it shows are read instead of its views.)
        server.stop(0);
        // Cleared so tearDown does not stop it a second time.
        server = null;
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        // The failed address is kept, and the title and status fall back to the plain title and
        // "".
        assertEquals(live.uri, screen.lastBadHtml);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        // With the title cleared, asking again starts no info task for the remembered bad address
        // yet still fills the title.
        screen.trackInfoTitle = null;
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        assertNull(screen.infoTask);
        assertEquals("Live stream", screen.trackInfoTitle);
    }

    @Test
    public void sharesNowPlayingAndARow() throws Exception {
        open();
        menu(R.id.share);
        assertEquals("Listening to Track 1", sharedText());
        host.chooseRowMenuItem(screen, row(1), R.string.audio_context_menu_share);
        assertEquals("Listening to Track 2", sharedText());
    }

    @Test
    public void setsNotificationSoundThroughPermissionStepsButNotALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is refused before the screen opens, so the first attempt goes through the
        // alert.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        host.chooseRowMenuItem(screen, row(0), R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Taken as a started-for-result intent, since the screen waits for the settings screen's
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage request for a notification sound carries request code 2, which the granted
        // result below reuses.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        // The default notification sound is now set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // The live stream cannot become an alarm sound: a toast names the sound type, and no alarm
        // URI is set.
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        open();
        row(4).performClick();
        host.pump();
        // The list shows one row at a time.
        View recycler = screen.findViewById(R.id.recycler);
        ((LinearLayout.LayoutParams) recycler.getLayoutParams()).weight = 0;
        // Once weight is cleared, this fixed height of one row takes effect.
        recycler.getLayoutParams().height = row(0).getHeight();
        recycler.requestLayout();
        // 100 ms of looper time lets the new layout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Resetting the scroll to the top means going to the current track has to move it.
        recycler.scrollTo(0, 0);
        menu(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
        // The list scrolls so the fifth row's top sits exactly at the top edge.
        assertEquals(row(4).getTop(), recycler.getScrollY());
    }

    @Test
    public void bindsTheCacheAndSyncsRowStatesOnReturn() throws Exception {
        open();
        // The screen is stopped before the cache is changed, so the changes are seen only when it
        // returns.
        controller.pause().stop();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Track 2 is marked downloaded and track 3 flagged as downloaded; the sync on return
        // resets both.
        cache.setStatus("track2.wav", CacheItem.CacheState.DOWNLOADED);
        cache.setDownloaded("track3.wav", true);
        controller.restart().start().resume();
        host.pump();
        // The playing track is marked playing; cached files that are gone are no longer cached.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus("track1.wav"));
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus("track2.wav"));
        assertFalse(cache.isDownloaded("track3.wav"));
    }
}
