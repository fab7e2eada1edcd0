package com.valnedex.bts_songs;

final class AudioPlayerActivity$16 implements ShoutcastInfoTask.Listener {
    final Audioplayer_1587829231_a062636fc8 this_Audioplayer;
    final AudioItem item;

    AudioPlayerActivity$16(Audioplayer_1587829231_a062636fc8 Audioplayer, AudioItem item) {
        this.this_Audioplayer = Audioplayer;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this_Audioplayer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the stream's address; other codes are ignored, and the
        // previous address stays.
        if ((code == -3) || (code == -1)) {
            this_Audioplayer.lastBadHtml = url;
        }
    }
}
