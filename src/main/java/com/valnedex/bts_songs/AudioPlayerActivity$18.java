package com.valnedex.bts_songs;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity this_Audioplayer;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity Audioplayer, AudioItem item) {
        this.this_Audioplayer = Audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs the same steps as the track info listener with no details available, but calls
        // access$5500 before the fields are set rather than after.
        this_Audioplayer.removeDialog(3);
        AudioPlayerActivity.access$5300(this_Audioplayer);
        AudioPlayerActivity.access$5500(this_Audioplayer);
        this_Audioplayer.trackTitle = item.title;
        this_Audioplayer.trackArtist = "";
        this_Audioplayer.trackAlbum = "";
        this_Audioplayer.trackYear = "";
        this_Audioplayer.trackShoutcast = "";
        this_Audioplayer.trackDescription = item.description;
        AudioPlayerActivity.access$5100(this_Audioplayer);
        this_Audioplayer.showingTrackInfo = true;
        this_Audioplayer.showDialog(2);
    }
}
