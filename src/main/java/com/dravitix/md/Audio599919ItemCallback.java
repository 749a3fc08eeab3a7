/*
 * Forwards a track info result for one AudioItem to the activity's showTrackInfo.
 */
package com.dravitix.md;

final class Audio599919ItemCallback implements LiveStreamInfoTask.ItemCallback {
    final Audio599919 owner;
    final AudioItem item;

    Audio599919ItemCallback(Audio599919 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
    }

    @Override
    public final void onItemResult(TrackMetadata result) {
      owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
      // Codes -1 and -3 store the message in lastBadHtml; other codes are ignored.
      switch (code) {
      case -1:
      case -3:
        this.owner.lastBadHtml = message;
      }
    }
}
