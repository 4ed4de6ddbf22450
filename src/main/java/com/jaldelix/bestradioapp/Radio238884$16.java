/*
 * Fills the screen's track-info fields once track info arrives, shows dialog 2 and logs an
 * analytics event. A null TrackInfo still shows the dialog, with artist, album and year left
 * blank.
 */
package com.jaldelix.bestradioapp;

final class Radio238884$16 implements MetadataCallback
{

	final Radio238884 radio;
	final AudioItem item;

	Radio238884$16(Radio238884 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first, and the state is cleared before the new values are set.
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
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
		radio.refreshTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
