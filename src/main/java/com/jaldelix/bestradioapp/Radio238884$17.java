/*
 * Shows the track-info dialog for an item with only its title and description, leaving the other
 * fields blank, and logs the event as an error.
 */
package com.jaldelix.bestradioapp;

final class Radio238884$17 implements Runnable
{

	final Radio238884 radio;
	final AudioItem item;

	Radio238884$17(Radio238884 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Unlike the metadata callback, the dialog is prepared before the fields are set.
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
