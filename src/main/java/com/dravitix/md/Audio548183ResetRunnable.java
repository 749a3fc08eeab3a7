package com.dravitix.md;

final class Audio548183ResetRunnable
implements Runnable {
    final AudioItem val$mItem;
    final Audio548183 this$0;

    Audio548183ResetRunnable(final Audio548183 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        this.val$mItem = audioItem;
    }

    @Override
    public final void run() {
        // Same dialog switch as the TrackInfoCallback path, but no lookup result is used: only the
        // item's title and description are shown.
        this$0.removeDialog(3);
        this$0.stopBlink();
        this$0.startRefreshSpin();
        this$0.trackInfoTitle = val$mItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$mItem.description;
        this$0.updatePlaylistView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
