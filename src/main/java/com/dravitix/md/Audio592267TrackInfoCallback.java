package com.dravitix.md;

final class Audio592267TrackInfoCallback implements TrackInfoCallback {

    final Audio592267 owner;
    final AudioItem item;

    Audio592267TrackInfoCallback(Audio592267 activity, AudioItem audioItem) {

        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // The progress dialog is removed before the track info dialog is shown below.
        owner.removeDialog(Audio592267.DIALOG_GETTING_TRACK_INFO);
        owner.hideBlink();
        
        owner.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // Always cleared for a track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackInfoViews();
        // Set before showDialog so the flag is already true when the track info dialog is shown.
        owner.showingTrackInfo = true;
        owner.stopTrackInfoRefresh();
        owner.showDialog(Audio592267.DIALOG_TRACK_INFO);
    }
}
