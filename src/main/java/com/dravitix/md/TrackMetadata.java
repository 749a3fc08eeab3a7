package com.dravitix.md;

/** A live stream's status as its server reports it; {@link #empty()} stands for no status. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The "no status" result, compared by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song the stream is playing; empty, never null, when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
