package com.dravitix.md;

import android.widget.Toast;

/**
 * An instance of this class notifies the user that a retry has failed.
 */
final class AltTrackErrorTask implements Runnable {
	/** The main activity */
	final private Audio548180 outer;

	/**
	 * Initializes an instance of {@link AltTrackErrorTask}.
	 * @param audio The main activity
	 */
	AltTrackErrorTask(final Audio548180 audio) {
		outer = audio;
	}

	@Override
	public void run() {
		// The progress dialog is removed first, as on the success paths, so it is not left open
		// behind the toast.
		outer.removeDialog(Audio548180.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
