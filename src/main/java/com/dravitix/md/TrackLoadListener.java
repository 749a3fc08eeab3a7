package com.dravitix.md;

/**
 * An instance of this class listens for the completion of the track info transaction.
 */
final class TrackLoadListener implements LiveStreamInfoTask.ItemCallback {
	/** The main activity */
	final private Audio548179 outer;
	/** The audio item to retrieve track info for */
	final private AudioItem item;

	/**
	 * Initializes an instance of {@link TrackLoadListener}.
	 * @param audio The main activity
	 * @param song The audio item to retrieve track info for
	 */
	TrackLoadListener(final Audio548179 audio, final AudioItem song) {
		outer = audio;
		item = song;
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
	 * @param url The URL of the stream whose lookup failed
	 * @param code The error code
	 */
	@Override
	public void onError(final String url, final int code) {
		/* Only keep the URL for error codes -3 and -1. */
		if (code == -3 || code == -1) {
			// Any other code leaves lastBadHtml untouched, so it may still hold text from an
			// earlier failure.
			outer.lastBadHtml = url;
		}
	}
}
