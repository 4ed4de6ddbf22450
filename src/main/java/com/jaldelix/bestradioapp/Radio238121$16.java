/*
 * Fills the owner's track-info fields for one AudioItem when metadata arrives, then shows dialog
 * 2. Title and description always come from the item. Artist, album and year come from trackInfo,
 * or become empty strings when it is null. The shoutcast text is always cleared.
 */
package com.jaldelix.bestradioapp;

final class Radio238121$16 implements MetadataCallback {
    private final Radio238121 owner;
    private final com.jaldelix.bestradioapp.AudioItem val$item;

    Radio238121$16(Radio238121 owner, AudioItem item) {
	this.owner = owner;
	val$item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
	owner.removeDialog(3);
	Radio238121.access$5200(owner);
	owner.trackInfoTitle = val$item.title;
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = val$item.description;
	Radio238121.access$5000(owner);
	owner.showingTrackInfo = true;
	Radio238121.access$5400(owner);
	owner.showDialog(2);
	// Its label separates this metadata path from the fallback in Radio238121$17.
	Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
