/*
 * Checks that an AudioItem put in a Bundle comes back through a Parcel with its fields and its
 * downloadable flag intact, and that TimeFormatter writes seconds as minutes and seconds.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void survivesAParcelRoundTrip() {
        AudioItem item = PlaylistTest.threeTracks("Radio1").getItem(1);
        item.artist = "Band";
        item.year = "1999";
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the bundle just written.
        parcel.setDataPosition(0);
        // Passing AudioItem's class loader lets the bundle rebuild the item when getParcelable
        // reads it.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();

        AudioItem copy = read.getParcelable("GettingTrackInfo");
        assertTrue(copy.isSameAs(item));
        assertEquals("d2", copy.description);
        assertEquals("Band", copy.artist);
        assertEquals(null, copy.album);
        assertEquals("1999", copy.year);
        assertTrue(copy.isDownloadable());
    }

    @Test
    public void formatsSecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65));
        // 3661 s is 61 min 1 s; minutes are not carried into hours.
        assertEquals("61:01", TimeFormatter.format(3661));
    }
}
