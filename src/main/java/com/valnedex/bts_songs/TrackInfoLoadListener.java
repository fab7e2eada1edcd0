package com.valnedex.bts_songs;

/**
 * Receives the result of a ShoutcastInfoTask and forwards it to the owning activity for the given
 * item.
 */
final class TrackInfoLoadListener implements ShoutcastInfoTask.Listener {
    final Audio543441 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio543441 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the stream's address in lastBadHtml; other codes are
        // ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
