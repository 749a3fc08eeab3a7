package com.dravitix.md;

/**
 * Shows dialog 2 with only the item's title and description; every other field is blanked.
 */
final class Audio592267$18 implements Runnable {

	final Audio592267 owner;
	final AudioItem item;

	Audio592267$18(Audio592267 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio592267.access$5300(owner);
        Audio592267.access$5500(owner);
		owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio592267.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
