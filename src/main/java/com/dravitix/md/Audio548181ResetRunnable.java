package com.dravitix.md;

final class Audio548181ResetRunnable implements Runnable
{
    final Audio548181 outer;
    final AudioItem item;
    
    Audio548181ResetRunnable (Audio548181 outer, AudioItem item) 
    {
        super();
        this.outer = outer;
        this.item = item;        
    }    
    
    
    @Override
    public final void run()
    {
        // Same result as a track info callback with no info, except that stopTrackInfoRefresh
        // runs before the fields are set.
        outer.removeDialog(Audio548181.DIALOG_GETTING_TRACK_INFO);
        outer.stopBlinking();
        outer.stopTrackInfoRefresh();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio548181.DIALOG_TRACK_INFO);
    }
}
