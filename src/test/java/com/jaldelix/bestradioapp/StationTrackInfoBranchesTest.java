package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The track-info branches that only some stations have: 238885 and the stations that use their
 * helper files (239382, 238101, 238110, 238111, 238119, 238120, 238122, 238124, 238125) show the tags of a file, 239381 shows
 * nothing for a file it cannot read, and the helper files take the asset that cannot be opened
 * and the missing item.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoBranchesTest {
    private static final String FILE = "http://127.0.0.1:8000/night-train.mp3";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HttpServer server;
    private StationHost host;

    @Before
    public void setUp() throws IOException {
        // The expandable stations fetch their playlist entry from http://127.0.0.1:8000.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=http://127.0.0.1:8000/stream\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8000
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        host = new StationHost();
    }

    @After
    public void tearDown() {
        host.close();
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    private Activity open(String station) {
        Activity screen = host.choose(host.launch(), app.getString(app.getResources().getIdentifier(
                station + "_activity_title", "string", app.getPackageName())));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        return screen;
    }

    /** Asks for the info of the file row, the second of every station's list. */
    private void askFileInfo(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(StationHost.chooseFromContextMenu(list.getLayoutManager().findViewByPosition(1),
                app.getString(R.string.audio_context_menu_track_info)));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void showsTheTagsOfAFile(String station) {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rails");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
        askFileInfo(open(station));
        host.runUntil("the info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Night Train", text(info, R.id.title_text));
        assertEquals("Night Band", text(info, R.id.artist_text));
        assertEquals("Rails", text(info, R.id.album_text));
        assertEquals("1987", text(info, R.id.year_text));
    }

    @Test
    public void radio238885ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238885");
    }

    @Test
    public void radio239382ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio239382");
    }

    @Test
    public void radio239381ShowsNoInfoForAFileItCannotRead() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException());
        Radio239381 screen = (Radio239381) open("Radio239381");
        askFileInfo(screen);
        host.runUntil("the end of the lookup", () -> screen.trackInfoTask == null);
        host.run();
        // Only the progress dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** Asks for the info of an asset that the app does not hold, set as the station's pending item. */
    private void showsTitleAndDescriptionOfAnAssetItCannotOpen(String station, BiConsumer<Activity, AudioItem> pending) {
        Activity screen = open(station);
        pending.accept(screen, new AudioItem("missing.mp3", "Lost Bell", "Not in the app", AudioItem.TrackType.ASSET));
        screen.showDialog(3);
        host.runUntil("the info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Lost Bell", text(info, R.id.title_text));
        assertEquals("Not in the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    private void saysSoWhenThereIsNoItemToLookUp(String station) {
        open(station).showDialog(3);
        host.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio239382ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio239382", (screen, item) -> ((Radio239382) screen).infoItem = item);
    }

    @Test
    public void radio239382SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio239382");
    }

    @Test
    public void radio238101ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238101");
    }

    @Test
    public void radio238101ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238101", (screen, item) -> ((Radio238101) screen).pendingItem = item);
    }

    @Test
    public void radio238101SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238101");
    }

    @Test
    public void radio238120ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238120");
    }

    @Test
    public void radio238120ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238120", (screen, item) -> ((Radio238120) screen).pendingItem = item);
    }

    @Test
    public void radio238120SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238120");
    }

    @Test
    public void radio238111ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238111");
    }

    @Test
    public void radio238111ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238111", (screen, item) -> ((Radio238111) screen).pendingItem = item);
    }

    @Test
    public void radio238111SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238111");
    }

    @Test
    public void radio238122ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238122");
    }

    @Test
    public void radio238122ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238122", (screen, item) -> ((Radio238122) screen).trackInfoItem = item);
    }

    @Test
    public void radio238122SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238122");
    }

    @Test
    public void radio238110ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238110");
    }

    @Test
    public void radio238110ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238110", (screen, item) -> ((Radio238110) screen).trackYearGettingInfo = item);
    }

    @Test
    public void radio238110SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238110");
    }

    @Test
    public void radio238125ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238125");
    }

    @Test
    public void radio238125ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238125", (screen, item) -> ((Radio238125) screen).trackYearGettingInfo = item);
    }

    @Test
    public void radio238125SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238125");
    }

    @Test
    public void radio238119ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238119");
    }

    @Test
    public void radio238119ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238119", (screen, item) -> ((Radio238119) screen).infoItem = item);
    }

    @Test
    public void radio238119SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238119");
    }

    @Test
    public void radio238124ShowsTheTagsOfAFile() {
        showsTheTagsOfAFile("Radio238124");
    }

    @Test
    public void radio238124ShowsTitleAndDescriptionOfAnAssetItCannotOpen() {
        showsTitleAndDescriptionOfAnAssetItCannotOpen("Radio238124", (screen, item) -> ((Radio238124) screen).pendingItem = item);
    }

    @Test
    public void radio238124SaysSoWhenThereIsNoItemToLookUp() {
        saysSoWhenThereIsNoItemToLookUp("Radio238124");
    }
}
