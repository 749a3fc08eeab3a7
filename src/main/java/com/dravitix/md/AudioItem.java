package com.dravitix.md;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** What kind of source a track is. */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** The asset path relative to the playlist's folder, a file path, or a URL. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType streamInfo;

    public AudioItem(String uri, String title, String description, TrackType streamInfo) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    /** The "no item" sentinel; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && streamInfo == other.streamInfo && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return streamInfo == TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return streamInfo == TrackType.REMOTE && isShareable();
    }

    /** The uri is a link that can be shared. */
    public boolean isShareable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(streamInfo.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
