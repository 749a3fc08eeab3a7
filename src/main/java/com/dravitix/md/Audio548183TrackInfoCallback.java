/*
 * Fills Audio548183's track info fields from a TrackInfo for one AudioItem and then opens the
 * track info dialog. Title and description always come from the item, and the shoutcast field is
 * always cleared.
 */
package com.dravitix.md;

final class Audio548183TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio548183 outer;
    
    Audio548183TrackInfoCallback(final Audio548183 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is closed before the info dialog opens. Fields are filled first so
        // the info dialog shows the new values.
        outer.removeDialog(Audio548183.DIALOG_GETTING_TRACK_INFO);
        outer.stopBlink();
        outer.trackInfoTitle = item.title;
        // A null result gives empty strings rather than null fields, the same as ResetRunnable.
        if (trackInfo != null) {
            outer.trackInfoArtist    = trackInfo.artist;
            outer.trackInfoAlbum     = trackInfo.album;
            outer.trackInfoYear      = trackInfo.year;
        } else {
            outer.trackInfoArtist    = "";
            outer.trackInfoAlbum     = "";
            outer.trackInfoYear      = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // The refresh is stopped after the fields are set, just before the dialog opens.
        outer.stopTrackInfoRefresh();
        outer.showDialog(Audio548183.DIALOG_TRACK_INFO);
    }
}
