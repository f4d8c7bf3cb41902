/*
 * A LinearLayout that measures itself as a square by passing its width measure spec for both
 * dimensions.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make all items "square".
        int width = widthMeasureSpec, height = widthMeasureSpec;

        // The height spec from the parent is ignored entirely, so any height set in the layout has
        // no effect.
        super.onMeasure(width, height);
    }
}
