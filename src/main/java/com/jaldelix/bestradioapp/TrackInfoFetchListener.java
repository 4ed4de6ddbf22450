/*
 * Passes fetched stream info to owner.showTrackInfo for its item; on error it keeps the returned
 * HTML only for codes -1 and -3.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoFetchListener implements MetadataFetcher.MetadataListener {
	final Radio238102 owner;
	final AudioItem item;

	TrackInfoFetchListener(Radio238102 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -1:
		case -3:
			owner.lastBadTrackInfoHtml = html;
			// No break
		case -2:
		default:
		}
	}
}
