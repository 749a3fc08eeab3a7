/*
 * Receives the result of a live stream info request for one AudioItem and passes it to
 * showTrackInfo. On error codes -3 and -1 it keeps the returned page in lastBadHtml; other codes
 * are ignored.
 */
package com.dravitix.md;

final class Audio548183ItemCallback implements LiveStreamInfoTask.ItemCallback {
    final AudioItem item;
    final Audio548183 outer;

    Audio548183ItemCallback(final Audio548183 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemResult(final TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String html, final int errCode) {
        switch (errCode) {
            case -3 : // fall through
            case -1 :
                outer.lastBadHtml = html;
        }
    }
}
