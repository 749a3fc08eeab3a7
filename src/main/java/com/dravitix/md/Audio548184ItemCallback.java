/*
 * Handles the outcome of a LiveStreamInfoTask for one AudioItem: a result goes to the activity's
 * showTrackInfo together with that item, and an error may store its message in lastBadHtml.
 */
package com.dravitix.md;

final class Audio548184ItemCallback implements LiveStreamInfoTask.ItemCallback {

	final Audio548184 outer;
	final AudioItem item;

	Audio548184ItemCallback(final Audio548184 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onItemResult(TrackMetadata metadata) {
		this.outer.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message. All other errors are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.outer.lastBadHtml = errorMessage;
	}

}
