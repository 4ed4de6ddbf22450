package com.jaldelix.bestradioapp;

final class Radio238108$15 implements StreamInfoTask.MetadataListener {

	private final AudioItem item;
	final  Radio238108 radio;

	Radio238108$15(Radio238108 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		radio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			radio.lastBadHtml = s;
			break;
		}
	}
}
