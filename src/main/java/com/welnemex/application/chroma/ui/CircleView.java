/*
 * Draws a filled circle in one colour, centred in the padded area, with a shadow in the colour
 * AppUtils.getContrastingColor returns for it. setColor stores both colours and invalidates.
 * onDraw reconfigures the shared paint on every pass before drawing. The initial colour is red.
 */
package com.welnemex.application.chroma.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welnemex.application.chroma.util.AppUtils;

public class CircleView extends View {

    private int mColor;
    private int mContrastingColor;
    private final Paint fillPaint = new Paint();

    public CircleView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }


    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        // A software layer is used because older Android versions do not render shadow layers on
        // non-text shapes under hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, fillPaint);
        setColor(Color.RED);
    }

    public void setColor(int color) {
        mColor = color;
        // The shadow colour is recomputed on every change so it always matches the current fill.
        mContrastingColor = AppUtils.getContrastingColor(mColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int xpad = (getPaddingLeft() + getPaddingRight());
        int ypad = (getPaddingTop() + getPaddingBottom());
        fillPaint.setShadowLayer(5.5f, 1.25f, 1.25f, mContrastingColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(3);

        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setColor(mColor);

        int innerwidth = getWidth() - xpad;
        int innerheight = getHeight() - ypad;

        // The radius is half the smaller inner side. For a 100x60 view with 10px padding on every
        // side, the inner area is 80x40, giving a radius of 20 and a centre of (50, 30). The 3px
        // stroke reaches 1.5px past this radius.
        float radius = Math.min(innerwidth, innerheight) / 2.0f;
        float xCenter = getPaddingLeft() + innerwidth / 2.0f;
        float yCenter = getPaddingTop() + innerheight / 2.0f;

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(mColor);
        canvas.drawCircle(xCenter, yCenter, radius, fillPaint);
    }
}
