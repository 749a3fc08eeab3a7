package com.dravitix.md;

import com.dravitix.md.LiveStreamInfoTask.ItemCallback;

final class TrackResultCallback implements ItemCallback {

    final Audio548182 activity;

    final AudioItem track;

    TrackResultCallback(Audio548182 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onItemResult(TrackMetadata result) {
        activity.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other errors are dropped silently.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
