/*
 * Forwards track metadata from a StreamInfoTask to the Radio238884 screen for one AudioItem, and
 * keeps the error text for states -3 and -1.
 */
package com.jaldelix.bestradioapp;

final class Radio238884$15 implements StreamInfoTask.MetadataListener
{

	final Radio238884 radio;
	final AudioItem item;

	Radio238884$15(Radio238884 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;

	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		radio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int state)
	{
		// Other states are ignored.
		switch (state)
		{
			case -3:
			case -1:
				radio.lastBadHtml = s;
				break;
		}
	}
}
