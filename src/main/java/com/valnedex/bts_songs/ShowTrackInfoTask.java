package com.valnedex.bts_songs;

/**
 * Shows the track info with only the item's title and description; every other field is cleared.
 */
final class ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        // Here the scroll position is reset before the fields are set, unlike in
        // TrackInfoCallbackHandler, where it is reset after.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio543441 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio543441 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
