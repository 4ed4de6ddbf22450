package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
     * A parent that is not declared is not reachable, so there is no Up (the stations' Up to the
     * launcher is a job test).
     */
    @Test
    public void noUpToAParentThatIsNotDeclared() {
        Orphan orphan = Robolectric.buildActivity(Orphan.class).setup().get();
        assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(orphan).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(orphan).getNextStartedActivity());
        assertFalse(orphan.isFinishing());
    }
}
