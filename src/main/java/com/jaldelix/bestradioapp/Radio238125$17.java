/*
 * Shows dialog 2 for one audio item with only its title and description filled in, blanking
 * artist, album, year and the Shoutcast field after removing dialog 3.
 */
package com.jaldelix.bestradioapp;

final class Radio238125$17 implements Runnable
{
    final Radio238125 radio;

    final AudioItem item;

    Radio238125$17(Radio238125 radio, final AudioItem item)
    {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.prepareTrackInfoDialog();

        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        radio.updateTrackInfoView();

        radio.showingTrackInfo = true;

        radio.showDialog(2);

        // The analytics label marks this as the error path, separating it from the MediaMetadata
        // events.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
