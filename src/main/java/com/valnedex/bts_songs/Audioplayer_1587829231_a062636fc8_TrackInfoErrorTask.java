/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.valnedex.bts_songs;

import android.widget.Toast;

final class Audioplayer_1587829231_a062636fc8_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1587829231_a062636fc8 owner;

    Audioplayer_1587829231_a062636fc8_TrackInfoErrorTask(Audioplayer_1587829231_a062636fc8 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
