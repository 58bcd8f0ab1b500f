package com.belletix.musikrelaksasioffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: the app shows no ads. The screens still call it where an ad would be placed.
 */
public class AdManager {

    /** Hides the ad space, if the screen has one. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        // A null layout is accepted, for screens that have no ad space.
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    /**
     * There is no ad state to clear, so this does nothing.
     */
    public static void reset() {
    }
}
