package com.dravitix.md;

/** Hears the tags that an {@link AssetInfoTask} or a {@link FileInfoTask} read, on the main thread. */
public interface TrackInfoCallback {
    /** The track's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
