package com.dravitix.md;

/**
 * An instance of this class listens for the completion of the track info transaction.
 */
final class AltTrackInfoListener implements TrackInfoCallback {
	/** The main activity */
	final private Audio548180 outer;
	/** The audio item to retrieve track info for */
	final private AudioItem item;

	/**
	 * Initializes an instance of {@link AltTrackInfoListener}.
	 * @param audio The main activity
	 * @param song The audio item to retrieve track info for
	 */
	AltTrackInfoListener(final Audio548180 audio, final AudioItem song) {
		outer = audio;
		item = song;
	}

	@Override
	public void onTrackInfo(final TrackInfo	track) {
		// The progress dialog is removed before the fields are rebuilt, and the track info dialog
		// is shown only after the views are updated and the flag is set.
		outer.removeDialog(Audio548180.DIALOG_GETTING_TRACK_INFO);
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		// A null track leaves artist, album and year as empty strings, never null.
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, even when a track is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.stopTrackInfoRefresh();
		outer.showDialog(Audio548180.DIALOG_TRACK_INFO);
	}
}
