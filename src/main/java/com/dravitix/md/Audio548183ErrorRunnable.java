package com.dravitix.md;

import android.widget.Toast;

final class Audio548183ErrorRunnable implements Runnable {
    final Audio548183 this$0;

    Audio548183ErrorRunnable(final Audio548183 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Closes dialog 3 with only a toast; the track info fields and dialog 2 are left
        // untouched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
