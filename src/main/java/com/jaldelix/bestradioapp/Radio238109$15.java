/*
 * Relays metadata for one AudioItem from a metadata reader to Radio238109.showTrackMetadata, and
 * keeps some error messages on the radio.
 */
package com.jaldelix.bestradioapp;

final class Radio238109$15 implements MetadataReader.MetadataListener
{
	final Radio238109 radio;
	final AudioItem item;

	Radio238109$15(Radio238109 radio238109, AudioItem audioitem)
	{
		radio = radio238109;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		Radio238109.showTrackMetadata(radio, item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 store the message in lastBadHtml; all other codes are
		// ignored.
		if(i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
