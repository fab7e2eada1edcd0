/*
 * Tests the app's metadata tasks against inputs the test controls. ShoutcastInfoTask runs against
 * a local HttpServer. AssetTrackInfoTask and RemoteTrackInfoTask run against tags and exceptions
 * registered on Robolectric's ShadowMediaMetadataRetriever. Each task goes through `run`, which
 * blocks until the background work ends and then drains the main looper so the callbacks have
 * fired. Every callback appends to `got` in arrival order, and the assertions read that list by
 * index. `serve` creates a server for a test, and `stop` closes it after each test.
 */
package com.valnedex.bts_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Stays null in tests that never call serve, which is why stop checks it.
     */
    private HttpServer server;
    /**
     * Holds callback results in order: ShoutcastInfo or TrackInfo objects, nulls, and "url code"
     * strings from onError.
     */
    private final List<Object> got = new ArrayList<>();

    @After
    public void stop() {
        // A delay of 0 stops at once, freeing the port before the next test.
        if (server != null) server.stop(0);
    }

    /** Serves page as /7.html on 127.0.0.1 (404 when null) and returns a stream address there. */
    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so a request other than /7.html gets an answer
        // instead of hanging.
        server.createContext("/", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            boolean found = page != null && exchange.getRequestURI().getPath().equals("/7.html");
            // Only /7.html with a page gets 200; a length of -1 announces a response with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned /stream address is itself never served with 200; only /7.html on the same
        // host and port is.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private ShoutcastInfoTask shoutcastTask() {
        return new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                got.add(info);
            }

            @Override
            public void onError(String url, int code) {
                got.add(url + " " + code);
            }
        });
    }

    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get() waits for the background work. The callbacks are delivered through the main
        // looper, and idle() runs what is queued there so got is filled before any assert.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shoutcastReadsStatusPage() throws Exception {
        // The body has six numbers and then the title: 5 current, 1 status, 10 peak, 100 max, 4
        // unique and 128 bitrate. The title keeps its own comma, and &amp; becomes &, giving
        // "Band, The & Song".
        String url = serve("<html><body>5,1,10,100,4,128,Band, The &amp; Song</body></html>");
        run(shoutcastTask(), url);
        assertEquals(1, got.size());
        ShoutcastInfo info = (ShoutcastInfo) got.get(0);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band, The & Song", info.getSongTitle());
    }

    @Test
    public void shoutcastUnparsablePageGivesParseErrorThenNull() throws Exception {
        String url = serve("<html><body>It works!</body></html>");
        run(shoutcastTask(), url);
        // -3 is reported for a page that is reached but unparsable. The listener then also gets
        // onShoutcastInfo(null), which adds the null checked next.
        assertEquals(url + " -3", got.get(0));
        assertNull(got.get(1));
    }

    @Test
    public void shoutcastMissingPageGivesFetchErrorThenNull() throws Exception {
        String url = serve(null);
        run(shoutcastTask(), url);
        // A 404 is reported as -1, again followed by a null info.
        assertEquals(url + " -1", got.get(0));
        assertNull(got.get(1));
        // A size of 2 shows that exactly one error and one null arrive.
        assertEquals(2, got.size());
    }

    @Test
    public void assetTaskReadsTagsAndClosesDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The 64 zero bytes only give the file a size; the shadow returns the registered tags
        // instead of decoding anything.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The tags are keyed by descriptor, offset 0 and length 64, the same values afd carries.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "T");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        run(new AssetTrackInfoTask(got::add), afd);
        TrackInfo info = (TrackInfo) got.get(0);
        assertEquals("T Ar Al 2020", info.title + " " + info.artist + " " + info.album + " " + info.year);
        // valid() is false once the underlying descriptor is closed, so the task must close afd
        // after reading.
        assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void remoteTaskReadsTagsOrGivesNullOnError() throws Exception {
        String good = "http://127.0.0.1/a.mp3";
        String bad = "http://127.0.0.1/b.mp3";
        // The shadow answers from the URL registered here, so no request reaches 127.0.0.1.
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
        // A retriever given the bad URL throws IllegalArgumentException; the task must turn that
        // into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<>()),
                new IllegalArgumentException());
        run(new RemoteTrackInfoTask(got::add), good);
        run(new RemoteTrackInfoTask(got::add), bad);
        assertEquals("Ar", ((TrackInfo) got.get(0)).artist);
        assertNull(got.get(1));
        // run blocks on each task, so the good result is always first and the null second.
        assertEquals(2, got.size());
    }
}
