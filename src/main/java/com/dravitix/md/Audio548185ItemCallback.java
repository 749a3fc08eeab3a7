/*
 * Forwards one item's LiveStreamInfoTask result to the owner's showTrackInfo; on error codes -3 or
 * -1 keeps the returned html in lastBadHtml, and ignores other codes.
 */
package com.dravitix.md;

final class Audio548185ItemCallback implements LiveStreamInfoTask.ItemCallback {
    final Audio548185 owner;
    final AudioItem item;
    Audio548185ItemCallback(Audio548185 outer, AudioItem item) {
        owner = outer;
        this.item = item;
    }
    @Override
    public final void onItemResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int rc) {
        if (rc == -3 || rc == -1) {
            owner.lastBadHtml = html;
        }
    }
}
