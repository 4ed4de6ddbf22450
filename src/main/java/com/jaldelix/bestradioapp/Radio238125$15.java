/*
 * Receives the outcome of a StreamInfoTask metadata lookup for one audio item on behalf of a
 * Radio238125 screen: metadata goes to showTrackInfo, and for error codes -3 and -1 the returned
 * HTML is kept in lastBadHtml; other codes are ignored.
 */
package com.jaldelix.bestradioapp;

final class Radio238125$15 implements StreamInfoTask.MetadataListener
{
    final Radio238125 radio;

    final AudioItem item;

    Radio238125$15(Radio238125 radio, final AudioItem item)
    {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
