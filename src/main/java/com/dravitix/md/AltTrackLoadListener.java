package com.dravitix.md;

/**
 * An instance of this class listens for the completion of the track info transaction.
 */
final class AltTrackLoadListener implements LiveStreamInfoTask.ItemCallback {
	/** The main activity */
	final private Audio548180 outer;
	/** The audio item to retrieve track info for */
	final private AudioItem item;

	/**
	 * Initializes an instance of {@link AltTrackLoadListener}.
	 * @param audio The main activity
	 * @param a The audio item to retrieve track info for
	 */
	AltTrackLoadListener(final Audio548180 audio, final AudioItem a) {
		outer = audio;
		item = a;
	}
	
	/**
	 * This method is invoked when the track info has been retrieved.
	 * @param info The track metadata
	 */
	@Override
	public void onItemResult(final TrackMetadata info) {
		// The item captured at construction is passed along, so the metadata is shown against the
		// item that was requested.
		outer.showTrackInfo(item, info);
	}

	/**
	 * This method is invoked when retrieving the track info fails.
	 * @param req The text reported with the error
	 * @param sc The error code
	 */
	@Override
	public void onError(final String req,	final int sc) {
		/* Only keep the text for error codes -3 and -1. */
		if (sc == -3 || sc == -1) {
			// Any other code leaves lastBadHtml untouched, so it may still hold text from an
			// earlier failure.
			outer.lastBadHtml = req;
		}
	}
}
