package com.valnedex.bts_songs;

final class AudioPlayerActivity$17 implements TrackInfoTask.Listener {
    final Audioplayer_1587829231_a062636fc8 this_Audioplayer;
    final AudioItem item;

    AudioPlayerActivity$17(Audioplayer_1587829231_a062636fc8 Audioplayer, AudioItem item) {
        this.this_Audioplayer = Audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        // The dialog with id 3 is removed before dialog 2 is shown, so the two are never shown
        // together.
        this_Audioplayer.removeDialog(3);
        this_Audioplayer.infoTask = null;
        this_Audioplayer.pendingItem = null;
        this_Audioplayer.trackInfoTitle = item.title;
        if (trackDetails != null) {
            this_Audioplayer.trackInfoArtist = trackDetails.artist;
            this_Audioplayer.trackInfoAlbum = trackDetails.album;
            this_Audioplayer.trackInfoYear = trackDetails.year;
        } else {
            this_Audioplayer.trackInfoArtist = "";
            this_Audioplayer.trackInfoAlbum = "";
            this_Audioplayer.trackInfoYear = "";
        }

        // The shoutcast field is cleared because this path shows file track details, not stream
        // metadata.
        this_Audioplayer.trackInfoShoutcast = "";
        this_Audioplayer.trackInfoDescription = item.description;
        this_Audioplayer.showingTrackInfo = true;
        this_Audioplayer.trackInfoScrollY = 0;
        this_Audioplayer.showDialog(2);
    }
}
