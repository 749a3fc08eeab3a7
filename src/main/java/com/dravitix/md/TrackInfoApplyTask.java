/*
 * Runnable that replaces the progress dialog with the track info dialog for one AudioItem. It
 * stops the blinking and refresh, takes the title and description from the item, clears the other
 * fields, refreshes the views and shows the dialog.
 */
package com.dravitix.md;

/* populates and shows the track info dialog */
final class TrackInfoApplyTask implements Runnable {

    final Audio548182 activity;

    final AudioItem audioItem;

    TrackInfoApplyTask(Audio548182 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        activity.removeDialog(Audio548182.DIALOG_GETTING_TRACK_INFO);
        activity.stopBlinking();

        activity.stopTrackInfoRefresh();

        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist =  "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        // The fields are assigned first, so the views read the new values.
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.showDialog(Audio548182.DIALOG_TRACK_INFO);
    }
}
