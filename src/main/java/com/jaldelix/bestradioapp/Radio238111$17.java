package com.jaldelix.bestradioapp;

final class Radio238111$17 implements Runnable {

    /**
     * Opens the same dialog 2 as the metadata path, showing only the item's title and description.
     * It logs its own analytics label.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.removeTrackInfoViews();
        this$0.showDialogStartTime();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio238111$17(Radio238111 radio238111, AudioItem audioitem) {
    	super();
        this$0 = radio238111;
        item = audioitem;
    }

    private final Radio238111 this$0;
    private final AudioItem item;
}
