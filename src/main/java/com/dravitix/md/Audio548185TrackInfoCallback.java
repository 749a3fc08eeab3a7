/*
 * Fills the owner's track-info fields for one item and shows dialog 2. It removes dialog 3, stops
 * the blinking, takes the title and description from the item, and takes artist, album and year
 * from the data or blanks them when the data is null. Refreshing the views and stopping the
 * refresh both happen before the dialog appears.
 */
package com.dravitix.md;

final class Audio548185TrackInfoCallback implements TrackInfoCallback {
    final Audio548185 owner;
    final AudioItem item;
    Audio548185TrackInfoCallback(Audio548185 outer, AudioItem item) {
        owner = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo data) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        if (data != null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.stopTrackInfoRefresh();
        owner.showDialog(2);
    }
}
