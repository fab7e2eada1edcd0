package com.valnedex.bts_songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows. A screen keeps the running one in
 * one field, so that it can cancel it. Results come on the main thread, and none after cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gets a file's tags, or null when they could not be read. */
    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the source lacks, which is how TrackInfo fields
        // end up null. The retriever's data source must already be set.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
