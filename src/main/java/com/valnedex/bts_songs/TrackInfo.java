package com.valnedex.bts_songs;

/**
 * A file's tags. Any of them may be null when the file does not have it.
 */
final class TrackInfo {
    /**
     * Each value is the retriever's raw string or null; year is not parsed.
     */
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
