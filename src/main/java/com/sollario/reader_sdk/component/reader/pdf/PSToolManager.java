package com.sollario.reader_sdk.component.reader.pdf;

import android.view.MotionEvent;

import com.pdftron.pdf.tools.ToolManager;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.MediaObject;

/**
 * Forwards the page's pinch, tap and drag gestures to mPdfChangeListener. mPreviousZoom and
 * mCalculatedZoom are kept by the page fragment; a pinch counts as a change when they differ.
 */
public class PSToolManager extends ToolManager {

    public PdfChangeListener mPdfChangeListener;
    public double mPreviousZoom;
    public double mCalculatedZoom;

    public PSToolManager(PSPdfViewCtrl pdfViewCtrl) {
        super(pdfViewCtrl);
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        if (mPdfChangeListener != null) {
            mPdfChangeListener.scaleBegin();
        }
        return false;
    }

    @Override
    public boolean onScale(float x, float y) {
        if (mPdfChangeListener != null) {
            mPdfChangeListener.scaleChange(true);
        }
        return false;
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        if (mPdfChangeListener != null) {
            mPdfChangeListener.onScaleEnd(mCalculatedZoom != mPreviousZoom);
        }
        return false;
    }

    /**
     * A tap on an overlay of the page opens its media; any other tap goes to the listener.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        MediaObject overlay = mPdfViewCtrl instanceof PSPdfViewCtrl ? ((PSPdfViewCtrl) mPdfViewCtrl).getOverlayAt(e.getX(), e.getY()) : null;
        if (overlay != null) {
            ReaderManager.getInstance().getMediaLoader().loadMediaObject(overlay);
            return true;
        }
        if (mPdfChangeListener != null) {
            mPdfChangeListener.tapped();
        }
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mPdfChangeListener != null) {
            mPdfChangeListener.moved();
            return mPdfChangeListener.onMove();
        }
        return false;
    }
}
