package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.tools.ToolManager;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the PDF SDK's view control (the SDK is not available here; a renderer is not
 * rebuilt). It shows a plain placeholder of the current page: a white page of the document's page
 * proportions, fitted to the view and zoomed by pinching, with "Page n / m" in it. Page navigation
 * works on the document's real page count. Document-load listeners are called once a document has
 * been set and laid out. Gestures go to the tool manager. No key is asked for or checked.
 */
public class PDFViewCtrl extends View {

    public enum PageViewMode {
        FIT_PAGE, FIT_WIDTH
    }

    public enum PagePresentationMode {
        SINGLE, FACING, FACING_COVER
    }

    public enum ZoomLimitMode {
        RELATIVE
    }

    /** Called once a document set with setDoc is shown. */
    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    private final List<DocumentLoadListener> mDocumentLoadListeners = new ArrayList<>();
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private PDFDoc mDoc;
    private ToolManager mToolManager;
    private int mCurrentPage = 1;
    private PageViewMode mPageViewMode = PageViewMode.FIT_PAGE;
    private PagePresentationMode mPagePresentationMode = PagePresentationMode.SINGLE;
    /** Zoom relative to the fitted page; 1 shows the whole fitted page. */
    private double mRelativeZoom = 1;
    private double mMinRelativeZoom = 1;
    private double mMaxRelativeZoom = 6;
    private int mClientBackgroundColor = Color.TRANSPARENT;
    private int mDocLocks;

    public PDFViewCtrl(Context context) {
        super(context);
        init(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPagePaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (mToolManager != null) {
                    mToolManager.onScaleBegin(detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mRelativeZoom = Math.max(mMinRelativeZoom, Math.min(mMaxRelativeZoom, mRelativeZoom * detector.getScaleFactor()));
                invalidate();
                if (mToolManager != null) {
                    mToolManager.onScale(detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mToolManager != null) {
                    mToolManager.onScaleEnd(detector.getFocusX(), detector.getFocusY());
                }
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mToolManager != null && mToolManager.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return mToolManager != null && mToolManager.onMove(e1, e2, distanceX, distanceY);
            }
        });
    }

    /**
     * Shows the document from its first page; the load listeners run once the view is laid out.
     */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        if (doc == null) {
            throw new PDFNetException("No document");
        }
        mDoc = doc;
        mCurrentPage = 1;
        mRelativeZoom = 1;
        invalidate();
        post(() -> {
            if (mDoc == doc) {
                for (DocumentLoadListener listener : new ArrayList<>(mDocumentLoadListeners)) {
                    listener.onDocumentLoaded();
                }
            }
        });
    }

    public void addDocumentLoadListener(DocumentLoadListener listener) {
        if (listener != null) {
            mDocumentLoadListeners.add(listener);
        }
    }

    public void removeDocumentLoadListener(DocumentLoadListener listener) {
        mDocumentLoadListeners.remove(listener);
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    //region Pages
    public int getPageCount() {
        return mDoc != null ? mDoc.getPageCount() : 0;
    }

    public int getCurrentPage() {
        return mDoc != null ? mCurrentPage : 0;
    }

    /**
     * Moves to a 1-based page; false when there is no such page.
     */
    public boolean setCurrentPage(int pageNum) {
        if (pageNum < 1 || pageNum > getPageCount()) {
            return false;
        }
        mCurrentPage = pageNum;
        invalidate();
        return true;
    }

    public boolean gotoNextPage() {
        return setCurrentPage(mCurrentPage + 1);
    }

    public boolean gotoPreviousPage() {
        return setCurrentPage(mCurrentPage - 1);
    }

    public boolean gotoFirstPage() {
        return setCurrentPage(1);
    }

    public boolean gotoLastPage() {
        return setCurrentPage(getPageCount());
    }
    //endregion

    //region Zoom and layout
    public void setPageViewMode(PageViewMode mode) {
        mPageViewMode = mode;
        mRelativeZoom = 1;
        invalidate();
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPagePresentationMode = mode;
        invalidate();
    }

    public void setZoomLimits(ZoomLimitMode mode, double min, double max) throws PDFNetException {
        if (min <= 0 || max < min) {
            throw new PDFNetException("Invalid zoom limits");
        }
        mMinRelativeZoom = min;
        mMaxRelativeZoom = max;
        mRelativeZoom = Math.max(min, Math.min(max, mRelativeZoom));
    }

    /**
     * Page points to screen pixels: the fitted scale of the current view mode times the pinch zoom.
     */
    public double getZoom() {
        if (mDoc == null || getWidth() == 0 || getHeight() == 0) {
            return 1;
        }
        double fitWidth = getWidth() / (double) mDoc.getPageWidth();
        double fitHeight = getHeight() / (double) mDoc.getPageHeight();
        double fit = mPageViewMode == PageViewMode.FIT_WIDTH ? fitWidth : Math.min(fitWidth, fitHeight);
        return fit * mRelativeZoom;
    }

    public int getCanvasWidth() {
        return mDoc != null ? (int) (mDoc.getPageWidth() * getZoom()) : 0;
    }

    public int getCanvasHeight() {
        return mDoc != null ? (int) (mDoc.getPageHeight() * getZoom()) : 0;
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        mClientBackgroundColor = transparent ? Color.TRANSPARENT : Color.rgb(r, g, b);
        invalidate();
    }
    //endregion

    //region Rendering
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mClientBackgroundColor);
        if (mDoc == null) {
            return;
        }
        float pageWidth = getCanvasWidth();
        float pageHeight = getCanvasHeight();
        float left = (getWidth() - pageWidth) / 2f;
        float top = Math.max(0, (getHeight() - pageHeight) / 2f);
        canvas.drawRect(left, top, left + pageWidth, top + pageHeight, mPagePaint);
        mTextPaint.setTextSize(Math.max(12, pageWidth / 14f));
        canvas.drawText("Page " + getCurrentPage() + " / " + getPageCount(), getWidth() / 2f, top + pageHeight / 2f, mTextPaint);
    }

    public void requestRendering() {
        invalidate();
    }

    public void cancelRendering() {
    }

    /** The placeholder keeps no rendered cache, so there is nothing to free. */
    public void purgeMemory() {
    }

    public void resume() {
        invalidate();
    }

    public void closeDoc() {
        mDoc = null;
        invalidate();
    }

    public void closeTool() {
        if (mToolManager != null) {
            mToolManager.setTool(null);
        }
    }

    public void destroy() {
        mDocumentLoadListeners.clear();
        mToolManager = null;
        mDoc = null;
    }

    /** Counts the locks taken; the placeholder has no render thread to hold off. */
    public void docLock(boolean cancelThreads) throws PDFNetException {
        mDocLocks++;
    }

    public void docUnlock() {
        if (mDocLocks > 0) {
            mDocLocks--;
        }
    }
    //endregion

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled |= mGestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    //region Settings the placeholder has no use for
    public void setBuiltInPageSlidingEnabled(boolean enabled) {
    }

    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean usePersistentCache, int thumbMaxSidePixels, long maxAbsoluteCacheSizeInBytes, double maxPercentageOfFreeSpace) {
    }

    public void setPageSpacing(int horizColSpace, int vertColSpace, int horizPadding, int vertPadding) {
    }

    public void setRenderedContentCacheSize(long maxMb) {
    }

    public void setLongPressEnabled(boolean enabled) {
    }

    public void setAntiAliasing(boolean enabled) {
    }

    public void setImageSmoothing(boolean enabled) {
    }

    public void setCaching(boolean enabled) {
    }

    public void setDirectionalLockEnabled(boolean enabled) {
    }
    //endregion
}
