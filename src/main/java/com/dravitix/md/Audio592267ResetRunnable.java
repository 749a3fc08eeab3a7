/*
 * Closes the progress dialog and stops the blink and the track-info refresh, then fills the
 * activity's fields and shows DIALOG_TRACK_INFO. The steps follow the track-info callback, except
 * that the refresh stops before the fields are set.
 */
package com.dravitix.md;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blanked.
 */
final class Audio592267ResetRunnable implements Runnable {

    final Audio592267 owner;
    final AudioItem item;

    Audio592267ResetRunnable(Audio592267 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio592267.DIALOG_GETTING_TRACK_INFO);
        owner.hideBlink();
        owner.stopTrackInfoRefresh();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog, so the flag is already true when the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio592267.DIALOG_TRACK_INFO);
    }
}
