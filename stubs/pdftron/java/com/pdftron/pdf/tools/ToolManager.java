package com.pdftron.pdf.tools;

import android.view.MotionEvent;

import com.pdftron.pdf.PDFViewCtrl;

/**
 * STAND-IN for the PDF SDK's tool manager (the SDK is not available here). The view control hands
 * it the gestures it sees (scale, single tap, move); subclasses override those hooks. It only
 * tracks the current tool and the read-only flag.
 */
public class ToolManager {

    /** The tools the reader asks for. */
    public enum ToolMode {
        PAN
    }

    /** A tool created by the manager. */
    public interface Tool {
        ToolMode getToolMode();
    }

    protected final PDFViewCtrl mPdfViewCtrl;
    private Tool mTool;
    private boolean mReadOnly;
    private boolean mPageNumberIndicatorVisible = true;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        mPdfViewCtrl = pdfViewCtrl;
    }

    public Tool createTool(ToolMode mode, Tool previousTool) {
        return () -> mode;
    }

    public void setTool(Tool tool) {
        mTool = tool;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
        mPageNumberIndicatorVisible = visible;
    }

    /** A pinch starts at (x, y); true consumes it. */
    public boolean onScaleBegin(float x, float y) {
        return false;
    }

    /** The pinch goes on; the view has already applied the new zoom. */
    public boolean onScale(float x, float y) {
        return false;
    }

    /** The pinch ended. */
    public boolean onScaleEnd(float x, float y) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /** A drag from e1 to e2 by the given distances. */
    public boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}
