package com.dravitix.md;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the track info dialog.
 */
final class Audio592267ErrorRunnable implements Runnable {

	final Audio592267 owner;

	Audio592267ErrorRunnable(Audio592267 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio592267.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
