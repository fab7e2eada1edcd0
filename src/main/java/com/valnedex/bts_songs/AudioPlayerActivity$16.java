package com.valnedex.bts_songs;

final class AudioPlayerActivity$16 implements PlaybackEvents.PlaybackListener {
    final AudioPlayerActivity this_Audioplayer;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity Audioplayer, AudioItem item) {
        this.this_Audioplayer = Audioplayer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        AudioPlayerActivity.access$3300(this_Audioplayer, item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 record the message; other codes are ignored, and the previous
        // message stays.
        if ((code == -3) || (code == -1)) {
            this_Audioplayer.lastErrorMessage = message;
        }
    }
}
