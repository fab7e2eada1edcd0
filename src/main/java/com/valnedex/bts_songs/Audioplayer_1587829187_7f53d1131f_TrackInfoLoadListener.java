package com.valnedex.bts_songs;

/**
 * Receives the result of loading the stream of an item.
 */
final class Audioplayer_1587829187_7f53d1131f_TrackInfoLoadListener implements ShoutcastInfoTask.Listener {
    final Audioplayer_1587829187_7f53d1131f owner;
    final AudioItem item;

    Audioplayer_1587829187_7f53d1131f_TrackInfoLoadListener(Audioplayer_1587829187_7f53d1131f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        // The result goes to the owner with the item this listener was made for, so results for
        // different items stay apart.
        owner.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // The stream's address is kept only for parse and fetch errors; other errors are ignored here.
        if ((error == ShoutcastInfoTask.ERROR_PARSE) || (error == ShoutcastInfoTask.ERROR_FETCH)) {
            // A later parse or fetch error overwrites the address kept from an earlier one.
            owner.lastBadHtml = url;
        }
    }
}
