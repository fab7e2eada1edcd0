package com.valnedex.bts_songs;

/**
 * Receives the result of loading the stream of an item.
 */
final class Audioplayer_1587829187_7f53d1131f$16 implements ShoutcastInfoTask.Listener {
    final Audioplayer_1587829187_7f53d1131f owner;
    final AudioItem item;

    Audioplayer_1587829187_7f53d1131f$16(Audioplayer_1587829187_7f53d1131f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        owner.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // The stream's address is kept only for error codes -3 and -1; other errors are ignored here.
        if ((error == -3) || (error == -1)) {
            owner.lastBadHtml = url;
        }
    }
}
