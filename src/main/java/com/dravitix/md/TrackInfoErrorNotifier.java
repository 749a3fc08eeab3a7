package com.dravitix.md;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

    final Audio548182 activity;

    TrackInfoErrorNotifier(Audio548182 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first so it is not left open behind the error toast.
        activity.removeDialog(Audio548182.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
