/*
 * Draws a three-quarter arc whose start angle follows elapsed time. setAnimation records the frame
 * and cycle lengths and a start time, then posts a runnable that invalidates the view and reposts
 * itself every frameMillis. onDraw turns the time since the start, taken modulo the cycle, into an
 * angle. clearAnimation and detaching both remove the runnable, and a cycle of zero or less makes
 * onDraw draw nothing.
 */
package com.welnemex.application.chroma.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.util.AppUtils;

/**
 * A spinning arc. setAnimation(frameMillis, cycleMillis) starts it, redrawn every frameMillis and
 * turning once per cycleMillis; clearAnimation stops and hides the arc.
 */
public class ProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mFrameMillis;
    private int mCycleMillis;
    private long mStartTime;

    /**
     * Self-rescheduling frame loop; it keeps running until removeCallbacks stops it.
     */
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, mFrameMillis);
        }
    };

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(AppUtils.dpToPx(3));
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setAnimation(int frameMillis, int cycleMillis) {
        mFrameMillis = frameMillis;
        mCycleMillis = cycleMillis;
        mStartTime = SystemClock.uptimeMillis();
        // Removing first keeps a repeated call from running two frame loops at once.
        removeCallbacks(mFrame);
        post(mFrame);
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        removeCallbacks(mFrame);
        // A zero cycle hides the arc, because onDraw returns early unless the cycle is positive;
        // that early return also keeps the modulo below from dividing by zero.
        mCycleMillis = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mFrame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCycleMillis <= 0) {
            return;
        }
        // Insetting by the full stroke width keeps the stroke inside the view's edges.
        float inset = mPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // For example, with a 1000 ms cycle, 1250 ms after the start gives 250 % 1000 = 250, so
        // the arc starts at 360 × 250 / 1000 = 90 degrees.
        float angle = 360f * ((SystemClock.uptimeMillis() - mStartTime) % mCycleMillis) / mCycleMillis;
        canvas.drawArc(mBounds, angle, 270, false, mPaint);
    }
}
