/*
 * Handles a metadata result for an audio item. It clears the radio's track-info views, takes the
 * title and description from the item, and takes artist, album and year from trackInfo, blanking
 * them when it is null. It then redraws the views, marks track info as showing, stops the refresh
 * animation, swaps dialog 3 for dialog 2 and records a MediaMetadata analytics event.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoCallback implements MetadataCallback {

	final Radio238115 radio;
	final AudioItem item;
    
	TrackInfoCallback(Radio238115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	} // TrackInfoCallback(Radio238115, AudioItem)

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoViews();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } // if
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        } // else
        // The shoutcast field is blanked whether or not trackInfo is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.stopRefreshAnimation();

        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	} // TrackInfoCallback.onTrackInfo(TrackInfo) >> void

} // TrackInfoCallback implements MetadataCallback
