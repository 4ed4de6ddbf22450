/*
 * Metadata listener bound to one Radio238123 and AudioItem. Loaded metadata is passed to
 * showTrackInfoFor, and on response codes -3 or -1 the error HTML is stored in radio.lastBadHtml.
 */
package com.jaldelix.bestradioapp;

final class Radio238123$15 implements StreamInfoTask.MetadataListener
{
	final Radio238123 radio;

	final AudioItem item;

	Radio238123$15(final Radio238123 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded( TrackMetadata metadata )
	{
		Radio238123.showTrackInfoFor(this.radio, this.item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		if ( responseCode == -3
				|| responseCode == -1 )
		{
			// Remember the response for later use
			this.radio.lastBadHtml = html;
		} 
	}
	
}
