/*
 * Tests a playlist screen opened from the launcher's fourth list row, with AppHost running the
 * playback and cache services that the screen binds and starts. setUp runs AsyncTask work on the
 * calling thread, makes every media source last 120000 ms, and maps each asset file descriptor to
 * the data source name "asset", so metadata registered under that name applies to any asset track.
 * Each test acts on the screen through helpers that pump the host after the action, so that
 * started services have run and their results have reached the screen before the asserts. The
 * screen's rows, in order, are Track 1, Track 2, Live stream, Track 3 and Track 4.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the screen "Playlist 4" does, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio543441Test {
    /**
     * Shared by every helper: each action is followed by host.pump().
     */
    private AppHost host;
    /**
     * The instance the screen binds, because AppHost creates each service type only once and
     * returns that same instance later.
     */
    private AudioService service;
    /**
     * Kept so that tests can pause, stop, restart and resume the screen; open() replaces it.
     */
    private ActivityController<Audio543441> controller;
    private Audio543441 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The background work of the track info tasks then runs inline, so its result is posted
        // before pump() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track lasts two minutes; every asset file has the same tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // "asset" is the key that the track info test registers its ARTIST and YEAR tags under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Code that checks the external storage state sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The binders have to be registered before the screen opens, because it binds both
        // services during setup.
        host = AppHost.forScreens();
        // host.service returns the cached instance, so this is the service that the screen talks
        // to.
        service = (AudioService) host.service(AudioService.class);
        screen = open();
    }

    @After
    public void tearDown() {
        // Restores the file descriptor transform so that later test classes see Robolectric's
        // default.
        DataSource.reset();
        // Only the track info test creates a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds the launcher, clicks position 3 with id 3 in its list, and builds the screen from the
     * intent the launcher started, so it gets the same extras as a real launch. pump() then runs
     * the services that the screen's setup started.
     */
    private Audio543441 open() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is the first child of its content view.
        ListView titles = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        titles.performItemClick(titles.getChildAt(3), 3, 3);
        controller = Robolectric.buildActivity(Audio543441.class, shadowOf(launcher).getNextStartedActivity()).setup();
        host.pump();
        return controller.get();
    }

    /**
     * The R.id.recycler view holds one container, and the rows are that container's children in
     * display order, so index 2 is the live stream.
     */
    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window through the decor view.
     */
    private String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The pump delivers any service intents that the click sent before the caller asserts.
     */
    private void click(View view) throws Exception {
        view.performClick();
        host.pump();
    }

    /**
     * Selects the options item with this id, as a tap on it would.
     */
    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }


    /**
     * The five expanded titles include the live stream between Track 2 and Track 3; Up must start
     * MainActivity.
     */
    @Test
    public void opensWithItsExpandedPlaylistAndUpReturns() throws Exception {
        assertEquals("Playlist 4", screen.getTitle().toString());
        String[] titles = {"Track 1", "Track 2", "Live stream", "Track 3", "Track 4"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void managerSavesThePlaylistAndRefreshExpandsItAgain() throws Exception {
        // delete() returns true only if the file existed, so this also checks that opening the
        // screen saved the playlist.
        File saved = new File(screen.getFilesDir(), "Audio543441_playlist.json");
        assertTrue(saved.delete());
        // Refresh must write the file again, report SAVED, and expand the list again down to Track
        // 4.
        menu(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio543441_PlaylistManager.readStatus(screen));
        assertEquals("Track 4", text(row(4), R.id.row_title));
    }

    @Test
    public void playsPausesStepsStopsAndTheNotificationReopensIt() throws Exception {
        // A fresh start plays the first track.
        assertEquals("Track 1", text(screen, R.id.track_title));
        // Pausing swaps the pause button for the play button.
        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While the screen is stopped and paused, time_current must stay visible through two 500
        // ms ticks.
        host.leaveWhilePausedAndReturn(controller);
        click(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        click(screen.findViewById(R.id.next));
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals("Track 1", text(screen, R.id.track_title));
        // Row 3 is Track 3. Idling 121 s runs past its 120000 ms length, so playback moves on to
        // Track 4; 120000 ms is 120 s, shown as 2:00.
        click(row(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("Track 4", text(screen, R.id.track_title));
        assertEquals("2:00", text(screen, R.id.time_total));

        // The foreground notification's content intent reopens the screen on the track that is
        // playing.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        Activity again = host.start(reopen);
        assertEquals("Track 4", text(again, R.id.track_title));
        // Index 4 counts the live stream at index 2, so it is Track 4's position.
        assertEquals(4, service.getCurrentPlaylist().getCurrentIndex());

        // Stop from the options menu leaves the play button showing.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarSeeks() throws Exception {
        // The bar's range equals the 120000 ms track length set in setUp.
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(120000, bar.getMax());
        // fromUser is true, so the change counts as a user seek; 65000 ms is 65 s, shown as 1:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        host.pump();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        // Each indicator button toggles its mode and reports it in a toast.
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu then sets repeat to all tracks and shuffle to off, replacing the button
        // choices.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);

        // A new screen instance must show both menu choices checked, read back from the service.
        screen = open();
        // A bare MenuBuilder is used because the test calls create and prepare itself.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsFileTagsStreamStatusOrAnError() throws Exception {
        // No title tag is added, yet title_text must show "Track 2", the row's own title.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Row 1 is Track 2.
        host.chooseRowMenuItem(screen, row(1), R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        View tags = info.getWindow().getDecorView();
        assertEquals("Track 2 An Artist 2020",
                text(tags, R.id.title_text) + " " + text(tags, R.id.artist_text) + " " + text(tags, R.id.year_text));
        // The positive button closes the tags dialog.
        click(((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE));
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);

        // The live stream's status page, served on this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so the status shown below can come only from that page on the
        // stream's host and port.
        server.createContext("/7.html", exchange -> {
            // As the asserts show, the screen reads 5 as listeners, 10 as peak, 4 as unique and "A
            // Song" as the song title.
            byte[] body = "<html><body>5,1,10,100,4,128,A Song</body></html>".getBytes();
            // A fixed length matching the body, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Row 2 is the live stream, whose info comes from the status page instead of file tags.
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_track_info);
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The stream name, a blank line, then the song from the status page.
        assertEquals("Live stream\n\nA Song", text(shown, R.id.title_text));
        assertTrue(text(shown, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)\nPeak listeners: 10"));

        // Dialog 3 shown directly, without a row chosen from the context menu, must end in the
        // error toast.
        screen.showDialog(3);
        host.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesNowPlayingAndARow() throws Exception {
        // Sharing from the options menu names the track that is playing; a fresh start plays Track
        // 1.
        menu(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from a row names that row's track, here Track 3, and not the one playing.
        host.chooseRowMenuItem(screen, row(3), R.string.audio_context_menu_share);
        assertEquals("Listening to Track 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsARingtoneThroughThePermissionStepsButNotALiveStream() throws Exception {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the screen asks for confirmation and then opens the
        // system screen for that permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseRowMenuItem(screen, row(1), R.string.audio_context_menu_ringtone);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The OK result goes back to the screen for the request it started, after the op has been
        // allowed.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission result on its own, so the test passes the
        // grant to the screen itself.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        // A default ringtone set means every permission step led on to setting it.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // Row 2 is the live stream, which must be refused as an alarm sound.
        host.chooseRowMenuItem(screen, row(2), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // Clicking row 4 makes Track 4 current; going to it must scroll the list far enough that
        // row 4's bottom is within the visible height.
        click(row(4));
        menu(R.id.goto_current_track);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getScrollY() > 0);
        assertTrue(row(4).getBottom() <= list.getScrollY() + list.getHeight());
    }

    @Test
    public void bindsTheCacheServiceAndSyncsEachRowsState() throws Exception {
        // The same instance the screen bound, so the states set here are the ones the screen syncs
        // against.
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
        cache.setItemStatus("track2.wav", CacheItem.CacheState.DOWNLOADED);
        cache.setItemStatus("track3.wav", CacheItem.CacheState.PLAYING);
        // Leaving the screen and coming back to it syncs the rows with the cache.
        controller.pause().stop();
        // Running the services between stop and restart lets any work from leaving the screen
        // finish first.
        host.pump();
        controller.restart().start().resume();
        host.pump();
        // Track 2's file is not in the cache folder, and Track 3 is not the one playing.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("track2.wav").state);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("track3.wav").state);
    }
}
