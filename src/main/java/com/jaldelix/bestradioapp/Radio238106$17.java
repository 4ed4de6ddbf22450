/*
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast, and records the event under an error label.
 */
package com.jaldelix.bestradioapp;

// Referenced classes of package com.jaldelix.bestradioapp:
//            Radio238106, AudioItem, Analytics

final class Radio238106$17
    implements Runnable
{

    final com.jaldelix.bestradioapp.Radio238106 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // showingTrackInfo is set before showDialog(2), the same order as the metadata callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio238106$17(com.jaldelix.bestradioapp.Radio238106 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
