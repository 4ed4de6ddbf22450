package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The stations that show the tags of a file in their track info (the others leave artist, album
 * and year blank): the tags read from a remote file appear in the dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileTagsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio238108"}, {"Radio238109"}, {"Radio238112"}, {"Radio238114"}});
    }

    private final String station;
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HttpServer server;
    private StationHost host;

    public FileTagsTest(String station) {
        this.station = station;
    }

    @After
    public void tearDown() {
        host.close();
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    @Test
    public void showsTheTagsOfARemoteFile() throws IOException {
        // The station's playlist entry is fetched from http://127.0.0.1:8000, which this server
        // answers.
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
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        host = new StationHost();
        Activity screen = host.choose(host.launch(), app.getPackageManager().resolveActivity(
                new Intent().setClassName(app, app.getPackageName() + "." + station), 0).loadLabel(app.getPackageManager()));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("the station's list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        int file = 0;
        while (adapter.getItem(file).type != AudioItem.TrackType.FILE) {
            file++;
        }
        DataSource source = DataSource.toDataSource(adapter.getItem(file).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Night Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Trains");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        host.run();
        assertTrue(StationHost.chooseFromContextMenu(list.getLayoutManager().findViewByPosition(file),
                app.getString(R.string.audio_context_menu_track_info)));
        host.runUntil("the track info", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(adapter.getItem(file).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Night Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Late Trains", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }
}
