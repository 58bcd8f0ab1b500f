package com.belletix.musikrelaksasioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme or a theme overlay.
 */
public class ThemeUtils {

    /** The resource id the theme attribute holds; 0 when it is unset. */
    public static int getThemeResId(Context context, int attr) {

        // The attribute is resolved against the context's theme. The value is read before recycle,
        // which hands the array back for reuse.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context with the theme overlay applied. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {

        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Black when the theme does not set the attribute.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The theme's secondary text colour, or the given colour at about 54 % opacity. */
    public static int getTintColor(Context themed, int color) {

        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // Keeps the RGB and sets alpha to 0x8A, which is 138 of 255, about 54 %. For example
        // 0xFF336699 becomes 0x8A336699.
        int tint = a.hasValue(0) ? a.getColor(0, color) : (color & 0x00FFFFFF) | 0x8A000000;
        a.recycle();
        return tint;
    }

    /** The colour the theme attribute holds; 0 when it is unset. */
    public static int getColor(Context context, int attr) {

        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
