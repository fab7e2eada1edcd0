/*
 * Reports a failed track info lookup by removing the owner's dialog 3 and showing a long toast.
 */
package com.valnedex.bts_songs;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio543441 owner;

    TrackInfoErrorTask(Audio543441 activity)
    {
        owner = activity;
    }
}
