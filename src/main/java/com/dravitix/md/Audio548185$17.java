package com.dravitix.md;

/**
 * When metadata arrives, closes dialog 3, fills the track-info fields and then shows dialog 2.
 */
final class Audio548185$17 implements TrackMetadataCallback {
    final Audio548185 owner;    final AudioItem afICDAI;
    Audio548185$17(Audio548185 this$0, AudioItem item) {
        owner = this$0;
        afICDAI = item;
    }
    @Override
    public final void onMetadata(TrackMetadata data) {
        owner.removeDialog(3);
        Audio548185.access$5300(owner);
        owner.trackInfoTitle = afICDAI.title;
        // Null data gives empty strings, not nulls. Title and description always come from the
        // item.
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
        owner.trackInfoDescription = afICDAI.description;
        Audio548185.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio548185.access$5500(owner);
        owner.showDialog(2);
    }
}
