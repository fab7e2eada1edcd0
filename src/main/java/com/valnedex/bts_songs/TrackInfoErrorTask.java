package com.valnedex.bts_songs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast when track info cannot be fetched.
 */
final class TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio543441 owner;

    TrackInfoErrorTask(Audio543441 activity)
    {
        owner = activity;
    }
}
