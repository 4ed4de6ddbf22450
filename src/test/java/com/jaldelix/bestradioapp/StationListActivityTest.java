package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

    /** The launcher lists the declared stations by title, and a tap opens the chosen one. */
    @Test
    public void listsStationsAndOpensTheChosenOne() {
        for (String n : new String[] {"238100", "238102"}) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = RuntimeEnvironment.getApplication().getPackageName();
            info.name = "com.jaldelix.bestradioapp.Radio" + n;
            info.nonLocalizedLabel = "Radio " + n;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        }
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Radio 238102", list.getAdapter().getItem(1).toString());

        shadowOf(list).performItemClick(1);
        assertEquals(new ComponentName(activity, "com.jaldelix.bestradioapp.Radio238102"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
