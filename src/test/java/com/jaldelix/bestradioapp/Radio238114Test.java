package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio238114 alone shows the tags that the track-info task reads from a file: artist, album and
 * year.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio238114Test {
    private final StationHost host = new StationHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTheTagsOfAFile() {
        // Under Robolectric the retriever answers with what is registered for the data source.
        DataSource file = DataSource.toDataSource("http://127.0.0.1:8000/night-train.mp3");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sleepers");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Lines");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
        Activity screen = host.choose(host.launch(), "Radio 238114");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.run();

        assertTrue(StationHost.chooseFromContextMenu(list.getChildAt(1), screen.getString(R.string.audio_context_menu_track_info)));
        host.runUntil("the info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Night Train", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Sleepers", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Late Lines", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1987", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }
}
