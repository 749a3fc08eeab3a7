/*
 * Fills the outer Audio548181's track info fields from a TrackInfo lookup, then shows the track
 * info dialog. Title and description always come from the stored AudioItem, while artist, album
 * and year come from the info when it is present.
 */
package com.dravitix.md;

final class Audio548181TrackInfoCallback implements TrackInfoCallback
{
    final Audio548181 outer;
    final AudioItem item;
    
    Audio548181TrackInfoCallback (Audio548181 outer, AudioItem item) 
    {
        super();
        this.outer = outer;
        this.item = item;
    }    
    
    
    @Override
    public final void onTrackInfo (TrackInfo info)
    {
        // The progress dialog is removed before the fields change, and the info dialog is shown
        // last, after the views and layout are updated.
        outer.removeDialog(Audio548181.DIALOG_GETTING_TRACK_INFO);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            // A null info sets these three to empty strings, so no values from an earlier track
            // stay on screen.
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        
        // The shoutcast field is cleared on both paths.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.stopTrackInfoRefresh();
        outer.showDialog(Audio548181.DIALOG_TRACK_INFO);
    }
}
