/*
 * Forwards the result of a live-stream info lookup for one audio item to the owning activity, or,
 * on some errors, keeps the returned HTML on that activity.
 */
package com.dravitix.md;

final class Audio592267ItemCallback implements LiveStreamInfoTask.ItemCallback {

    final Audio592267 owner;
    final AudioItem item;

    Audio592267ItemCallback(Audio592267 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onItemResult(TrackMetadata metadata) {

        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {

        // The response is kept only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
