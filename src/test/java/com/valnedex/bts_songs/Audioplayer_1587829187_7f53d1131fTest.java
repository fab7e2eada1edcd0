/*
 * Runs the "Playlist 2" screen under Robolectric, opened from the launcher's second row, with
 * every asset track lasting 5000 ms. AsyncTasks run inline, so background loads finish inside the
 * action that starts them. setUp fetches AudioService from AppHost before the screen opens; open
 * then builds the screen from the launcher intent and pumps. Tests drive it by clicks, menu items
 * and row context menus, each followed by host.pump. They cover playlist saving, playback and the
 * notification intent, seeking, kept modes, track info with a local HTTP server for the live
 * stream's status page, sharing, ringtone permissions, scrolling and cache syncing.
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
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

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

/** What screen "Playlist 2" does, opened from the launcher; every asset track lasts 5 s. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1587829187_7f53d1131fTest {
    /**
     * Request code the screen is expected to use when it asks for storage permission to set a
     * ringtone.
     */
    private static final int RINGTONE = 1;
    private Application app;
    private AppHost host;
    private AudioService service;
    private ActivityController<Audioplayer_1587829187_7f53d1131f> controller;
    private Audioplayer_1587829187_7f53d1131f screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread, so track info is ready as soon as the menu item
        // returns and no polling is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 5000 ms per track gives a total time of 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = AppHost.forScreens();
        // Fetched before the screen opens and reused after every reopening.
        service = (AudioService) host.service(AudioService.class);
        open();
    }

    /** Taps "Playlist 2" in the launcher and opens the screen it starts. */
    private void open() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is the second launcher row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The tap only records the started intent; it is taken from the launcher's shadow and
        // opened.
        open(shadowOf(main).getNextStartedActivity());
    }

    private void open(Intent intent) throws Exception {
        // setup runs create through resume; the pump then lets binding and loading settle.
        controller = Robolectric.buildActivity(Audioplayer_1587829187_7f53d1131f.class, intent).setup();
        screen = controller.get();
        host.pump();
    }

    private View row(int position) {
        // Rows are the children of the recycler's first child, in layout order.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View view) throws Exception {
        view.performClick();
        host.pump();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }


    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        TextView view = (TextView) dialog().findViewById(id);
        // A hidden text view counts as empty, so a field the dialog hides compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void startShowsThePlaylistAndUpReturnsToTheLauncher() throws Exception {
        assertEquals("Playlist 2", screen.getTitle().toString());
        assertEquals("Track 3", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts the launcher and also finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void managerExpandsAndSavesThePlaylistAndRefreshExpandsAgain() throws Exception {
        File saved = app.getFileStreamPath("Audioplayer_1587829187_7f53d1131f_playlist.json");
        // Setup already saved the expanded playlist, which shows five rows.
        assertTrue(saved.exists());
        assertEquals(5, ((ViewGroup) row(0).getParent()).getChildCount());
        assertTrue(saved.delete());
        menu(R.id.refresh);
        assertTrue(saved.exists());
        // After refresh the manager's stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587829187_7f53d1131f_PlaylistManager.readStatus(app));
    }

    @Test
    public void playsPausesStopsAndMovesOnAndTheNotificationReopensTheScreen() throws Exception {
        assertEquals("Track 1", text(R.id.track_title)); // a fresh start plays the first track
        assertEquals("0:05", text(R.id.time_total));
        // A row click plays that track at once.
        click(row(1));
        assertEquals("Track 2", text(R.id.track_title));
        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        host.leaveWhilePausedAndReturn(controller);
        click(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        click(screen.findViewById(R.id.prev));
        assertEquals("Track 1", text(R.id.track_title));
        click(screen.findViewById(R.id.next));
        assertEquals("Track 2", text(R.id.track_title));
        // Row 3 is Track 3; 6 s of looper time passes its 5 s end, so playback moves on to Track
        // 4.
        click(row(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Track 4", text(R.id.track_title));
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1587829187_7f53d1131f.class.getName(), reopen.getComponent().getClassName());
        // The notification intent targets this screen and carries fromNotification set to true.
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        // Playing again, then opening from the notification intent, shows Track 4 still playing
        // rather than a fresh start at Track 1.
        controller.pause().stop().destroy();
        open(reopen);
        assertEquals("Track 4", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarSeeks() throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 3000 ms moves the service there and the current time reads 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.pump();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        // Shuffle comes on from its button, repeat-one from its button, then the menu switches
        // repeat to all.
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getCurrentPlaylist().shuffleMode);
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        controller.pause().stop().destroy();
        open();
        // After reopening from the launcher, a fresh options menu is built and prepared; its
        // checked items show both modes were kept.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfAFileAndOfTheLiveStream() throws Exception {
        // An artist tag registered for "asset" applies to every file track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        host.chooseRowMenuItem(screen, row(0), R.string.audio_context_menu_track_info);
        // The progress dialog is the first one shown; with inline tasks the info dialog is already
        // the latest.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("Tester", dialogText(R.id.artist_text));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions expect the last field, "A Song", at the end of the title.
            byte[] page = "<html><body>3,1,9,50,2,128,A Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The live stream's address is a setting; here it points at this test's server.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri = url;
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        // Robolectric prepares a managed dialog only when it creates it, so from here on the
        // fields that onPrepareDialog shows are read.
        assertTrue(dialog().isShowing());
        // The title ends with the page's song and the status text starts with Online.
        assertTrue(screen.trackInfoTitle.endsWith("A Song"));
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));
        // With the server stopped the fetch fails: the screen records the address as lastBadHtml,
        // and title and status fall back to the plain title and "".
        server.stop(0);
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        assertEquals(url, screen.lastBadHtml);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.chooseRowMenuItem(screen, row(3), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package, which decides whether the
        // screen may write system settings.
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughThePermissionStepsAndRefusesTheLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings starts refused, so the ringtone item shows an alert first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        host.chooseRowMenuItem(screen, row(0), R.string.audio_context_menu_ringtone);
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // The positive button opens the manage-write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, so the screen goes on to ask for storage
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the grant is delivered by hand.
        screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The live-stream row, index 2, is refused with a toast.
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // After playing the fifth row, going to the current track shows no toast.
        click(row(4));
        menu(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bindsTheCacheServiceAndSyncsTheRowsWhenBack() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        cache.setItemDownloaded("track2.wav", true); // its file is not in the cache folder
        // The full stop and restart cycle triggers the rebind and the row sync.
        controller.pause().stop().restart().start().resume();
        host.pump();
        // The sync clears the downloaded flag and marks the playing track.
        assertFalse(cache.getItem("track2.wav").downloaded);
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("track1.wav").state);
    }
}
