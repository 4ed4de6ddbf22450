package com.jaldelix.bestradioapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The cache sync that a station starts each time it connects to the cache service, here
 * Radio238102's: when the user comes back to the station, an entry left DOWNLOADED whose file is
 * gone is set back to NONE.
 */
@RunWith(RobolectricTestRunner.class)
public class StationCacheSyncTest {
    private static final String FILE = "http://127.0.0.1:8000/night-train.mp3";

    @Test
    public void aDownloadedEntryWithoutItsFileIsResetWhenTheStationConnectsAgain() {
        StationHost host = new StationHost();
        ActivityController<Radio238102> station = Robolectric.buildActivity(Radio238102.class).setup();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus(FILE, CacheItem.CacheState.DOWNLOADED);

        station.pause().stop().restart().resume();
        host.runUntil("the entry reset", () -> cache.getCacheItem(FILE).state == CacheItem.CacheState.NONE);
        station.pause().stop().destroy();
        host.close();
    }
}
