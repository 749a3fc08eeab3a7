/*
 * Fills the activity's track-info fields for one AudioItem when track info arrives, then swaps
 * dialog 3 for dialog 2. Title and description come from the item; artist, album and year come
 * from the info, or are empty strings when it is null.
 */
package com.dravitix.md;

final class Audio548184TrackInfoCallback implements TrackInfoCallback {

	final Audio548184 outer;
	final AudioItem item;

	Audio548184TrackInfoCallback(final Audio548184 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);

		this.outer.stopBlinking();

		this.outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared, whether or not info arrived.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		this.outer.updateTrackInfoViews();

		this.outer.showingTrackInfo = true;

		// The refresh stops only after the fields are set and the flag is raised; the reset
		// runnable stops it before setting them.
		this.outer.stopTrackInfoRefresh();
		this.outer.showDialog(2);
	}

}
