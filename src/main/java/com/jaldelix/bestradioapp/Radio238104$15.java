/*
 * Forwards metadata-loader callbacks for one audio item to the owning Radio238104, passing loaded
 * metadata on together with that item.
 */
package com.jaldelix.bestradioapp;

final class Radio238104$15
        implements MetadataLoader.MetadataListener
{

    final Radio238104 this$0;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        Radio238104.access$3100(this$0, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in metadataError; any other code changes nothing.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.metadataError = s;
            break;
        }
    }

    Radio238104$15(Radio238104 radio, AudioItem audioItem)
    {
        this$0 = radio;
        item = audioItem;
    }
}
