/*
 * Fills the radio's track info fields from loaded tags, then replaces dialog 3 with dialog 2 and
 * logs an analytics event. resetTrackInfo runs first, and a null result clears artist, album and
 * year, so no values linger from an earlier track; the Shoutcast field is always cleared.
 */
package com.jaldelix.bestradioapp;

final class Radio238114$16 implements TrackTagsListener {
	final Radio238114 radio;
	final AudioItem item;

	Radio238114$16(Radio238114 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
  public final void onTrackTagsLoaded(TrackTags metaData) {
  	radio.removeDialog(3);
  	Radio238114.resetTrackInfo(radio);
  	radio.trackInfoTitle = item.title;
    if (metaData != null) {
    	radio.trackInfoArtist = metaData.artist;
      radio.trackInfoAlbum = metaData.album;
      radio.trackInfoYear = metaData.year;
    }
    else {
    	radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio238114.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
  	// The fields and views are set before this call and before dialog 2 opens.
  	Radio238114.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
