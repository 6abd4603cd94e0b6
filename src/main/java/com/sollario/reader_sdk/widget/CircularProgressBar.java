/*
 * Draws a progress ring centred in the padded area as the largest square that fits, with a stroke
 * a tenth of its side. setProgress clamps the value and invalidates, and onDraw works out the
 * geometry again on each pass, so the paints and the bounds rectangle are reused.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a faint full circle with an arc over it for the progress (0 to 100), drawn
 * clockwise from the top.
 */
public class CircularProgressBar extends View {

    private static final int TRACK_COLOUR = 0x33000000;
    private static final int PROGRESS_COLOUR = 0xFF1565C0;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(TRACK_COLOUR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(PROGRESS_COLOUR);
    }

    public float getProgress() {
        return mProgress;
    }

    /** Sets the progress in percent, kept within 0 to 100 */
    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // Nothing is drawn when the padding leaves no room.
        if (size <= 0) return;
        float stroke = size / 10f;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        // Inset by half the stroke because strokes are centred on the oval. For example, a 200×100
        // view with no padding gives size 100, stroke 10 and bounds 55,5 to 145,95, so the ring
        // exactly fills the height.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(mBounds, mTrackPaint);
        // The arc starts at -90 degrees (the top) and grows clockwise; for example, 25 percent
        // sweeps 90 degrees.
        canvas.drawArc(mBounds, -90f, 360f * mProgress / 100f, false, mProgressPaint);
    }
}
