package com.dravitix.md;

/**
 * What the cache knows of one remote track: its state, whether its file has been downloaded, where
 * that file is, and the play position saved for it.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The track's URI, its key in the cache map. */
    public String fileName;
    /** The downloaded file in the cache folder, or "" before a download. */
    String path = "";
    /** The saved play position, in milliseconds. */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The "no item" answer for a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
