/*
 * Shows the track-info dialog with only the item's title and description, after blanking artist,
 * album, year and shoutcast.
 */
package com.jaldelix.bestradioapp;

final class Radio238121$17 implements Runnable {
    private final Radio238121 owner;
    private final com.jaldelix.bestradioapp.AudioItem val$item;

    Radio238121$17(Radio238121 owner, AudioItem item) {
	this.owner = owner;
	val$item = item;
    }

    @Override
    public void run() {
	owner.removeDialog(3);
	Radio238121.access$5200(owner);
	Radio238121.access$5400(owner);
	owner.trackInfoTitle = val$item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = val$item.description;
	Radio238121.access$5000(owner);
	owner.showingTrackInfo = true;
	owner.showDialog(2);
	// The error label distinguishes this path from the metadata one in Radio238121$16.
	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
