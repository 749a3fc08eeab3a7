/*
 * Shows the track info dialog with only the item's own title and description. It first closes the
 * progress dialog and stops the blink and the track info refresh, and it clears artist, album,
 * year and shoutcast.
 */
package com.dravitix.md;

final class Audio548183ResetRunnable
implements Runnable {
    final AudioItem item;
    final Audio548183 outer;

    Audio548183ResetRunnable(final Audio548183 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio548183.DIALOG_GETTING_TRACK_INFO);
        outer.stopBlink();
        outer.stopTrackInfoRefresh();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio548183.DIALOG_TRACK_INFO);
    }
}
