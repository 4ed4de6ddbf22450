package com.jaldelix.bestradioapp;

final class Radio238123$17 implements Runnable
{
	final Radio238123 radio;

	final AudioItem item;

	Radio238123$17(final Radio238123 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// First dismiss any dialog we already have showing
		this.radio.removeDialog(3);

		// Setup the track info screen
		Radio238123.clearTrackInfo(this.radio);
		// Unlike the metadata path, the seek state is reset before the fields are filled.
		Radio238123.resetSeekState(this.radio);


		// Title: Use the programme name
		this.radio.trackInfoTitle = this.item.title;
		
		// This path has no metadata, so these are always blank.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio238123.updateTrackInfoViews(this.radio);


		// Flag that we are showing track info
		this.radio.showingTrackInfo = true;

		// Finally, show the dialog with all the gathered details
		this.radio.showDialog( 2 );

		// This label marks the error path, separate from the metadata path.
		Analytics.trackEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}

}
