/*
 * Passes stream metadata for one item to the radio's track-info display, and on error codes -1 or
 * -3 keeps the returned HTML in the radio's lastBadHtml field.
 */
package com.jaldelix.bestradioapp;

final class Radio238122$15 implements StreamInfoTask.MetadataListener
{
	final Radio238122 radio;
	final AudioItem item;
	
	Radio238122$15(final Radio238122 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String html, final int statusCode)
	{
		if ((statusCode == -3)
				|| (statusCode == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
