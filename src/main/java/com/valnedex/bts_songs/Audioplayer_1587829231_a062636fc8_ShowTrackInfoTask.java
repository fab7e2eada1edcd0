package com.valnedex.bts_songs;

/**
 * Shows the track info dialog from the item's own title and description alone, with artist, album,
 * year and stream fields empty.
 */
final class Audioplayer_1587829231_a062636fc8_ShowTrackInfoTask implements Runnable {
    final Audioplayer_1587829231_a062636fc8 owner;
    final AudioItem item;

    Audioplayer_1587829231_a062636fc8_ShowTrackInfoTask(Audioplayer_1587829231_a062636fc8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs the same steps as the track info listener with no details available, but resets
        // the scroll position before the fields are set rather than after.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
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
