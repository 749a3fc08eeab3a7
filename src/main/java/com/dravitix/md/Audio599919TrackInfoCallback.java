/*
 * Fills the activity's track info fields from a TrackInfo result and the item, then shows dialog 2
 * in place of dialog 3.
 */
package com.dravitix.md;

final class Audio599919TrackInfoCallback implements TrackInfoCallback {
    final Audio599919 owner;
    final AudioItem item;

    Audio599919TrackInfoCallback(Audio599919 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      owner.stopBlinkingTime();
      this.owner.infoTitle = this.item.title;
      // A null result blanks artist, album and year instead of failing, so the dialog still opens
      // with the item's title and description.
      if (trackInfo != null) {
        this.owner.infoArtist = trackInfo.artist;
        this.owner.infoAlbum = trackInfo.album;
        this.owner.infoYear = trackInfo.year;
      } else {
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
      }
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      owner.stopTrackInfoRefresh();
      this.owner.showDialog(2);
    }
}
