/*
 * Metadata listener tied to one Radio238126 and one AudioItem. Parsed metadata goes, together with
 * the item, to Radio238126.access$3100, and raw text is kept in lastBadHtml only when the code is
 * -3 or -1.
 */
package com.jaldelix.bestradioapp;

import com.jaldelix.bestradioapp.MetadataReader.MetadataListener;

final class Radio238126$15 implements MetadataListener {
    final Radio238126 radio;
    final AudioItem item;


    Radio238126$15(Radio238126 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Radio238126.access$3100(this.radio, this.item, trackMetadata);
    }

    @Override
    public final void onRawMetadata(String raw, int metadataDefault) {
        if (metadataDefault == -3 || metadataDefault == -1) {
            this.radio.lastBadHtml = raw;
        }
    }
}
