package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import android.app.Activity;
import android.os.Handler;
import android.util.SparseArray;

import com.pdftron.pdf.PDFDoc;
import com.sollario.reader_sdk.component.listener.RenderingFinishedListener;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overlay loader for PDF pages. The fragment sets doc, viewCtrl, handler and the listener before
 * loading. It keeps each page's media objects, hands the shown page's to the view (where a tap
 * finds them), then asks the view for a redraw and tells
 * renderingFinishedListener, on the handler. While paused, a finished load waits for onResume;
 * cancel and onDestroy drop it.
 */
public class OverlayLoaderPdf implements IOverlayLoader {

    public Map<Integer, String> titleList = new HashMap<>();
    public PDFDoc doc;
    public PSPdfViewCtrl viewCtrl;
    public Handler handler;
    public RenderingFinishedListener renderingFinishedListener;

    protected final Activity mActivity;
    protected final SparseArray<List<MediaObject>> mPageOverlays = new SparseArray<>();
    protected boolean mPaused;
    protected boolean mPendingFinish;
    protected final Runnable mFinishRunnable = this::finishRendering;

    public OverlayLoaderPdf(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void load(int page, List<MediaObject> mediaObjects) {
        mPageOverlays.clear();
        add(page, mediaObjects);
    }

    @Override
    public void add(int page, List<MediaObject> mediaObjects) {
        List<MediaObject> overlays = mPageOverlays.get(page);
        if (overlays == null) {
            overlays = new ArrayList<>();
            mPageOverlays.put(page, overlays);
        }
        if (mediaObjects != null) {
            overlays.addAll(mediaObjects);
        }
        mPendingFinish = true;
        if (!mPaused && handler != null) {
            handler.removeCallbacks(mFinishRunnable);
            handler.post(mFinishRunnable);
        }
    }

    protected void finishRendering() {
        if (!mPendingFinish || mPaused) {
            return;
        }
        mPendingFinish = false;
        if (viewCtrl != null) {
            viewCtrl.setOverlays(mPageOverlays.get(viewCtrl.getCurrentPage()));
            viewCtrl.requestRendering();
        }
        if (renderingFinishedListener != null) {
            renderingFinishedListener.onRenderingFinished();
        }
    }

    @Override
    public void cancel() {
        mPendingFinish = false;
        if (handler != null) {
            handler.removeCallbacks(mFinishRunnable);
        }
    }

    @Override
    public void onResume() {
        mPaused = false;
        if (mPendingFinish && handler != null) {
            handler.post(mFinishRunnable);
        }
    }

    @Override
    public void onPause() {
        mPaused = true;
    }

    @Override
    public void onDestroy() {
        cancel();
        mPageOverlays.clear();
        titleList.clear();
        doc = null;
        viewCtrl = null;
        handler = null;
    }
}
