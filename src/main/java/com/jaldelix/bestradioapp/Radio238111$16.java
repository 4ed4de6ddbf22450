package com.jaldelix.bestradioapp;

final class Radio238111$16 implements MetadataCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.removeTrackInfoViews();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialogStartTime();
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio238111$16(Radio238111 radio238111, AudioItem audioitem) {
    	super();
        this$0 = radio238111;
        item = audioitem;
    }

    private final Radio238111 this$0;
    private final AudioItem item;
}
