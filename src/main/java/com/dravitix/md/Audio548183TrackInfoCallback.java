package com.dravitix.md;

final class Audio548183TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$mItem;
    final Audio548183 this$0;
    
    Audio548183TrackInfoCallback(final Audio548183 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        this.val$mItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. Fields are filled first so dialog 2 shows the
        // new values.
        this$0.removeDialog(3);
        this$0.stopBlink();
        this$0.trackInfoTitle = val$mItem.title;
        // A null result still opens the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist    = trackInfo.artist;
            this$0.trackInfoAlbum     = trackInfo.album;
            this$0.trackInfoYear      = trackInfo.year;
        } else {
            this$0.trackInfoArtist    = "";
            this$0.trackInfoAlbum     = "";
            this$0.trackInfoYear      = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription =  val$mItem.description;
        this$0.updatePlaylistView();
        this$0.showingTrackInfo = true;
        this$0.startRefreshSpin();
        this$0.showDialog(2);
    }
}
