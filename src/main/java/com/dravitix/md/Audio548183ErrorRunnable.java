package com.dravitix.md;

import android.widget.Toast;

final class Audio548183ErrorRunnable implements Runnable {
    final Audio548183 outer;

    Audio548183ErrorRunnable(final Audio548183 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog with only a toast; the track info fields and the info dialog
        // are left untouched.
        outer.removeDialog(Audio548183.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
