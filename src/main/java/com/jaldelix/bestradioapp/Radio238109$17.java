/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and the
 * shoutcast field.
 */
package com.jaldelix.bestradioapp;

final class Radio238109$17
	implements Runnable
{

	Radio238109$17(Radio238109 radio238109, AudioItem audioitem)
	{
		radio = radio238109;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio238109.cancelTrackInfoRequest(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio238109.formatTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio238109.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		// The event label tells this path apart from the MediaMetadata one in Radio238109$16.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio238109 radio;
	final AudioItem item;
}
