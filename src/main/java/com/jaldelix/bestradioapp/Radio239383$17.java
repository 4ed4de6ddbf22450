/*
 * Runnable that shows track info for one item with only its title and description.
 */
package com.jaldelix.bestradioapp;

final class Radio239383$17 implements Runnable {
	Radio239383$17(Radio239383 radio, AudioItem _item) {
		this$0 = radio;
		item = _item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		// Here updateTrackInfoState runs before the fields and showingTrackInfo are set. The
		// metadata listener calls it after setting them.
		this$0.updateTrackInfoState();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.setTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio239383 this$0;

	final AudioItem item;
}
