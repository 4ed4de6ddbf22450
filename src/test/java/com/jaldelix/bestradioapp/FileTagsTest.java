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
import java.util.ArrayList;
import java.util.List;

/**
 * The stations that show the tags of a file in their track info (the others leave artist, album
 * and year blank): the tags read from a remote file, the second row of every station's list,
 * appear in the dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileTagsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (String number : new String[] {"238101", "238108", "238109", "238110", "238111", "238112", "238114",
                "238119", "238120", "238122", "238124", "238125", "238885", "239382"}) {
            stations.add(new Object[] {"Radio" + number});
        }
        return stations;
    }

    private final String station;
    private StationHost host;

    public FileTagsTest(String station) {
        this.station = station;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTheTagsOfARemoteFile() throws IOException {
        host = new StationHost();
        host.serveStationData();
        Activity screen = host.openStation(station);
        AudioItem file = StationHost.adapter(screen).getItem(1);
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Night Band");
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Trains");
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        host.askTrackInfo(screen, 1);
        Dialog info = host.dialogWith(R.id.artist_text);
        assertEquals(file.title, StationHost.text(info, R.id.title_text));
        assertEquals("The Night Band", StationHost.text(info, R.id.artist_text));
        assertEquals("Late Trains", StationHost.text(info, R.id.album_text));
        assertEquals("1999", StationHost.text(info, R.id.year_text));
    }
}
