/*
 * Closes dialog 3 of Audio548184 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.dravitix.md;

import android.widget.Toast;

final class Audio548184ErrorRunnable implements Runnable {

	final Audio548184 outer;

	Audio548184ErrorRunnable(final Audio548184 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
