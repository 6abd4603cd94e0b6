package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that, with cropping enabled, scales its image to fill the view and keeps the top
 * edge, cutting off the bottom (and both sides evenly).
 */
public class TopCropImageView extends AppCompatImageView {

    private boolean mCroppingEnabled;

    public TopCropImageView(Context context) {
        super(context);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns top cropping on (matrix scaling) or off (the scale type set by the caller applies) */
    public void setCroppingEnabled(boolean enabled) {
        mCroppingEnabled = enabled;
        if (enabled) {
            setScaleType(ScaleType.MATRIX);
            applyTopCrop();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        applyTopCrop();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyTopCrop();
    }

    private void applyTopCrop() {
        Drawable drawable = getDrawable();
        if (!mCroppingEnabled || drawable == null) return;
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) return;

        float scale = Math.max(viewWidth / drawableWidth, viewHeight / drawableHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, 0);
        setImageMatrix(matrix);
    }
}
