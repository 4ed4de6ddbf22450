/*
 * Runs the same user-level jobs against every station found in the manifest, with one
 * parameterized run per station. Before each test a fresh StationHost serves the stations' data
 * and opens the station from the launcher, so every test starts with its list filled. Tests drive
 * the controls, row context menus and toolbar menu, then check the screen, AudioService,
 * AudioCacheService, dialogs, toasts and server request counts. Tests whose menu item a station
 * lacks return early and pass. tearDown closes the host, which destroys the screens and services
 * and stops the server.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs of every station that the launcher lists, each started as a user starts it: the
 * launcher is opened and the station's title tapped. The stations' data points at
 * http://127.0.0.1:8000, which StationHost's server answers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The stations the launcher lists: every activity that the manifest declares, but the
     * launcher itself.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        // One single-element row per station; the runner passes each element to the constructor
        // and uses it as the test name.
        List<Object[]> stations = new ArrayList<>();
        // The manifest is read from a path relative to the working directory, so the tests must
        // run from the module directory.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // An activity with any intent-filter is skipped, so only activities declared without
            // one become parameters.
            if (activity.getElementsByTagName("intent-filter").getLength() == 0) {
                // Drops the first character of a relative name such as ".Radio238100", giving the
                // simple class name that openStation and the resource names use.
                stations.add(new Object[] {activity.getAttribute("android:name").substring(1)});
            }
        }
        return stations;
    }

    /**
     * Simple class name of the station, also the prefix of its string and array resources.
     */
    private final String station;
    private final Context app = RuntimeEnvironment.getApplication();
    private StationHost host;
    /**
     * Replaced when a test reopens the station, so later helpers act on the live screen.
     */
    private Activity screen;

    public StationJobsTest(String station) {
        this.station = station;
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

    /**
     * Looks up the array named station plus suffix, such as "Radio238100_track_titles"; a missing
     * array gives id 0, and getStringArray then throws.
     */
    private String[] array(String suffix) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(station + suffix, "array", app.getPackageName()));
    }

    /**
     * Read again on every call, since the adapter belongs to whichever screen is current.
     */
    private AudioListAdapter adapter() {
        return StationHost.adapter(screen);
    }

    /** The position of the first track of the type (with the title, if one is given) in the list. */
    private int first(AudioItem.TrackType type, String... title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = adapter().getItem(i);
            if (item.type == type && (title.length == 0 || title[0].equals(item.title))) {
                return i;
            }
        }
        throw new AssertionError(station + " lists no " + type + " track");
    }

    /**
     * Scrolls the row into view and runs the host, so the returned view is laid out.
     */
    private View row(int position) {
        return host.row(screen, position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Running the host after the click starts any services the click asked for and lets posted UI
     * updates happen before the caller checks views.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void opensAndListsItsTracks() {
        // The toolbar must show the station's own string resource named station +
        // "_activity_title".
        assertEquals(app.getString(app.getResources().getIdentifier(station + "_activity_title", "string",
                app.getPackageName())), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // A playlist entry is replaced by the streams that its file lists.
        String[] titles = array("_track_titles");
        // Titles and types are parallel arrays: entry i of one belongs with entry i of the other.
        String[] types = array("_track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // The served radio.pls lists one stream, so each playlist entry becomes exactly one
            // row titled PLAYLIST_STREAM.
            expected.add(types[i].equalsIgnoreCase("playlist") ? StationHost.PLAYLIST_STREAM : titles[i]);
        }
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Takes the first visible TextView of each row, in layout order, as the row's title.
            listed.add(StationHost.texts(row(i)).get(0));
        }
        // Comparing whole lists also checks the row count and order against the arrays.
        assertEquals(expected, listed);
    }

    @Test
    public void playsPausesAndStopsFromTheControls() {
        // Stopping first puts the player in a known state, whatever the station did on opening.
        click(R.id.stop);
        host.runUntil("stopped", () -> shown(R.id.play));
        click(R.id.play);
        host.runUntil("playing", () -> shown(R.id.pause) && !shown(R.id.play));
        AudioItem playing = host.service(AudioService.class).getCurrentItem();
        assertEquals(playing.title, text(R.id.track_title));
        // Advances the main looper's clock by two seconds, so the elapsed-time label must read
        // "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        host.runUntil("paused", () -> shown(R.id.play) && !shown(R.id.pause));
        assertTrue(host.service(AudioService.class).isPaused());
        assertEquals(playing.title, text(R.id.track_title));

        click(R.id.stop);
        // Waits on the service itself, not the buttons, before checking that the time resets to
        // "0:00".
        host.runUntil("stopped", () -> host.service(AudioService.class).isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void movesToTheNextAndPreviousTrackFromTheControls() {
        AudioService player = host.service(AudioService.class);
        // The station starts playing without a click, so the test only waits for it.
        host.runUntil("playing", () -> player.isPlaying());
        int index = player.getPlaylist().getCurrentIndex();
        click(R.id.next);
        // Next must move exactly one step from the index read before the click, for example from 0
        // to 1.
        host.runUntil("the next track", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index + 1);
        assertEquals(adapter().getItem(index + 1).title, text(R.id.track_title));
        click(R.id.prev);
        host.runUntil("the previous track", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index);
        assertEquals(adapter().getItem(index).title, text(R.id.track_title));
    }

    @Test
    public void keepsThePausedTrackWhenLeftAndOpenedAgain() {
        AudioService player = host.service(AudioService.class);
        host.runUntil("playing", () -> player.isPlaying());
        // The index expected after one Next, kept to check that a reopened station leaves the
        // paused track as it is.
        int index = player.getPlaylist().getCurrentIndex() + 1;
        click(R.id.next);
        host.runUntil("the next track", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == index);
        click(R.id.pause);
        host.runUntil("paused", () -> player.isPaused());
        // Back finishes and destroys the screen and removes it from the host, so close does not
        // destroy it a second time.
        host.back(screen);
        host.run();
        // Nothing of the screen runs on, such as the blinking of the paused time.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Left again before the player service connects: no binding is left behind.
        host.openAndLeaveAtOnce(station);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // Opened again from the launcher, the station leaves the paused track as it is.
        screen = host.openStation(station);
        host.run();
        // The service outlives the screens, so its playlist index and paused state show whether
        // the new screen changed them.
        assertEquals(index, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPaused());
    }

    @Test
    public void goesUpToTheLauncher() {
        // The toolbar's home item must start the launcher with CLEAR_TOP and finish the station.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsTheSongOnAirOfALiveStream() {
        // The served status page ends with SONG_ON_AIR, which the dialog shows below the stream
        // title after two line separators.
        int live = first(AudioItem.TrackType.LIVE);
        host.askTrackInfo(screen, live);
        Dialog info = host.dialogWith(R.id.title_text);
        assertEquals(adapter().getItem(live).title + System.lineSeparator() + System.lineSeparator()
                + StationHost.SONG_ON_AIR, StationHost.text(info, R.id.title_text));
        // The status line begins with the online-status string; what follows it is not checked.
        assertTrue(StationHost.text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void asksAFailedStatusPageOfALiveStreamOnlyOnce() {
        // Removing the page makes /7.html answer 404 from here on.
        host.serve("/7.html", null);
        int live = first(AudioItem.TrackType.LIVE);
        host.askTrackInfo(screen, live);
        // The failed lookup ends by removing its progress dialog (3), with or without the info.
        host.runUntil("the failed lookup",
                () -> host.requests("/7.html") > 0 && shadowOf(screen).getDialogById(3) == null);
        // Dismisses whatever the failed lookup left showing, so dialogWith later finds only the
        // new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // The count after the failure; the second lookup must not raise it.
        int asked = host.requests("/7.html");
        host.askTrackInfo(screen, live);
        Dialog info = host.dialogWith(R.id.title_text);
        assertEquals(asked, host.requests("/7.html"));
        // With the page known to fail, the dialog shows only the stream's title and no song.
        assertEquals(adapter().getItem(live).title, StationHost.text(info, R.id.title_text));
    }

    @Test
    public void showsTheInfoOfAnAsset() {
        // first is called twice with the same type and returns the same position both times.
        AudioItem asset = adapter().getItem(first(AudioItem.TrackType.ASSET));
        host.askTrackInfo(screen, first(AudioItem.TrackType.ASSET));
        Dialog info = host.dialogWith(R.id.title_text);
        assertEquals(asset.title, StationHost.text(info, R.id.title_text));
        assertEquals(asset.description, StationHost.text(info, R.id.description_text));
        // An asset has no status page, so its dialog hides the status line.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesWhatPlays() {
        // A station without the share action in its menu has it switched off.
        if (StationHost.menuItem(screen, R.id.share) == null) {
            // Returning passes the test, since the station has no share action to check.
            return;
        }
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying());
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        // The share intent is captured, not run, so its action and text are read straight from it.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text must begin with listening_to formatted with the service's now-playing text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to,
                host.service(AudioService.class).getNowPlayingText())));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndSavesIt() {
        // A station whose data has no playlist entry builds its list at once and has no refresh.
        if (StationHost.menuItem(screen, R.id.refresh) == null) {
            return;
        }
        // The station saves its expanded playlist to station + "_playlist.json" in the app's files
        // directory.
        File saved = app.getFileStreamPath(station + "_playlist.json");
        // The first save must exist before it is deleted, so the file that appears next can only
        // come from the refresh.
        host.runUntil("the first save", saved::exists);
        assertTrue(saved.delete());
        int fetches = host.requests("/radio.pls");
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item carries an action view while the refresh runs and none once it ends.
        assertNotNull(StationHost.menuItem(screen, R.id.refresh).getActionView());
        host.runUntil("the save", saved::exists);
        host.runUntil("the end of the refresh",
                () -> StationHost.menuItem(screen, R.id.refresh).getActionView() == null);
        // One refresh fetches the playlist file exactly once more.
        assertEquals(fetches + 1, host.requests("/radio.pls"));
        // The list shows the stream that the playlist file lists.
        first(AudioItem.TrackType.LIVE, StationHost.PLAYLIST_STREAM);
    }

    @Test
    public void shufflesAndRepeats() {
        // Waits until the player holds a playlist, since the shuffle and repeat modes are read
        // back from it.
        host.runUntil("the playlist handed to the player",
                () -> host.service(AudioService.class).getPlaylist() != null);
        // Each indicator click toggles a mode in the service and shows a toast naming the new
        // mode.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        // Repeat cycles one step per click: ONE_TRACK here, then ALL_TRACKS, then OFF below.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getPlaylist().repeatMode);

        AudioService player = host.service(AudioService.class);
        // A playlist expanded again keeps both modes.
        if (StationHost.menuItem(screen, R.id.refresh) != null) {
            // The current playlist object is kept, so the wait can spot the new one that the
            // refresh hands to the player.
            Playlist before = player.getPlaylist();
            ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            host.runUntil("the expanded playlist handed to the player", () -> player.getPlaylist() != before);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        }

        // Checked after any refresh, so the toggles act on the playlist the player now holds.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    @Test
    public void downloadsAFileIntoTheCacheAndDeletesIt() throws IOException {
        // The first FILE row's URL points at /night-train.mp3, which the host serves from the
        // stubs file.
        int file = first(AudioItem.TrackType.FILE);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = adapter().getItem(file).uri;
        assertTrue(StationHost.chooseFromContextMenu(row(file), app.getString(R.string.audio_context_menu_download)));
        host.runUntil("the download", () -> cache.isInCache(uri));
        File cached = new File(cache.getFilePath(cache.getCacheItem(uri).fileName));
        // The cached file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/night-train.mp3")), Files.readAllBytes(cached.toPath()));

        assertTrue(StationHost.chooseFromContextMenu(row(file), app.getString(R.string.audio_context_menu_delete)));
        // The file goes on a worker thread; the cache entry is cleared after it, on the main thread.
        host.runUntil("the delete", () -> !cache.isInCache(uri));
        // The delete removes both the cache entry and the file on disk.
        assertFalse(cached.exists());
    }

    @Test
    public void keepsADownloadedFileCachedWhenItComesBackOnMobileData() {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // Makes mobile data the active network, the case in which the station's cache sync must
        // keep a downloaded file.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        int file = first(AudioItem.TrackType.FILE);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = adapter().getItem(file).uri;
        assertTrue(StationHost.chooseFromContextMenu(row(file), app.getString(R.string.audio_context_menu_download)));
        host.runUntil("the download", () -> cache.isInCache(uri));

        // The station syncs the cache when it connects to it again; AsyncTask runs its tasks one
        // after another, so the marker runs once the sync is done.
        host.leaveAndComeBack(screen);
        // Runs the services started on coming back and lets the station connect to the cache
        // service and start its sync.
        host.run();
        AtomicBoolean synced = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> synced.set(true));
        host.runUntil("the cache sync", synced::get);
        // The entry stays cached after the sync has run on mobile data.
        assertTrue(cache.isInCache(uri));
    }

    @Test
    public void downloadsAFileAndThenPlaysIt() {
        int file = first(AudioItem.TrackType.FILE);
        AudioService player = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = adapter().getItem(file).uri;
        host.runUntil("another track playing", () -> player.isPlaying());
        // Another track plays first, so download-and-play has to switch the player to the file.
        assertTrue(player.getPlaylist().getCurrentIndex() != file);
        assertTrue(StationHost.chooseFromContextMenu(row(file), app.getString(R.string.audio_context_menu_download_and_play)));
        host.runUntil("the download", () -> cache.isInCache(uri));
        // The file plays only once it is cached, and the player's index must then point at its
        // row.
        host.runUntil("the file playing", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == file);
        assertEquals(adapter().getItem(file).title, text(R.id.track_title));
    }
}
