/*
 * Takes a finished track info lookup for one item, copies its values into the owning activity's
 * track info fields, then removes dialog 3 and shows dialog 2.
 */
package com.valnedex.bts_songs;

final class TrackInfoCallbackHandler implements TrackInfoTask.Listener {
    final Audio543441 owner;
    final AudioItem item;

    TrackInfoCallbackHandler(Audio543441 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Clearing the task and pending item first means the owner no longer refers to the
        // finished lookup.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // nulls.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Dialog 2's views are filled from these fields when showDialog(2) prepares it.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
