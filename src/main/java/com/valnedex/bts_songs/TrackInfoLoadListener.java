package com.valnedex.bts_songs;

/**
 * Receives the result of a LoadStreamTask and forwards it to the owning activity for the given
 * item.
 */
final class TrackInfoLoadListener implements LoadStreamTask.ResultListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoLoadListener(AudioplayerActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
