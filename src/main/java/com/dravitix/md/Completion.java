package com.dravitix.md;

/**
 * Audio548185's live-stream lookup callback: it hands the lookup's result to {@link #call(Object)},
 * with the activity and the parameter (the track) it was made with.
 */
abstract class Completion implements LiveStreamInfoTask.ItemCallback {
    final Object activity;
    final Object param;
    private boolean noPage;

    Completion(Object activity, Object param) {
        this.activity = activity;
        this.param = param;
    }

    /**
     * The result: a TrackMetadata, {@link TrackMetadata#empty()} when the page was no status page,
     * or null when no page came.
     */
    public abstract void call(Object value);

    @Override
    public void onItemResult(TrackMetadata metadata) {
        call(noPage ? null : metadata);
    }

    /** A failed lookup's empty result follows. */
    @Override
    public void onError(String url, int code) {
        noPage = code == -2;
    }
}
