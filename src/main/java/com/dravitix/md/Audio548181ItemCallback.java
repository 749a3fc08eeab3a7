/*
 * Relays a LiveStreamInfoTask item lookup to the outer Audio548181: a result is shown with
 * showTrackInfo for the item stored at construction, and an error may record the failing url in
 * lastBadHtml.
 */
package com.dravitix.md;

final class Audio548181ItemCallback implements LiveStreamInfoTask.ItemCallback
{
    final Audio548181 outer;
    final AudioItem item;
    
    Audio548181ItemCallback (Audio548181 outer, AudioItem item) 
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    
    @Override
    public final void onItemResult (TrackMetadata metadata)
    {
        // The item comes from the constructor, not the task, so it must be the one the lookup was
        // started for.
        outer.showTrackInfo(item, metadata);
    }

    
    @Override
    public final void onError (String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;   
            default:
        }
    }
}
