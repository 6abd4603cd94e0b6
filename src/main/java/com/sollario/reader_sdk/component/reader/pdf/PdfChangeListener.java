package com.sollario.reader_sdk.component.reader.pdf;

/**
 * Receives the gestures PSToolManager sees on a PDF page.
 */
public interface PdfChangeListener {

    /** A pinch ended; changed is true when it changed the zoom. */
    void onScaleEnd(boolean changed);

    /** The zoom changed during a pinch. */
    void scaleChange(boolean changed);

    void scaleBegin();

    void tapped();

    void moved();

    /** Returns true to consume a drag. */
    boolean onMove();
}
