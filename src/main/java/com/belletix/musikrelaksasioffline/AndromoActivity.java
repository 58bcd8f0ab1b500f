package com.belletix.musikrelaksasioffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view and the theme's action bar in onCreate and leaves
 * the rest of the lifecycle to the screens. No palette, ads or analytics (the hooks for them do
 * nothing).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate, so views exist right after super.onCreate. */
    protected abstract void setContentView();

    /** True shows the Up arrow in the action bar. */
    protected abstract boolean isParentReachable();

    /** Class names of the candidate parent screens. */
    public abstract String[] getParentClassNamesArray();

    /**
     * This class never reads it.
     */
    protected abstract boolean isDetailActivity();

    /** True sets up the action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * This class never reads it and applies no window colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * This class never reads it; it sends no analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * This class never reads it.
     */
    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run first so that the AppCompat theme and delegate exist before the
        // layout is set and the action bar is asked for.
        super.onCreate(savedInstanceState);

        setContentView();

        // The action bar is read only after setContentView, so a toolbar from the layout can
        // already be in place.
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme gives no action bar, for example a
            // NoActionBar theme.
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Colours of the action bar once known; -1 means "no colour". Without a palette the base never
     * calls it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Ads are not shown, so the base never calls it. */
    public void onDelayedAdLoad() {
    }

    /** Sets the action-bar title. */
    protected void setToolbarTitle(int stringRes) {

        // Without an action bar the window title takes the text instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(stringRes);
        else
            setTitle(stringRes);
    }

    /** The base has no items of its own, so nothing is added; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {

        // Returning true keeps the menu shown even when it has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up only finishes this screen, which returns to whatever screen is below it in the task.
        // No parent is started.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to: one of its parent class names must name a
     * loadable Activity class other than the screen itself.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String themeFamily) {

            // The cast requires every caller to be an AndromoActivity; any other Activity throws
            // ClassCastException.
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null)
                return false;
            for (String name : names) {
                // Null and empty entries are skipped, so a blank array slot never counts as a
                // parent.
                if (name == null || name.length() == 0)
                    continue;
                try {
                    // Names must be fully qualified. Loading a class this way also runs its static
                    // initializer.
                    Class<?> parent = Class.forName(name);
                    // A screen that lists itself is not a parent, so it gets no Up arrow from that
                    // entry.
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass())
                        return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app: not a parent
                }
            }
            // A null array, an empty array or only unloadable names all give false.
            return false;
        }
    }
}
