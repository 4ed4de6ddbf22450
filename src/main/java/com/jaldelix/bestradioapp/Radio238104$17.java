/*
 * Opens dialog 2 for an item using only its title and description, blanks the other track fields,
 * and logs the event as an asset-file-descriptor error.
 */
package com.jaldelix.bestradioapp;

final class Radio238104$17
        implements Runnable
{

    final Radio238104 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio238104.access$5200(this$0);
        Radio238104.access$5400(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = item.description;
        Radio238104.access$5000(this$0);
        // The flag is set before showDialog(2), so it is already true when that call runs.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio238104$17(Radio238104 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }
}
