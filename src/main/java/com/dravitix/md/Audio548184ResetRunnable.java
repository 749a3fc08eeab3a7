/*
 * Closes dialog 3 of Audio548184, stops its blinking and track-info refresh, and fills the
 * track-info fields with only the item's title and description. It then updates the views and
 * shows dialog 2.
 */
package com.dravitix.md;

final class Audio548184ResetRunnable implements Runnable {

	final Audio548184 outer;
	final AudioItem item;

	Audio548184ResetRunnable(final Audio548184 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		this.outer.stopBlinking();

		this.outer.stopTrackInfoRefresh();

		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		this.outer.updateTrackInfoViews();

		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
