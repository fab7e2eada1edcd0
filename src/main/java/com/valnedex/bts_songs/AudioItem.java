package com.valnedex.bts_songs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri of an asset is a file name inside the playlist's folder; any
 * other uri is a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a playlist entry. The track-type strings of the resource arrays are these names
     * in lower case; a PLAYLIST entry (an M3U file) is expanded into the tracks it lists.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            // " live_stream " parses as LIVE_STREAM. Locale.US keeps "i" from becoming a dotted
            // capital in some locales. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item with no uri; it is the same track as no other item.
     */
    static AudioItem empty() {
        // A null uri matches nothing, not even itself through isSameAs; areSame(a, a) is still
        // true through ==.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isShareableUrl() {
        return isRemote();
    }

    boolean isSameAs(AudioItem item) {
        // Same uri and type; titles and tags are not compared.
        return item != null && uri != null && uri.equals(item.uri) && trackType == item.trackType;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read these fields back in exactly this order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        // trackType must not be null here.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // their written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            // Exact valueOf, since name() wrote the constant's exact name.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
