/*
 * Takes the result of a track info lookup for one item, clears the owner's record of the pending
 * lookup, fills the owner's track info fields from the item and the result, and swaps the owner's
 * dialog 3 for dialog 2.
 */
package com.valnedex.bts_songs;

final class Audioplayer_1587829231_a062636fc8_TrackInfoCallbackHandler implements TrackInfoTask.Listener {
    final Audioplayer_1587829231_a062636fc8 owner;
    final AudioItem item;

    Audioplayer_1587829231_a062636fc8_TrackInfoCallbackHandler(Audioplayer_1587829231_a062636fc8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so only the item's title and description show.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This path never fills the Shoutcast field, so a value left from an earlier lookup is
        // cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
