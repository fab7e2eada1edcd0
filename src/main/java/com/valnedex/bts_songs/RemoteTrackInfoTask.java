/*
 * Reads the tags of one remote track and hands the result, or null on any failure, to the
 * listener.
 */
package com.valnedex.bts_songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an address.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTask.Listener listener;

    RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Only the first address is used, and the header map is empty.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime error while opening or reading becomes a null result instead of
            // an exception.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
