package com.dravitix.md;

final class Audio548183ItemCallback implements LiveStreamInfoTask.ItemCallback {
    final AudioItem val$mItem;
    final Audio548183 this$0;

    Audio548183ItemCallback(final Audio548183 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        this.val$mItem = audioItem;
    }

    @Override
    public final void onItemResult(final TrackMetadata result) {
        this$0.showTrackInfo(val$mItem, result);
    }

    @Override
    public final void onError(final String html, final int errCode) {
        // Only codes -3 and -1 keep the HTML. Every other error code is ignored.
        switch (errCode) {
            case -3 : // fall through
            case -1 :
                this$0.lastBadHtml = html;
        }
    }
}
