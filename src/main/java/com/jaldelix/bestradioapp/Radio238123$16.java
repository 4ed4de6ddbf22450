package com.jaldelix.bestradioapp;

final class Radio238123$16 implements MetadataCallback
{
	final Radio238123 radio;

	final AudioItem item;

	Radio238123$16(final Radio238123 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;

	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		// First dismiss any dialog we already have showing
		this.radio.removeDialog(3);

		// Setup the track info screen
		Radio238123.clearTrackInfo(this.radio);


		// Title: Use the programme name
		this.radio.trackInfoTitle = this.item.title;
		

		if ( trackInfo != null )
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else 
		{
			// With no track info, these fields are blanked so earlier values do not carry over.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";

		
		// Description: Use the programme description
		this.radio.trackInfoDescription = this.item.description;

		
		Radio238123.updateTrackInfoViews(this.radio);

		// Flag that we are showing track info and reset the seek state
		this.radio.showingTrackInfo = true;
		// The seek state is reset after the views are filled and just before the dialog appears.
		Radio238123.resetSeekState(this.radio);

		// Finally, show the dialog with all the gathered details
		this.radio.showDialog( 2 );

		// This label marks the metadata path in analytics.
		Analytics.trackEvent( "Radio", "Show Track Info", "MediaMetadata" );
	}
	
}
