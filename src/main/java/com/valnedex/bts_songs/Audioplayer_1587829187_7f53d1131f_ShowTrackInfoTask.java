package com.valnedex.bts_songs;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audioplayer_1587829187_7f53d1131f_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1587829187_7f53d1131f owner;
    final AudioItem item;

    Audioplayer_1587829187_7f53d1131f_ShowTrackInfoTask(Audioplayer_1587829187_7f53d1131f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The placeholder dialog is removed first, and the pending task and item references are
        // dropped.
        owner.removeDialog(Audioplayer_1587829187_7f53d1131f.GETTING_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        // The scroll position starts at 0 for the newly shown item.
        owner.trackInfoScrollY = 0;
        // The artist, album and year fields are blanked so the track info dialog shows only the item's own
        // title and description.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1587829187_7f53d1131f.TRACK_INFO_DIALOG);
    }
}
