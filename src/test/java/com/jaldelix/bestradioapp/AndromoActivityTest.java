package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen built as the stations are: its parent is the launcher that activity_000_classes names. */
    public static class Station extends AndromoActivity {
        private static final AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
            return parentReachability.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }
    }

    /** A screen whose parent is not declared in the manifest. */
    public static class Orphan extends Station {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.jaldelix.bestradioapp.Missing"};
        }
    }

    /**
     * Up (the toolbar's home item) opens the parent above the screens it started and finishes the
     * station; a parent that is not declared is not reachable, so there is no Up.
     */
    @Test
    public void upGoesToTheParent() {
        Station station = Robolectric.buildActivity(Station.class).setup().get();
        assertTrue((station.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(station).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(StationListActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(station.isFinishing());

        Orphan orphan = Robolectric.buildActivity(Orphan.class).setup().get();
        assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(orphan).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(orphan).getNextStartedActivity());
        assertFalse(orphan.isFinishing());
    }
}
