/*
 * Reads the tags of an asset on a background thread with MediaMetadataRetriever. The listener gets
 * the TrackInfo, or null on any failure, on the main thread.
 */
package com.valnedex.bts_songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The task closes the descriptor it is given.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTask.Listener listener;

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read. Both resources are closed on every path.
        try (AssetFileDescriptor file = files[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Offset and length pick the asset out of the larger file its descriptor covers.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Null still reaches the listener through onPostExecute.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
