package com.dravitix.md;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio592267ErrorRunnable implements Runnable {

	final Audio592267 owner;

	Audio592267ErrorRunnable(Audio592267 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
