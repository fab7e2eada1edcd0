package com.valnedex.bts_songs;

final class AudioPlayerActivity$17 implements TrackDetailsListener {
    final AudioPlayerActivity this_Audioplayer;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity Audioplayer, AudioItem item) {
        this.this_Audioplayer = Audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        // The dialog with id 3 is removed before dialog 2 is shown, so the two are never shown
        // together.
        this_Audioplayer.removeDialog(3);
        AudioPlayerActivity.access$5300(this_Audioplayer);
        this_Audioplayer.trackTitle = item.title;
        if (trackDetails != null) {
            this_Audioplayer.trackArtist = trackDetails.artist;
            this_Audioplayer.trackAlbum = trackDetails.album;
            this_Audioplayer.trackYear = trackDetails.year;
        } else {
            this_Audioplayer.trackArtist = "";
            this_Audioplayer.trackAlbum = "";
            this_Audioplayer.trackYear = "";
        }

        // The shoutcast field is cleared because this path shows file track details, not stream
        // metadata.
        this_Audioplayer.trackShoutcast = "";
        this_Audioplayer.trackDescription = item.description;
        AudioPlayerActivity.access$5100(this_Audioplayer);
        this_Audioplayer.showingTrackInfo = true;
        AudioPlayerActivity.access$5500(this_Audioplayer);
        this_Audioplayer.showDialog(2);
    }
}
