/*
 * Checks that AspectRatioImageView, given a 200x100 drawable, sizes itself in each aspect mode
 * from the one dimension its parent fixes.
 */
package com.belletix.musikrelaksasioffline;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void measuresToTheDrawableRatio() {
        // 200x100 drawable: width mode derives the height from the width, height mode the reverse.
        AspectRatioImageView byWidth = view("width");
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A width of 300 with a 2:1 drawable gives a height of 300 × 100 / 200 = 150, and the
        // UNSPECIFIED height spec puts no cap on it.
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height");
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The width follows the fixed height of 300: 300 × 200 / 100 = 600, which stays under the
        // AT_MOST limit of 1000.
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }

    /**
     * Sets aspectMode through a built attribute set, as a layout would, and gives the view a
     * ShapeDrawable whose size is set to 200x100 by hand.
     */
    private AspectRatioImageView view(String aspectMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, aspectMode).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }
}
