package com.valnedex.bts_songs;

/**
 * Fills the activity's track info fields for the item. Artist, album and year come from the given
 * track info.
 */
final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoCallbackHandler(AudioplayerActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.stopAndClear();
        owner.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings so stale values from an earlier
        // track are not shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be set before setInfoTextView, which is called after all of them are
        // assigned.
        owner.setInfoTextView();
        owner.showingTrackInfo = true;
        owner.start();
        owner.showDialog(2);
    }
}
