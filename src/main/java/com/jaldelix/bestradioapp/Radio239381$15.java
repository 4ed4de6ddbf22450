/*
 * Listener that passes stream info for one audio item, together with that item, to the activity's
 * showTrackInfo.
 */
package com.jaldelix.bestradioapp;

final class Radio239381$15 implements StreamInfoTask.MetadataListener {

    final Radio239381 this$0;

    Radio239381$15(Radio239381 radio, AudioItem audioitem) {
        this.this$0 = radio;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(TrackMetadata metadata)
    {
        this.this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; other error codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = html;
        }
    }

    final AudioItem item;
}
