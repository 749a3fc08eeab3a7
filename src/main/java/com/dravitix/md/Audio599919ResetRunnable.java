/*
 * Closes dialog 3, stops the blinking time and info refresh, fills the info fields from the item
 * alone with the rest blank, and shows dialog 2.
 */
package com.dravitix.md;

final class Audio599919ResetRunnable implements Runnable {
    final Audio599919 owner;
    final AudioItem item;

    Audio599919ResetRunnable(Audio599919 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      this.owner.removeDialog(3);
      owner.stopBlinkingTime();
      owner.stopTrackInfoRefresh();
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      // Views are refreshed only after every field has been set.
      owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
}
