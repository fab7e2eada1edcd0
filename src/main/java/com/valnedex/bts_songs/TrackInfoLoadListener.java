package com.valnedex.bts_songs;

/**
 * Receives the result of a ShoutcastInfoTask and forwards it to the owning activity for the given
 * item.
 */
final class TrackInfoLoadListener implements ShoutcastInfoTask.Listener {
    final Audio543441 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio543441 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only parse and fetch errors keep the stream's address in lastBadHtml; other codes are
        // ignored.
        if(code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_FETCH)
            owner.lastBadHtml = url;
    }
}
