package com.dravitix.md;

import android.widget.Toast;

/**
 * An instance of this class notifies the user that a retry has failed.
 */
final class TrackErrorTask implements Runnable {
	/** The main activity */
	final private Audio548179 outer;

	/**
	 * Initializes an instance of {@link TrackErrorTask}.
	 * @param audio The main activity
	 */
	TrackErrorTask(final Audio548179 audio) {
		outer = audio;
	}

	@Override
	public void run() {
		// Dialog 3 is removed first, as on the success paths, so it is not left open behind the
		// toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
