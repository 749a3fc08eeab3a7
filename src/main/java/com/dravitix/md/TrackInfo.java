package com.dravitix.md;

import android.media.MediaMetadataRetriever;

/** A sound file's artist, album and year tags; each is null when the file has no such tag. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
