package com.valnedex.bts_songs;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Audioplayer_1587829187_7f53d1131f_TrackInfoCallbackHandler implements TrackInfoTask.Listener {
    final Audioplayer_1587829187_7f53d1131f owner;
    final AudioItem item;

    Audioplayer_1587829187_7f53d1131f_TrackInfoCallbackHandler(Audioplayer_1587829187_7f53d1131f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Get rid of the placeholder dialog and show dialog that has the real info
        owner.removeDialog(Audioplayer_1587829187_7f53d1131f.GETTING_TRACK_INFO_DIALOG);
        // The task and item references are dropped once the result has arrived.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values left from an earlier item are
        // never shown with this one.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, as it is in the show task.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Set before the track info dialog is shown, so code that reads it while building the dialog sees
        // true.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audioplayer_1587829187_7f53d1131f.TRACK_INFO_DIALOG);
    }
}
