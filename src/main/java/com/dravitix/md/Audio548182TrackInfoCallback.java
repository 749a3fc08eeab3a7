package com.dravitix.md;

final class Audio548182TrackInfoCallback implements TrackInfoCallback {

    final Audio548182 activity;

    final AudioItem track;

    Audio548182TrackInfoCallback(Audio548182 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // The progress dialog is removed and the blink stopped before the info dialog is shown.
        activity.removeDialog(Audio548182.DIALOG_GETTING_TRACK_INFO);
        activity.stopBlinking();

        activity.trackInfoTitle = track.title;

        // Without trackInfo, artist, album and year are set to empty so nothing from a previous
        // track is displayed.
        if (trackInfo != null) {

            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;

        } else {

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = track.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.stopTrackInfoRefresh();
        activity.showDialog(Audio548182.DIALOG_TRACK_INFO);
    }
}
