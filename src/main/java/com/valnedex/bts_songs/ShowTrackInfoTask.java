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
        owner.stopAndClear();
        // Here start runs before the fields are set, unlike in TrackInfoCallbackHandler, where it
        // runs after.
        owner.start();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setInfoTextView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;
    final AudioItem item;

    ShowTrackInfoTask(AudioplayerActivity activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }
}
