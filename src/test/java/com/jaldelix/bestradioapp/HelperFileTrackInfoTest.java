package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The track info of the stations that look it up through their helper files ($15..$18): an
 * asset that cannot be opened still shows its title and description, and no item to look up
 * ends in a toast. The item that a station's dialog looks up is held in its own field, named
 * here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HelperFileTrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio238101", "pendingItem"}, {"Radio238110", "trackYearGettingInfo"},
            {"Radio238111", "pendingItem"}, {"Radio238119", "infoItem"}, {"Radio238120", "pendingItem"},
            {"Radio238122", "trackInfoItem"}, {"Radio238124", "pendingItem"},
            {"Radio238125", "trackYearGettingInfo"}, {"Radio239382", "infoItem"}});
    }

    private final String station;
    private final String pendingItemField;
    private StationHost host;
    private Activity screen;

    public HelperFileTrackInfoTest(String station, String pendingItemField) {
        this.station = station;
        this.pendingItemField = pendingItemField;
    }

    @Before
    public void setUp() throws IOException {
        host = new StationHost();
        host.serveStationData();
        screen = host.openStation(station);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTitleAndDescriptionOfAnAssetItCannotOpen() throws ReflectiveOperationException {
        screen.getClass().getDeclaredField(pendingItemField).set(screen,
                new AudioItem("missing.mp3", "Lost Bell", "Not in the app", AudioItem.TrackType.ASSET));
        screen.showDialog(3);
        Dialog info = host.dialogWith(R.id.title_text);
        assertEquals("Lost Bell", StationHost.text(info, R.id.title_text));
        assertEquals("Not in the app", StationHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void saysSoWhenThereIsNoItemToLookUp() {
        screen.showDialog(3);
        host.run();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }
}
