/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and the shoutcast field empty.
 */
package com.jaldelix.bestradioapp;

final class Radio238105$17 implements Runnable {
	final Radio238105 outer;

	final AudioItem item;

	Radio238105$17(Radio238105 arg0, AudioItem item) {
		outer = arg0;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio238105.clearTrackInfoState(outer);
		// Unlike the metadata path, the dialog is prepared here before the fields are filled.
		Radio238105.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio238105.refreshTrackInfoTitle(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
