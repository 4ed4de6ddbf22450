/*
 * Fills radio's track-info fields from item and the returned TrackInfo, removes dialog 3, shows
 * dialog 2 and records an analytics event.
 */
package com.jaldelix.bestradioapp;

// Referenced classes of package com.jaldelix.bestradioapp:
//            Radio238106, TrackInfo, AudioItem, Analytics

final class Radio238106$16
    implements MetadataCallback
{

    final com.jaldelix.bestradioapp.Radio238106 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so the dialog still opens
        // with the title and description from item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio238106$16(com.jaldelix.bestradioapp.Radio238106 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
