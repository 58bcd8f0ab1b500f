/*
 * Sizes an ImageView from its drawable's aspect ratio, filling the space the measure spec gives
 * along the chosen axis or axes. The constructor reads a mode bit field, an optional ancestor id
 * and two ratios from XML. onMeasure first caps the space by that ancestor's size times the
 * ratios, then derives the dependent size from the drawable's intrinsic size and passes it to
 * super as an EXACTLY spec. With no drawable, no usable intrinsic size or no mode bits, ImageView
 * measures as usual.
 */
package com.belletix.musikrelaksasioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so values a theme supplies for these
        // attributes apply too.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit field; 0 disables both ratios, so onMeasure then defers entirely to
        // ImageView.
        int useWidthAndHeightRatio = typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);

        // bit 1: scale by width, bit 2: scale by height
        useWidthRatio = (useWidthAndHeightRatio & 1) == 1;
        // Mode 3 sets both bits and selects the fit-inside branch of onMeasure.
        useHeightRatio = (useWidthAndHeightRatio & 2) == 2;

        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0, and onMeasure ignores the reference view while both stay at
        // 1.0, even when referenceView is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int totalHorizontalPadding = getPaddingLeft() + getPaddingRight();
        int totalVerticalPadding = getPaddingTop() + getPaddingBottom();

        // The padding is removed here, so every later size is padding-free and the padding is
        // added back only when a spec is built.
        double maxAllowedWidth = MeasureSpec.getSize(widthMeasureSpec) - totalHorizontalPadding;
        double maxAllowedHeight = MeasureSpec.getSize(heightMeasureSpec) - totalVerticalPadding;

        if (referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View refView;
            ViewParent parent = getParent();
            // walk up the ancestors looking for the reference view
            while (parent instanceof View) {
                refView = (View) parent;
                // Only ancestors are searched. The first one with a matching id ends the walk,
                // even if it has no layout params; reaching a parent that is not a View ends it
                // with no cap.
                if (refView != null && refView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit positive pixel size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the ancestor's last measured size.
                        int refViewLayoutWidth = layoutParams != null && layoutParams.width > 0 ? layoutParams.width : refView.getMeasuredWidth();
                        // Example: ancestor width 600, widthRatio 0.5 and horizontal padding 20
                        // give 280, so a spec width of 500 (480 after padding) is cut to 280.
                        double referenceWidth = refViewLayoutWidth * this.widthRatio - totalHorizontalPadding;
                        int refViewLayoutHeight = layoutParams != null && layoutParams.height > 0 ? layoutParams.height : refView.getMeasuredHeight();
                        double referenceHeight = refViewLayoutHeight * this.heightRatio  - totalVerticalPadding;

                        // The reference can only shrink the space, and a non-positive result is
                        // ignored.
                        if (referenceWidth > 0 && maxAllowedWidth > referenceWidth) {
                            maxAllowedWidth = referenceWidth;
                        }

                        if (referenceHeight > 0 && maxAllowedHeight > referenceHeight) {
                            maxAllowedHeight = referenceHeight;
                        }
                    }
                    break;
                } else {
                    parent = refView.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (this.useWidthRatio && this.useHeightRatio) {
            double intrinsicDrawableWidth = drawable.getIntrinsicWidth();
            double intrinsicDrawableHeight = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1 and fall through to the default
            // measurement.
            if (intrinsicDrawableWidth > 0 && intrinsicDrawableHeight > 0) {
                double scaleFactorWidth = Math.abs(maxAllowedWidth / intrinsicDrawableWidth);
                double scaleFactorHeight = Math.abs(maxAllowedHeight / intrinsicDrawableHeight);
                // The smaller factor keeps the whole drawable inside the box: a 200x100 drawable
                // in 400x300 gives factors 2 and 3, so scale 2 and a 400x200 image. Adding 0.5
                // before the int cast rounds to the nearest pixel.
                double scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
                int width = (int)(intrinsicDrawableWidth * scaleFactor + 0.5);
                int height = (int)(intrinsicDrawableHeight * scaleFactor + 0.5);
                int widthProportional = width + totalHorizontalPadding;
                int heightProportional = height + totalVerticalPadding;

                super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthProportional , View.MeasureSpec.EXACTLY), 
                    View.MeasureSpec.makeMeasureSpec(heightProportional, View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.useWidthRatio) {
            double intrinsicDrawableWidth = drawable.getIntrinsicWidth();
            if (intrinsicDrawableWidth > 0) {
                // The width comes from the spec and the height from the drawable: 300 of width
                // with a 200x100 drawable gives height 150, forced with EXACTLY.
                int heightProportional = (int)(0.5 + maxAllowedWidth * drawable.getIntrinsicHeight() / intrinsicDrawableWidth);
                int heightProportionalWithPadding = heightProportional + totalVerticalPadding;
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightProportionalWithPadding , View.MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.useHeightRatio) {
            double intrinsicDrawableHeight = drawable.getIntrinsicHeight();
            if (intrinsicDrawableHeight > 0) {
                // This mirrors the width case: 100 of height with a 200x100 drawable gives width
                // 200.
                int widthProportional = (int)(0.5 + maxAllowedHeight * drawable.getIntrinsicWidth() / intrinsicDrawableHeight);
                int widthProportionalWithPadding = widthProportional + totalHorizontalPadding;
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(widthProportionalWithPadding , View.MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
