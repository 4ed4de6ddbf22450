/*
 * Listener for a stream-info lookup on item: a result is passed to radio.showTrackInfo, error
 * codes -3 and -1 store the error text in radio.lastBad7Html, and every other code is ignored.
 */
package com.jaldelix.bestradioapp;

// Referenced classes of package com.jaldelix.bestradioapp:
//            Radio238106, StreamInfoTask, TrackMetadata, AudioItem

final class Radio238106$15
    implements StreamInfoTask.MetadataListener
{

    final com.jaldelix.bestradioapp.Radio238106 radio;
    final AudioItem item;

    @Override
    public final void onError(String s, int j)
    {
        switch(j)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBad7Html = s;
            return;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        radio.showTrackInfo(item, trackmetadata);
    }

    Radio238106$15(com.jaldelix.bestradioapp.Radio238106 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
