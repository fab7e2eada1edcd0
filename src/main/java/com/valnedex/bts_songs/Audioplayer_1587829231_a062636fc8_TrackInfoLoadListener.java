package com.valnedex.bts_songs;

/**
 * Passes a stream's info to the owner with the item this listener was made for, and keeps the
 * address of streams whose info failed.
 */
final class Audioplayer_1587829231_a062636fc8_TrackInfoLoadListener implements ShoutcastInfoTask.Listener {
    final Audioplayer_1587829231_a062636fc8 owner;
    final AudioItem item;

    Audioplayer_1587829231_a062636fc8_TrackInfoLoadListener(Audioplayer_1587829231_a062636fc8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only parse and fetch errors record the stream's address; other codes are ignored, and the
        // previous address stays.
        if ((code == ShoutcastInfoTask.ERROR_PARSE) || (code == ShoutcastInfoTask.ERROR_FETCH)) {
            owner.lastBadHtml = url;
        }
    }
}
