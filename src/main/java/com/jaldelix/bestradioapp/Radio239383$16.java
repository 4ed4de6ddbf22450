/*
 * Metadata listener bound to one audio item. It closes dialog 3, replaces the track fields with
 * the item's title and description and any received artist, album and year, then shows dialog 2.
 */
package com.jaldelix.bestradioapp;

final class Radio239383$16 implements MetadataListener {
	Radio239383$16(Radio239383 radio, AudioItem _item) {
		this$0 = radio;
		item = _item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (meta != null) {
			this$0.trackArtist = meta.artist;
			this$0.trackAlbum = meta.album;
			this$0.trackYear = meta.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.setTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoState();
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio239383 this$0;

	final AudioItem item;
}
