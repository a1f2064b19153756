/*
 * Makes an image view square on demand. With layout type 0 the usual measurement runs first and
 * then the height is overwritten with the measured width; the starting value -1 and any other type
 * keep the normal measurement.
 */
package com.welnemex.application.chroma.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose layout type 0 makes it square, as tall as it is wide.
 */
public class DynamicImageView extends AppCompatImageView {

    private int mLayoutType = -1;

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutType(int layoutType) {
        mLayoutType = layoutType;
        // Without this call, a changed type would only take effect at the next unrelated layout
        // pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mLayoutType == 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
