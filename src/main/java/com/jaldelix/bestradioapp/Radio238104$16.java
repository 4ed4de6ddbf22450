/*
 * When track info arrives for an item, closes dialog 3, fills the activity's track fields from the
 * item and the info, marks track info as showing, opens dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238104$16 implements
        MetadataCallback
{

    final Radio238104 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio238104.access$5200(this$0);
        this$0.trackTitle = item.title;
        // A null info still opens the dialog, with artist, album and genre blanked rather than
        // left over from an earlier track.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = item.description;
        Radio238104.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio238104.access$5400(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio238104$16(Radio238104 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }
}
