package com.valnedex.bts_songs;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the page 7.html at the stream's host and
 * port, whose body is "current,status,peak,max,unique,bitrate,song" (the song may hold commas).
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The status page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page was fetched but is not a status page. */
    static final int ERROR_PARSE = -3;

    /**
     * Gets the status, or null when it could not be read; onError comes first in that case, with
     * the stream's address.
     */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    private int error;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Kept for onError, which reports the stream's address rather than the status page's.
        url = uris[0];
        String page;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port are kept; the stream's path and query are dropped.
            // A URL with no port gives -1, and the new URL then uses the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers send the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // At most 16384 bytes are read, so a longer body is cut off at that point.
                byte[] buffer = new byte[16384];
                int length = 0;
                int n;
                // The loop stops when the buffer is full or the body ends, whichever comes first.
                while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1) {
                    length += n;
                }
                page = new String(buffer, 0, length, "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_FETCH;
            return null;
        }
        // fromHtml strips the tags around the values, and the limit 7 keeps any commas of the song
        // in values[6]. For example, "5,1,10,100,4,128,A, B" gives the song "A, B".
        String[] values = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (RuntimeException e) {
            // Too few values, or one that is not a number.
            error = ERROR_PARSE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError comes before onShoutcastInfo(null), as Listener promises; error is set only on
        // the paths that return null.
        if (info == null) {
            listener.onError(url, error);
        }
        // This is called on success and failure alike, so a listener must accept null.
        listener.onShoutcastInfo(info);
    }
}
