/*
 * Builds small playlists through PlaylistExpander and checks the item types, the playlist's
 * starting state, and index lookups that return null or -1 when out of range. It checks how
 * advance and previous move at the ends under each repeat mode and under shuffle. It also checks
 * the difference between isSameAs, which matches separate instances with the same id, and
 * isEqualTo, which holds only for the same instance.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaldelix.bestradioapp.Playlist.AdvanceMode;
import com.jaldelix.bestradioapp.Playlist.RepeatMode;
import com.jaldelix.bestradioapp.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Shared with PlaylistFilesTest. The expected types show that "File", capitalized, is read as
     * a downloadable file, "live" as a live stream and "asset" as an asset.
     */
    static Playlist threeTracks(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Radio1/folder");
        return expander.expand(new String[] {"http://s/live", "http://s/a.mp3", "b.mp3"},
                new String[] {"Live", "Remote", "Asset"},
                new String[] {"d1", "d2", "d3"},
                new String[] {"live", "File", "asset"}).build();
    }

    @Test
    public void buildsOneItemPerArrayEntryWithItsType() {
        Playlist playlist = threeTracks("Radio1");
        assertEquals("Radio1", playlist.id);
        assertEquals("Radio1/folder", playlist.folder);
        assertEquals(3, playlist.size());
        // A new playlist has no current track (-1) and starts Stopped.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);

        AudioItem live = playlist.getItem(0);
        assertEquals("Live", live.title);
        assertEquals("d1", live.description);
        assertTrue(live.type.isLiveStream());
        assertFalse(live.isDownloadable());
        assertTrue(live.hasShareableUri());

        AudioItem remote = playlist.getItem(1);
        assertTrue(remote.isDownloadable() && remote.hasShareableUri() && !remote.isAsset());

        AudioItem asset = playlist.getItem(2);
        assertTrue(asset.isAsset());
        assertFalse(asset.isDownloadable() || asset.hasShareableUri() || asset.type.isLiveStream());

        assertEquals("b.mp3", playlist.getUri(2));
        assertEquals(2, playlist.indexOf("b.mp3"));
        // Index 3 is past the end of three items and gives null. With the current index at -1
        // there is no current item either.
        assertNull(playlist.getItem(3));
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void advanceAndPreviousAtTheEnds() {
        Playlist playlist = threeTracks("Radio1");
        playlist.setCurrentIndex(2);
        playlist.advance(AdvanceMode.MANUAL);
        // Under OFF, a manual advance on the last track stays there. Under ALL_TRACKS it wraps 2
        // to 0, and previous from 0 wraps back to 2.
        assertEquals("OFF stays on the last track", 2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.advance(AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.advance(AdvanceMode.AUTOMATIC);
        // ONE_TRACK repeats only on an AUTOMATIC advance. A MANUAL advance still moves 0 to 1, and
        // two previous calls go 1 to 0 and then stay at 0 without wrapping.
        assertEquals("an ended track repeats", 2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.advance(AdvanceMode.MANUAL);
        assertEquals("the user still moves on", 1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.OFF;
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // Under shuffle, each of 20 manual advances must land on a valid index that differs from
        // the one before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(AdvanceMode.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void sameIdAndSameInstanceAreKeptApart() {
        Playlist playlist = threeTracks("Radio1");
        Playlist reloaded = threeTracks("Radio1");
        assertTrue(playlist.isSameAs(reloaded));
        assertFalse(playlist.isEqualTo(reloaded));
        assertTrue(playlist.isEqualTo(playlist));
        assertFalse(playlist.isSameAs(threeTracks("Radio2")));
        assertFalse(playlist.isSameAs(null));

        reloaded.setCurrentIndex(1);
        AudioItem playing = reloaded.getCurrentItem();
        assertTrue(reloaded.isCurrentIndex(1));
        // indexOf finds an item from another instance with the same id, by the same matching that
        // areSame uses.
        assertEquals(1, playlist.indexOf(playing));
        assertTrue(AudioItem.areSame(playlist.getItem(1), playing));
        assertFalse(AudioItem.areSame(playlist.getItem(0), playing));
        assertFalse(AudioItem.areSame(null, playing));
        assertFalse(playing.isSameAs(AudioItem.empty()));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }
}
