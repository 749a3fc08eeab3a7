package com.dravitix.md;

final class Audio599919TrackInfoCallback implements TrackInfoCallback {
    final Audio599919 owner;
    final AudioItem val$item;

    Audio599919TrackInfoCallback(Audio599919 activity, AudioItem item) {
      this.owner = activity;
      this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
	    owner.stopBlinkingTime();
      this.owner.infoTitle = this.val$item.title;
      // Without track info, artist, album and year are cleared to empty strings rather than
      // keeping the previous item's values.
      if (trackInfo != null) {
        this.owner.infoArtist = trackInfo.artist;
        this.owner.infoAlbum = trackInfo.album;
        this.owner.infoYear = trackInfo.year;
      } else {
        String str = "";
        this.owner.infoArtist = str;
        this.owner.infoAlbum = str;
        this.owner.infoYear = str;
      }
      // The shoutcast field is always cleared because this path only shows item track info.
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.val$item.description;
	    owner.updateTrackInfoViews();
      // The flag is set before showDialog(2) so the dialog is built in track info mode.
      this.owner.showingTrackInfo = true;
  	  owner.stopTrackInfoRefresh();
      this.owner.showDialog(2);
    }
}
