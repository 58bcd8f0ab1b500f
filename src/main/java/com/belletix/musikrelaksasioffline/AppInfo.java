package com.belletix.musikrelaksasioffline;

import android.content.Context;

/**
 * Facts about the app for the screens' texts.
 */
public class AppInfo {

    /** A value the screens pass back to getAppName; the app has no colour variants. */
    public static int getDefaultColor(Context context) {
        // Zero is only ever passed back to getAppName, which ignores it.
        return 0;
    }

    /** The application label; the int is not used. */
    public static String getAppName(Context context, int color) {
        // This is the label from the manifest, resolved through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
