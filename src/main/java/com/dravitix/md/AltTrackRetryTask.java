package com.dravitix.md;

/**
 * An instance of this class retries a failed track info transaction.
 */
final class AltTrackRetryTask implements Runnable {
	/** The main activity */
	final private Audio548180 outer;
	/** The audio item to retrieve track info for */
	final private AudioItem item;

	/**
	 * Initializes an instance of {@link AltTrackRetryTask}.
	 * @param audio The main activity
	 * @param song The audio item to retrieve track info for
	 */
	AltTrackRetryTask(final Audio548180 audio, final AudioItem song) {
		outer = audio;
		item = song;
	}

	@Override
	public void run() {
		// This leaves the same state as a null track in AltTrackInfoListener, except that the
		// refresh is stopped before the fields are filled.
		outer.removeDialog(Audio548180.DIALOG_GETTING_TRACK_INFO);
		outer.stopBlinking();
		outer.stopTrackInfoRefresh();
		outer.trackInfoTitle = item.title;
		// Only the title and description come from the item. Every other field is blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio548180.DIALOG_TRACK_INFO);
	}
}
