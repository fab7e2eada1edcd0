package com.valnedex.bts_songs;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audioplayer_1587829187_7f53d1131f$18 implements Runnable {
    final Audioplayer_1587829187_7f53d1131f owner;
    final AudioItem item;

    Audioplayer_1587829187_7f53d1131f$18(Audioplayer_1587829187_7f53d1131f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoScrollY = 0;
        // The artist, album and year fields are blanked so dialog 2 shows only the item's own
        // title and description.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
