/*
 * Reports a failed track info lookup on the outer Audio548181: run closes the getting-track-info
 * dialog, then shows a long toast saying the info could not be fetched.
 */
package com.dravitix.md;

import android.widget.Toast;

final class Audio548181ErrorRunnable implements Runnable
{
    final Audio548181 outer;
    
    Audio548181ErrorRunnable (Audio548181 outer)
    {
        this.outer = outer;
    }
    
    
    @Override
    public final void run()
    {
        outer.removeDialog(Audio548181.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
