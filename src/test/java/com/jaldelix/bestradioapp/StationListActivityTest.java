/*
 * Checks under Robolectric that StationListActivity lists registered activities by their labels,
 * and that clicking an entry starts that activity. Two activities are added to the shadow package
 * manager, and only then is the activity built and set up. The entry to click is found by its
 * title among the collected adapter items.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
            // Registering each ActivityInfo makes it visible to package-manager queries, with
            // nonLocalizedLabel as its label, so for example "Radio 238100" is the title expected
            // in the list.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        }
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView list = activity.getListView();
        // The manifest declares stations of its own, so the two are looked for among them.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are compared through toString, so adapter items must render as their label.
            titles.add(list.getAdapter().getItem(i).toString());
        }
        assertTrue(titles.containsAll(Arrays.asList("Radio 238100", "Radio 238102")));

        // The click uses the title's index rather than a fixed position, since the manifest's own
        // entries can come before it.
        shadowOf(list).performItemClick(titles.indexOf("Radio 238102"));
        // The started intent must name the Radio238102 class in this app's package.
        assertEquals(new ComponentName(activity, "com.jaldelix.bestradioapp.Radio238102"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
