/*
 * Shown on failure: removes dialog 3 from the owning Audio548185 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.dravitix.md;

import android.widget.Toast;

final class Audio548185ErrorRunnable implements Runnable {
    final Audio548185 owner;
    Audio548185ErrorRunnable(Audio548185 outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
