/*
 * Fills the track-info dialog the way TrackInfoCallback does for a null TrackInfo: the item's
 * title and description, and blank artist, album, year and shoutcast. Here, though, the refresh
 * animation stops before the fields change, and the analytics label is Error
 * (AssetFileDescriptor).
 */
package com.jaldelix.bestradioapp;

final class TrackInfoFallbackRunnable implements Runnable {

	final Radio238115 radio;
	final AudioItem item;
    
	TrackInfoFallbackRunnable(Radio238115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	} // TrackInfoFallbackRunnable(Radio238115, AudioItem)

	@Override
	public final void run() {
		radio.removeDialog(3);
        radio.clearTrackInfoViews();
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	} // TrackInfoFallbackRunnable.run() >> void

} // TrackInfoFallbackRunnable implements Runnable
