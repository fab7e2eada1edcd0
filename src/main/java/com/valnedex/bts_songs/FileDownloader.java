/*
 * Two threads share cancelTimes. onStartCommand runs on the main thread and records each CANCEL as
 * soon as it arrives, even while a download is running. onHandleIntent runs one request at a time
 * on the worker thread and checks that map before it starts, before it writes each chunk and after
 * the stream closes. A request passes through the cancel check, the existing-file check, the HTTP
 * status and content type checks, then the copy into a temporary file, and ends with one final
 * broadcast.
 */
package com.valnedex.bts_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, in turn, from FROM_URI to TO_PATH, and reports through local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR. The file is written under a temporary name and renamed when complete.
 */
public class FileDownloader extends IntentService {

    /**
     * This value is both the URL to fetch and the key under which cancels are recorded.
     */
    private static final String EXTRA_FROM_URI = "com.valnedex.bts_songs.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.valnedex.bts_songs.extra.TIMESTAMP";
    private static final String ACTION_CANCEL = "com.valnedex.bts_songs.FileDownloader.action.CANCEL";
    /**
     * The status is appended to this prefix to form the broadcast action, e.g. the prefix followed
     * by "DOWNLOADED".
     */
    private static final String BROADCAST_PREFIX = "com.valnedex.bts_songs.FileDownloader.broadcast.";
    /**
     * The minimum time between progress broadcasts, in milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private LocalBroadcastManager broadcaster;

    /**
     * Key to the time of its last CANCEL. A request made at or before that time is cancelled,
     * whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** CANCEL is taken here, on the main thread, so that it reaches the running job. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is checked for null before its action is read.
        if ((intent != null)&&(ACTION_CANCEL.equals(intent.getAction()))) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (key != null) {
                // A CANCEL without a timestamp is stored as Long.MAX_VALUE, so every request for
                // that key counts as cancelled, including requests made later.
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancelTimes.get(key);
        // Example: a cancel stored at 1000 stops requests stamped 900 or 1000, but not one stamped
        // 1100.
        return (cancelTime != null)&&(cancelTime >= timestamp);
    }

    private void broadcast(Intent request, String status, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast carries all of the request's extras, so a receiver can tell which
        // download it is about.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.valnedex.bts_songs.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String key = request.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp gets 0, so any cancel recorded for its key applies to it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(request.getStringExtra("com.valnedex.bts_songs.extra.TO_PATH"));
        if (isCancelled(key, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        // When the target exists and OVERWRITE is not set, the request is reported as DOWNLOADED
        // without any network access.
        if ((!request.getBooleanExtra("com.valnedex.bts_songs.extra.OVERWRITE", false))
            &&(target.exists())) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        // Data goes to the .part file, so the target name appears only after a complete,
        // successful copy.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = request.getStringExtra("com.valnedex.bts_songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 ends the request. The return still passes through finally,
            // which disconnects.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcast(request, "ERROR", "HTTP " + responseCode);
                return;
            }
            // The content type without its parameters, e.g. "text/html" of "text/html; charset=utf-8".
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptableMimeTypes = request
                .getStringArrayListExtra("com.valnedex.bts_songs.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is matched exactly, with its parameters already stripped.
            if ((unacceptableMimeTypes != null)&&(unacceptableMimeTypes.contains(contentType))) {
                broadcast(request, "ERROR", "Unacceptable content type " + contentType);
                return;
            }
            // The total is -1 when the server gives no length, and receivers get that value as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast(request, "DOWNLOADING", null);
            long progress = 0;
            // Starting from 0 means the first chunk always triggers a progress broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a chunk read after a cancel is never
                    // written. The loop then breaks and falls through to the CANCELLED branch.
                    if (isCancelled(key, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        // This intent has no action of its own; broadcast() gives it the PROGRESS
                        // action.
                        Intent progressIntent = new Intent();
                        progressIntent.putExtras(request);
                        progressIntent.putExtra("com.valnedex.bts_songs.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.valnedex.bts_songs.extra.TOTAL_BYTES", total);
                        broadcast(progressIntent, "PROGRESS", null);
                    }
                }
            }
            // The check is repeated after the streams close, so a cancel that arrives after the
            // last chunk still discards the file.
            if (isCancelled(key, timestamp)) {
                temp.delete();
                broadcast(request, "CANCELLED", null);
            }
            else if (temp.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            }
            else {
                temp.delete();
                broadcast(request, "ERROR", "Unable to write " + target.getPath());
            }
        }
        catch (IOException e) {
            // This covers failures in connecting, reading and writing; any partial file is
            // removed.
            temp.delete();
            broadcast(request, "ERROR", String.valueOf(e.getMessage()));
        }
        finally {
            // The connection is null when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
