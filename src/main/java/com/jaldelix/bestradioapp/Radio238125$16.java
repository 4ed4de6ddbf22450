/*
 * Fills the Radio238125 track-info fields for one audio item from a TrackInfo callback, then
 * replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238125$16 implements MetadataCallback
{
    final Radio238125 radio;

    final AudioItem item;

    Radio238125$16(Radio238125 radio, final AudioItem item)
    {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.clearTrackInfo();

        radio.trackTitle = item.title;

        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings, so nothing from the previous track remains.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        radio.updateTrackInfoView();

        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        radio.showDialog(2);

        // The MediaMetadata label tells these events apart from the error path, which shows the
        // same dialog.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
