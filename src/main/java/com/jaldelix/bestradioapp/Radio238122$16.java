/*
 * Fills the radio's track-info fields from one item and its looked-up info, updates the cast
 * context, shows the track-info dialog and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238122$16 implements MetadataCallback
{
	final Radio238122 radio;
	final AudioItem item;
	
	Radio238122$16(final Radio238122 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Buffering dialog
		radio.removeDialog(3);
		// disableMediaRouter() ends the lookup before the fields change; enableMediaRouter() follows
		// them.
		radio.disableMediaRouter();
		radio.trackInfoTitle = item.title;

		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track do not linger.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
			
		// Clear the ShoutCast metadata.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.enableMediaRouter();
        radio.showingTrackInfo = true;
        radio.enableDisableCastContext();

		// Track info dialog
		radio.showDialog(2);

		// The label MediaMetadata sets this path apart from the error runnable, which logs "Error
		// (AssetFileDescriptor)".
		Analytics.trackEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}
}
