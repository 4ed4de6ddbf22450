/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and ShoutCast text left empty.
 */
package com.jaldelix.bestradioapp;

final class Radio238122$17 implements Runnable
{
	final Radio238122 radio;
	final AudioItem item;

	Radio238122$17(final Radio238122 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    public final void run() {
        // Buffering dialog
        radio.removeDialog(3);
        radio.disableMediaRouter();
        // Unlike the metadata callback, this calls enableDisableCastContext before the fields are
        // filled and before showingTrackInfo becomes true.
        radio.enableDisableCastContext();
        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.enableMediaRouter();
        radio.showingTrackInfo = true;

        // Track info dialog
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
