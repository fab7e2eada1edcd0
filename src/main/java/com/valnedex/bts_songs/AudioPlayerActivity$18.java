package com.valnedex.bts_songs;

final class AudioPlayerActivity$18 implements Runnable {
    final Audioplayer_1587829231_a062636fc8 this_Audioplayer;
    final AudioItem item;

    AudioPlayerActivity$18(Audioplayer_1587829231_a062636fc8 Audioplayer, AudioItem item) {
        this.this_Audioplayer = Audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs the same steps as the track info listener with no details available, but resets
        // the scroll position before the fields are set rather than after.
        this_Audioplayer.removeDialog(3);
        this_Audioplayer.infoTask = null;
        this_Audioplayer.pendingItem = null;
        this_Audioplayer.trackInfoScrollY = 0;
        this_Audioplayer.trackInfoTitle = item.title;
        this_Audioplayer.trackInfoArtist = "";
        this_Audioplayer.trackInfoAlbum = "";
        this_Audioplayer.trackInfoYear = "";
        this_Audioplayer.trackInfoShoutcast = "";
        this_Audioplayer.trackInfoDescription = item.description;
        this_Audioplayer.showingTrackInfo = true;
        this_Audioplayer.showDialog(2);
    }
}
