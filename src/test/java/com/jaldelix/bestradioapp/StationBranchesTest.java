package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * The branches that one station has of its own: what 238103, 238104 and 238883 do when a live
 * stream's status page cannot be read (the server answers 404), 239381's file that cannot be
 * read, the cache sync that 238102 runs each time it connects to the cache service, and
 * 238100's ringtone, which its own flag keeps off.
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

    /**
     * Radio238100 keeps the ringtone off with its own flag (ringtoneAllowed), as every station
     * does; the test turns it on to run the station's path: the storage permission is asked for,
     * and once it is granted the asset becomes the ringtone.
     */
    @Test
    public void radio238100SetsAnAssetAsRingtoneOnceThePermissionIsGranted() throws Exception {
        Activity screen = host.openStation("Radio238100");
        Field allowed = Radio238100.class.getDeclaredField("ringtoneAllowed");
        allowed.setAccessible(true);
        allowed.set(screen, true);
        AudioListAdapter adapter = StationHost.adapter(screen);
        int asset = 0;
        while (adapter.getItem(asset).type != AudioItem.TrackType.ASSET) {
            asset++;
        }
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(StationHost.chooseFromContextMenu(host.row(screen, asset), app.getString(R.string.audio_context_menu_ringtone)));
        host.run();
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, permission,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
             InputStream file = app.getAssets().open(
                     "Radio238100/radio_playlist_813003_740234_238100/" + adapter.getItem(asset).uri)) {
            assertArrayEquals(file.readAllBytes(), in.readAllBytes());
        }
    }
}
