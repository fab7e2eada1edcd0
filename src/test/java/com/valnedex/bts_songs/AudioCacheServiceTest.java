/*
 * Tests the cache service's download, save, load and delete flow against a local HTTP server, and
 * the cache map's eviction. The service starts worker services that Robolectric only records;
 * drain() runs each recorded downloader, loader or saver in a fresh instance, in start order,
 * idling the main looper between them so that their results reach the service. The cache
 * registered under each file name used is reset with registerCache(..., null) before and after
 * every test, so no test starts from a map another one left.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action names are this prefix plus DOWNLOAD or DELETE.
     */
    private static final String ACTION = "com.valnedex.bts_songs.AudioCache.action.";
    private static final String FROM_URI = "com.valnedex.bts_songs.extra.FROM_URI";
    /**
     * 40000 zero bytes served as the audio body; a stored file must have exactly this length.
     */
    private final byte[] audio = new byte[40000];
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 binds a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: a path ending in .html gets text/html and the five bytes
        // "<html", any other path gets audio/mpeg with the audio bytes.
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, html ? 5 : audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html ? "<html".getBytes() : audio);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Only created; each command is delivered later by send().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    /**
     * AUTOPLAY is true only when an intent to play is given, which then travels wrapped in an
     * immutable PendingIntent. Every call uses start id 1.
     */
    private void send(String action, String key, Intent autoPlay) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(FROM_URI, key);
        intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY", autoPlay != null);
        if (autoPlay != null) {
            intent.putExtra("com.valnedex.bts_songs.extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 1, autoPlay, PendingIntent.FLAG_IMMUTABLE));
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the services the cache service started, in order, as their workers would. */
    private List<String> drain() {
        // Short names begin with a dot, as in ".AudioCacheSaver"; services of other types are only
        // recorded, not run.
        List<String> started = new ArrayList<>();
        // Work the service posted to the main thread runs first and queues its starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getShortClassName();
            started.add(name);
            if (name.endsWith("FileDownloader")) {
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next);
            }
            else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            }
            else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            }
            // Lets the worker's result reach the service, which may queue the next start.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    @Test
    public void downloadSavesLoadsBackAndDeletes() throws Exception {
        // An encoded space in the path checks that the key maps to a stored file.
        String key = base + "songs/track%201.mp3";
        send("DOWNLOAD", key, null);
        // The saver runs after the download, which is why the map can be loaded back below.
        assertTrue(drain().contains(".AudioCacheSaver"));
        File file = new File(service.getFilePath(key));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(audio.length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);

        // A fresh map loaded from the saved file must list the key as downloaded at the same path.
        AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        loaded.load(app, "audio_cache.dat", new CancelFlag());
        assertTrue(loaded.isDownloaded(key));
        assertEquals(file.getPath(), loaded.getFilePath(key));

        // "Download and play" of a cached track plays it at once, and leaves no download running.
        Intent play = new Intent("com.valnedex.bts_songs.audio.action.PLAY")
            .setClassName(app, "com.valnedex.bts_songs.AudioService");
        // The key is already downloaded, so the play intent is started directly and the download's
        // foreground ends.
        send("DOWNLOAD", key, play);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The screen may switch cache files before the delete reports back.
        service.onStartCommand(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class)
            .putExtra(FROM_URI, key), 0, 2);
        service.setCurrentFilename("other_cache.dat");
        drain();
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isDownloaded(key));
    }

    @Test
    public void refusedMimeTypeIsNotStored() {
        // The .html path is served as text/html, so the download must end in ERROR with no file
        // left.
        String key = base + "error.html";
        send("DOWNLOAD", key, null);
        drain();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
        assertFalse(new File(service.getFilePath(key)).exists());

        // A failure after the screen switched cache files still ends the download's foreground.
        send("DOWNLOAD", base + "other.html", null);
        service.setCurrentFilename("other_cache.dat");
        drain();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadIsNotStored() {
        // After cancelDownload, the start it queued reaches the downloader's onStartCommand before
        // that same instance handles the download, and the item must end CANCELLED with no file.
        String key = base + "cancelled.mp3";
        send("DOWNLOAD", key, null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).getNextStartedService(); // the loader of audio_cache.dat
        // The second start is the download itself, which is held back until after the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(key);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(download);
        drain();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    /**
     * A map of capacity 2 with a listener recording each deletion as "key success".
     */
    @Test
    public void mapDropsLeastRecentlyUsedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        for (String key : new String[] {"a", "b"}) {
            map.setFilename(key, key + ".mp3");
            map.setDownloaded(key, true);
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        // Reading "a" leaves "b" least recently used.
        map.getItem("a");
        // Adding a third key evicts "b", deletes its file from the service's cache directory, and
        // reports success.
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals(List.of("b true"), deleted);
        assertFalse(map.contains("b"));
        assertFalse(new File(service.getCacheDirectory(), "b.mp3").exists());
        assertTrue(map.contains("a") && map.contains("c"));
    }
}
