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

        // Dialog 3 is removed before dialog 2 is shown below.
        owner.removeDialog(3);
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
        // Set before showDialog so the flag is already true when dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.stopTrackInfoRefresh();
        owner.showDialog(2);
    }
}
