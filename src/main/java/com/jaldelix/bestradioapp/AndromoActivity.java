package com.jaldelix.bestradioapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate lets the subclass set its layout through
 * {@link #setContentView()}, then installs the layout's toolbar (R.id.toolbar) as the action bar
 * when {@link #isToolbarEnabled()}, with an Up arrow when {@link #isParentReachable()}. Up opens
 * the first class named by {@link #getParentClassNamesArray()}. Once the subclass has built its
 * views, the toolbar color is handed to {@link #onToolbarSwatchReady(int, int)} and, after the
 * screen is shown, {@link #onDelayedAdLoad()} is called once.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen can be opened: the first of its parent class names
     * must be an activity declared in the app's manifest, so Up never leads to a missing screen.
     */
    public static class ParentReachability {

        /**
         * @param activity an AndromoActivity
         * @param style the navigation style of the caller; the app has only the "material" one, so
         *              it does not change the answer
         * @return true if the first parent class of the activity is a declared activity
         */
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parents[0]);
            return activity.getPackageManager().resolveActivity(intent, 0) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate and onStart, so its views exist: the controls are given
     * the toolbar color (colorPrimary) with -1 for the text color, which means the subclass takes
     * it from the toolbar theme. The delayed ad load is posted to run once the screen is shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            TypedValue color = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
            onToolbarSwatchReady(color.data, -1);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the layout of the screen; called from onCreate before the subclass looks up views.
     */
    protected abstract void setContentView();

    /**
     * Shows the given string as the toolbar title, or as the window title without a toolbar.
     */
    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) after it has inflated its items with inflater.
     * The base adds no items of its own.
     *
     * @return show, whether the menu is to be displayed
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    /**
     * Handles Up (the toolbar's home item): the parent is brought to the front, above any screens
     * it started, and this screen is finished. Other items go to the super class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return true if Up may open the parent screen; none by default
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * @return the full class names of the parent screens, the direct parent first; none by default
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * @return true if the layout's toolbar is used as the action bar
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * @return true if the screen colors the window itself; the base never does
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return the event group under which analytics files this screen
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * @return the screen's title for analytics
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * @return true if the screen shows the detail of an item; station screens are not
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called once the toolbar colors are known.
     *
     * @param barColor the toolbar background color, or -1 for none
     * @param textColor the color for text and icons on it, or -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int barColor, int textColor) {
    }

    /**
     * Called once after the screen is shown, for loading ads; does nothing here.
     */
    public void onDelayedAdLoad() {
    }
}
