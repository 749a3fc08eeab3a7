package com.dravitix.md;

import android.widget.Toast;

final class Audio599919ErrorRunnable implements Runnable {
    final Audio599919 owner;

  Audio599919ErrorRunnable(Audio599919 activity) {
    this.owner = activity;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
