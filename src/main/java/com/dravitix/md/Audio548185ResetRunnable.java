package com.dravitix.md;

/**
 * Same display as the metadata callback but with artist, album and year blank. Here
 * stopTrackInfoRefresh runs before the fields are set.
 */
final class Audio548185ResetRunnable implements Runnable {
    final Audio548185 owner;
    final AudioItem item;
    Audio548185ResetRunnable(Audio548185 outer, AudioItem item) {
        owner = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.stopTrackInfoRefresh();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
