/*
 * Handles a track info lookup result by closing dialog 3, filling the radio's track info fields
 * from the item and the result, then showing dialog 2.
 */
package com.jaldelix.bestradioapp;

final class Radio238109$16
	implements MetadataCallback
{

	Radio238109$16(Radio238109 radio238109, AudioItem audioitem)
	{
		radio = radio238109;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio238109.cancelTrackInfoRequest(radio);
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// lookup never carry over.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio238109.formatTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio238109.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio238109 radio;
	final AudioItem item;
}
