package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The branches that one station has of its own: what 238103, 238104 and 238883 do when a live
 * stream's status page cannot be read (the server answers 404), 239381's file that cannot be
 * read, and the cache sync that 238102 runs each time it connects to the cache service.
 */
@RunWith(RobolectricTestRunner.class)
public class StationBranchesTest {
    private StationHost host;

    @Before
    public void setUp() throws IOException {
        host = new StationHost();
        host.serveStationData();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void radio238103DoesNotAskABadStatusPageAgain() {
        host.serve("/7.html", null);
        Activity screen = host.openStation("Radio238103");
        for (int ask = 1; ask <= 2; ask++) {
            host.askTrackInfo(screen, 0);
            Dialog info = host.dialogWith(R.id.title_text);
            // Only the stream's own title, with no song on air.
            assertEquals(StationHost.adapter(screen).getItem(0).title, StationHost.text(info, R.id.title_text));
            info.dismiss();
        }
        assertEquals(1, host.requests("/7.html"));
    }

    @Test
    public void radio238104ClosesTheProgressWithoutTrackInfo() {
        host.serve("/7.html", null);
        Activity screen = host.openStation("Radio238104");
        host.askTrackInfo(screen, 0);
        assertNotNull(shadowOf(screen).getDialogById(3));
        // The progress dialog (id 3) is removed once the page has failed.
        host.runUntil("the progress to close", () -> shadowOf(screen).getDialogById(3) == null);
        host.run();
        assertEquals(1, host.requests("/7.html"));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void radio238883ShowsNothingForAStreamWhosePageFailsAndDoesNotAskItAgain() {
        host.serve("/7.html", null);
        Radio238883 screen = (Radio238883) host.openStation("Radio238883");
        AudioItem stream = StationHost.adapter(screen).getItem(0);
        host.askTrackInfo(screen, 0);
        host.runUntil("the end of the lookup", () -> screen.trackInfoTask == null);
        host.run();
        assertEquals(stream.uri, screen.lastBadTrackInfoHtml);
        // The last dialog shown is still the progress, not the track info.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        host.askTrackInfo(screen, 0);
        Dialog info = host.dialogWith(R.id.title_text);
        assertEquals(stream.title, StationHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, host.requests("/7.html"));
    }

    @Test
    public void radio239381ShowsNoInfoForAFileItCannotRead() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8000/night-train.mp3"),
                new IllegalArgumentException());
        Radio239381 screen = (Radio239381) host.openStation("Radio239381");
        host.askTrackInfo(screen, 1);
        host.runUntil("the end of the lookup", () -> screen.trackInfoTask == null);
        host.run();
        // Only the progress dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void radio238102ResetsADownloadedEntryWithoutItsFileWhenItConnectsToTheCacheAgain() {
        Activity screen = host.openStation("Radio238102");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String file = StationHost.adapter(screen).getItem(1).uri;
        cache.setStatus(file, CacheItem.CacheState.DOWNLOADED);

        host.leaveAndComeBack(screen);
        host.runUntil("the entry reset", () -> cache.getCacheItem(file).state == CacheItem.CacheState.NONE);
    }
}
