package com.valnedex.bts_songs;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final Audioplayer_1587829231_a062636fc8 this_Audioplayer;

    AudioPlayerActivity$19(Audioplayer_1587829231_a062636fc8 Audioplayer) {
        this.this_Audioplayer = Audioplayer;
    }

    @Override
    public final void run() {
        this_Audioplayer.removeDialog(3);
        // Only the dialog with id 3 is dismissed; no track fields change, so the previous track
        // info stays in place.
        Toast.makeText(this_Audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
