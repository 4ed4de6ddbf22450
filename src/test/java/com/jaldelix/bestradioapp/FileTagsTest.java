/*
 * Runs one case per station name taken from StationJobsTest. Each case opens the station through
 * StationHost with its data served, then registers artist, album and year for the URI of list row
 * 1 with Robolectric's metadata shadow. Asking for that row's track info must fill the dialog with
 * these tags and the item's own title.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.util.List;

/**
 * Every station shows the tags of a file in its track info: the tags read from a remote file, the
 * second row of every station's list, appear in the dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileTagsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        // Reuses the station list of StationJobsTest, so both tests run over the same set of
        // stations.
        return StationJobsTest.stations();
    }

    private final String station;
    private StationHost host;

    public FileTagsTest(String station) {
        this.station = station;
    }

    @After
    public void tearDown() {
        // host is assigned inside the test method rather than in a @Before, so this closes
        // whatever that test opened.
        host.close();
    }

    @Test
    public void showsTheTagsOfARemoteFile() throws IOException {
        host = new StationHost();
        host.serveStationData();
        Activity screen = host.openStation(station);
        AudioItem file = StationHost.adapter(screen).getItem(1);
        // The tags are keyed by the item's URI, so they can only be added once the screen is open
        // and the item is known, and they must be in place before the dialog reads them.
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Night Band");
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Trains");
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        host.askTrackInfo(screen, 1);
        // Waits for the dialog that has an artist field, which is the one that shows file tags.
        Dialog info = host.dialogWith(R.id.artist_text);
        assertEquals(file.title, StationHost.text(info, R.id.title_text));
        assertEquals("The Night Band", StationHost.text(info, R.id.artist_text));
        assertEquals("Late Trains", StationHost.text(info, R.id.album_text));
        assertEquals("1999", StationHost.text(info, R.id.year_text));
    }
}
