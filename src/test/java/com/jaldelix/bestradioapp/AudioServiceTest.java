/*
 * Tests AudioService by calling onStartCommand directly with play, pause, stop and next intents,
 * and by running the main looper after each call so that preparation and broadcasts finish before
 * the asserts. The receiver logs state, now-playing text and error broadcasts into heard as tagged
 * strings, and the tests check that log together with the service's state and the playlist's
 * state. ShadowMediaPlayer is given a 60-second track for both uris, and one test replaces the
 * song's entry with one that fails during playback.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.jaldelix.bestradioapp";
    /**
     * The notification must open this class (805), and the last test builds the playlist manager's
     * class and action names from it.
     */
    private static final String STATION = P + ".Radio238100";

    private final List<String> heard = new ArrayList<>();
    /**
     * A FILE track with a title, and a LIVE track without one, whose uri then serves as its
     * now-playing text (828).
     */
    private final AudioItem song = new AudioItem("http://radio.test/song.mp3", "Song", null, AudioItem.TrackType.FILE);
    private final AudioItem live = new AudioItem("http://radio.test/live", null, null, AudioItem.TrackType.LIVE);
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Logs "STATE:<state>", "TEXT:<text>" and "ERROR:<message>" as the stations would see them.
        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        filter.addAction(P + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + ".broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("STATE_CHANGED")) {
                    heard.add("STATE:" + intent.getStringExtra(P + ".extra.STATE"));
                } else if (action.endsWith("TEXT_CHANGED")) {
                    heard.add("TEXT:" + intent.getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
                } else {
                    heard.add("ERROR:" + intent.getStringExtra(P + ".extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so preparing
        // completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist(STATION, "", new ArrayList<>(Arrays.asList(song, live)));
        service.setPlaylist(playlist);
    }

    /**
     * An index of -1 leaves out the TRACK_INDEX extra, as pause, stop and next do; every call uses
     * startId 1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index != -1) {
            intent.putExtra(P + ".extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnItemInTheForegroundWithItsTitle() {
        send(service.getPlayAction(), 0);

        assertEquals(Arrays.asList("STATE:Preparing", "TEXT:Song", "STATE:Playing"), heard);
        assertTrue(service.isPlaying());
        assertSame(song, service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Song", service.getNowPlayingText());
        // Unwraps the PendingIntent of the last foreground notification into the Intent it would
        // send.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(STATION, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesStopsAndMovesToTheNextTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Play with the same index resumes the same item object.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertSame(song, service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals("No track", service.getNowPlayingText());

        heard.clear();
        // Next after a stop starts index 1, the live item, and goes through Preparing again.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // Without a title the uri is the now-playing text.
        assertEquals(Arrays.asList("STATE:Preparing", "TEXT:" + live.uri, "STATE:Playing"), heard);
    }

    @Test
    public void stopsAndReportsAnErrorWhenThePlayerFails() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error is scheduled 500 ms into playback; idleFor(1 s) runs the looper past that
        // point. The new entry replaces the earlier one for the song's uri.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.uri), broken);

        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(service.isStopped());
        assertEquals("ERROR:Unable to play Song", heard.get(heard.size() - 1));
    }

    @Test
    public void playsAfterADownloadOnceTheManagerHasLoadedThePlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        // The current playlist belongs to another station and is empty, so a play request for
        // STATION with index 1 first makes the service send the pending load intent, which shows
        // up as the next started service (856).
        service.setPlaylist(new Playlist(P + ".Radio238102", "", new ArrayList<AudioItem>()));
        Intent load = new Intent(STATION + ".PlaylistManager.action.LOAD").setClassName(context, STATION + "_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + ".extra.TRACK_INDEX", 1)
                .putExtra(P + ".extra.PLAYLIST_ID", STATION)
                .putExtra(P + ".extra.PLAYLIST_MANAGER_PREFIX", STATION + ".PlaylistManager.")
                .putExtra(P + ".extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getAction(), shadowOf((Application) context).getNextStartedService().getAction());

        // The manager hands over the playlist on its worker thread, then broadcasts that it loaded.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(STATION + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertSame(live, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
