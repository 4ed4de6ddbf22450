/*
 * Fills the activity's track-info fields from media metadata for one audio item, then shows the
 * track-info dialog and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238105$16 implements MetadataListener {
	final Radio238105 outer;

	final AudioItem item;

	Radio238105$16(Radio238105 arg0, AudioItem item) {
		outer = arg0;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Radio238105.clearTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio238105.refreshTrackInfoTitle(outer);

		outer.showingTrackInfo = true;
		Radio238105.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "MediaMetadata");
	}
}
