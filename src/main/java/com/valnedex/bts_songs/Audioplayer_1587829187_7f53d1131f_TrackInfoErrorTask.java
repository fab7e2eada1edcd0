package com.valnedex.bts_songs;

import android.widget.Toast;

/**
 * Dismisses the track info progress dialog and reports that the
 * track info could not be loaded.
 */
final class Audioplayer_1587829187_7f53d1131f_TrackInfoErrorTask implements Runnable {
    /**
     * The screen whose dialog is removed and which serves as the toast's context.
     */
    final Audioplayer_1587829187_7f53d1131f owner;

    Audioplayer_1587829187_7f53d1131f_TrackInfoErrorTask(Audioplayer_1587829187_7f53d1131f owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Get rid of the placeholder dialog
        owner.removeDialog(Audioplayer_1587829187_7f53d1131f.GETTING_TRACK_INFO_DIALOG);
        // The dialog is removed before the toast is shown, and no track fields are changed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
