/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, clearing the
 * other fields, then logs an analytics event marked as an error case. Unlike the tag listener, it
 * prepares the dialog before it fills the fields.
 */
package com.jaldelix.bestradioapp;

final class Radio238114$17 implements Runnable {
	final Radio238114 radio;
	final AudioItem item;

	Radio238114$17(Radio238114 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

  @Override
  public final void run() {
  	radio.removeDialog(3);
  	Radio238114.resetTrackInfo(radio);
  	Radio238114.prepareTrackInfoDialog(radio);
  	radio.trackInfoTitle = item.title;
  	radio.trackInfoArtist = "";
  	radio.trackInfoAlbum = "";
  	radio.trackInfoYear = "";
  	radio.trackInfoShoutcast = "";
  	radio.trackInfoDescription = item.description;
  	Radio238114.updateTrackInfoViews(radio);
  	radio.showingTrackInfo = true;
  	radio.showDialog(2);
  	Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
