/*
 * Forwards stream metadata for one AudioItem, together with that item, to the Radio238121 owner.
 */
package com.jaldelix.bestradioapp;

final class Radio238121$15 implements StreamInfoTask.MetadataListener {
    private final Radio238121 owner;
    private final com.jaldelix.bestradioapp.AudioItem val$item;

    Radio238121$15(Radio238121 owner, AudioItem item) {
	this.owner = owner;
	val$item = item;
    }

    @Override
    public void onFailure(String html, int code) {
	// Failure codes -1 and -3 store the HTML on the owner; any other code is ignored.
	switch (code) {
	case -1:
	case -3:
	    owner.lastBadTrackInfoHtml = html;
	    return;
	}
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
	Radio238121.access$3100(owner, val$item, metadata);
    }
}
