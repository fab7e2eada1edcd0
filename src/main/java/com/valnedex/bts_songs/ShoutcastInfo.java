package com.valnedex.bts_songs;

/**
 * A live stream's status as its Shoutcast server reports it on its 7.html page. empty() is one
 * shared instance that the screens test by identity.
 */
final class ShoutcastInfo {
    /**
     * A parsed page whose values are all zero is still a different object, so only this instance
     * counts as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream has a source (online). */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /** The values in the order of the status page. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // The parameters follow the page's order, not the fields': current listeners come first
        // and status second.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when there is none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
