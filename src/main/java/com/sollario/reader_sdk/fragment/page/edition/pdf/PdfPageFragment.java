/*
 * Shows a reader page group as a PDF in a PDFTron view inside a fragment, lays interactive
 * overlays onto it and tracks which pages already carry those overlays. The flow runs from
 * loadContent through loadPdf, which builds a PDFDoc from the page bytes, decrypts it if needed
 * and posts setDoc. The document load listener built in setupPdf then records the baseline zoom
 * and canvas size and starts loadOverlays. That step takes media objects from the page or from a
 * downloaded PXML feed and hands them to an OverlayLoaderPdf, whose rendering-finished callback
 * switches the tool manager to read-only. saveGeneratedPdf can save the modified document back
 * into its cache entry and record a per-page flag in SharedPreferences, and hasWrittenOverlays
 * checks that flag so later loads skip the overlay work. The fields mPdfDoc, mPdfViewCtrl,
 * mToolManager and the two semaphore counters are shared across these callbacks and gesture
 * handlers.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.listener.RenderingFinishedListener;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.OverlayLoaderPdf;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;
import com.sollario.reader_sdk.component.reader.pdf.PSToolManager;
import com.sollario.reader_sdk.component.reader.pdf.PdfChangeListener;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;
import com.sollario.utilities.DeviceUtils;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Print;
import com.pdftron.pdf.tools.ToolManager;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class PdfPageFragment extends EditionPageFragment {
    /**
     * Used both as the log tag and as the source name on every Action and ContentException raised
     * here.
     */
    private static final String TAG = "PdfPageFragment";

    /**
     * Holds null until setupViews finds it in the layout, and again after onDestroy, so most
     * methods check it before use.
     */
    protected PSPdfViewCtrl mPdfViewCtrl;
    /**
     * Built in loadPdf(ByteContent) from the page bytes, and shared with printing, overlay loading
     * and saving; onDestroy clears it after closing the view's document.
     */
    protected PDFDoc mPdfDoc;
    /**
     * Created in setupPdf with a pan tool and the gesture listener; overlay completion and the
     * written-overlay check switch it to read-only.
     */
    protected PSToolManager mToolManager;
    /**
     * Set to true only by the document load listener once the view has finished loading a
     * document, and reset by onDestroy.
     */
    protected boolean mLoaded = false;
    /**
     * Set by overlaysLoaded; while false, onResume cancels any running loader and starts
     * loadOverlays again.
     */
    protected boolean mOverlaysLoaded = false;

    /**
     * Counted down by each delayed call in organiseOverlayLaunch; the call that brings it to zero
     * runs a full load, the others only add. loadOverlays resets it to 1, so a single delivery
     * loads at once.
     */
    protected int overlaySemaphore = 2;
    /**
     * Set by saveOverlays to the number of pages present in the current content, 1 or 2, or 0 for
     * a group with neither side.
     */
    protected int savePdfSemaphore = 0;

    /**
     * Zoom captured by setInitialZoom at the start of a gesture; handleZoomState measures the
     * pinch against it.
     */
    protected double initialZoom;
    /**
     * Zoom the view chose right after the document loaded, and the first value given to the tool
     * manager's previous zoom.
     */
    protected double normalZoom;
    /**
     * Canvas size right after the document loaded; onPDFScaleChanged divides the current canvas
     * width by the width to get the relative scale.
     */
    protected double originalWidth;
    protected double originalHeight;

    /**
     * Passed to each overlay loader made by createOverlayLoader; onDestroy nulls it so a late
     * callback can't reach this fragment.
     */
    protected RenderingFinishedListener renderingFinishedListener = this::onRenderingFinished;
    /**
     * Kept as a field so onDestroy can remove the exact listener instance that setupPdf added.
     */
    public PDFViewCtrl.DocumentLoadListener mDocumentLoadListener;
    protected OverlayLoaderPdf mOverlayLoader;

    /**
     * Prefix of the SharedPreferences file name; the edition guid is appended, so each edition
     * keeps its own set of written page ids.
     */
    protected static final String FILE_WRITTEN_OVERLAYS = "pdfWrittenOverlays_";

    @Override
    public int getLayout() {
        return R.layout.pspdf_page_fragment;
    }

    /**
     * False until setInitialZoom captures a baseline; onResume resets it, so one baseline is kept
     * per resume.
     */
    protected boolean firstScale = false;

    /**
     * Handles how the navbar reacts to a 'pinch' zoom
     */
    protected void handleZoomState() {
        // Any failure here is only logged, so a zoom gesture never reports a page load failure.
        try {
            // Captures the baseline only if none is held yet, so the comparison below uses the
            // zoom from the gesture's start, not the one just before this call.
            setInitialZoom();

            if (mPdfViewCtrl != null) {
                double currentZoom = mPdfViewCtrl.getZoom();
                double zoomChange = Math.abs(currentZoom - initialZoom);

                boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                // Example: baseline 1.0 and current zoom 1.3 give a change of 0.3. That hides the
                // navbar on an extra-large tablet or a landscape phone, where the trigger is 0.2,
                // and shows it elsewhere, where the trigger is 0.5.
                double triggerValue = 0.5;
                if (DeviceUtils.isXLargeTablet(mReaderManager.getApplicationContext()) || (DeviceUtils.isPhone(mReaderManager.getApplicationContext()) && !portrait)) {
                    triggerValue = 0.2;
                }

                // Both branches send the same action, differing only in visibility, and only when
                // the reader settings enable hiding the navbar on pinch; otherwise nothing is
                // sent.
                if (zoomChange >= triggerValue) {
                    if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                        Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                        mReaderManager.getActionManager().notify(action);
                    }
                } else {
                    if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                        Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        mReaderManager.getActionManager().notify(action);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the written-overlay flag under the same key scheme that writeHasWrittenOverlays
     * uses, so the two methods must be changed together. It returns false when the fragment isn't
     * usable, for any other content type, and after an error, which is also reported as a
     * non-fatal load failure.
     */
    protected boolean hasWrittenOverlays(IContent pages) {
        try {
            if (usable()) {
                if (pages instanceof BaseReaderPage) {
                    BaseReaderPage content = (BaseReaderPage) pages;
                    return getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + content.getEditionGuid(), Context.MODE_PRIVATE).contains(content.getId());
                } else if (pages instanceof PageGroup) {
                    String id = "";
                    String guid = "";
                    if (((PageGroup) pages).getLeft() != null) {
                        id = ((PageGroup) pages).getLeft().getId();
                        guid = ((PageGroup) pages).getLeft().getEditionGuid();
                    }

                    if (((PageGroup) pages).getRight() != null) {
                        id += ((PageGroup) pages).getRight().getId();

                        if (TextUtils.isEmpty(guid)) {
                            guid = ((PageGroup) pages).getRight().getEditionGuid();
                        }
                    }

                    return getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + guid, Context.MODE_PRIVATE).contains(id);
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
        return false;
    }

    /**
     * Records the content's display name as the overlay title for this page, then defers the load
     * or add by 100 ms on the fragment handler. Nothing happens when no overlay loader exists, so
     * createOverlayLoader must run first.
     */
    protected void organiseOverlayLaunch(int page, List<MediaObject> mediaObjectList) {
        try {
            if (mOverlayLoader != null) {
                mOverlayLoader.titleList.put(page, mContent.getDisplayName());
                mHandler.postDelayed(() -> {
                    try {
                        // The counter is read and changed on the handler's thread when the delayed
                        // task runs, not at the time of the call.
                        overlaySemaphore -= 1;
                        if (overlaySemaphore == 0) {
                            mOverlayLoader.load(page, mediaObjectList);
                        } else {
                            mOverlayLoader.add(page, mediaObjectList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached when overlays finish rendering or are found to be written already. Making the tool
     * manager read-only stops further edits to the document, and the flag stops onResume from
     * loading the overlays again.
     */
    protected void overlaysLoaded() {
        try {
            mToolManager.setReadOnly(true);
            mOverlaysLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the whole current document through PDFTron's Print, with the app name as the job
     * title; a PDFNet failure is reported as a fatal page load failure.
     */
    @Override
    public void printPage(SimpleContent<?> content) {
        try {
            if (usable()) {
                try {
                    Print.startPrintJob(getActivity(), getActivity().getString(R.string.app_name), mPdfDoc, 1, Boolean.FALSE);
                } catch (PDFNetException e) {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Saves the modified document into the cached file of one page, marks that page as written and
     * reloads it from the saved file. pageNumber counts from 1 within a group, so 1 selects the
     * group's first page. The synchronized lock covers only the scheduling; the save itself runs
     * later on the UI thread.
     */
    protected synchronized void saveGeneratedPdf(IContent content, int pageNumber) {
        try {
            // A document whose cross-reference table was repaired is skipped with a warning,
            // because it can't be saved incrementally.
            if (!mPdfDoc.hasRepairedXRef()) {
                ReaderPage pdfPage = null;
                if (content instanceof PageGroup) {
                    pdfPage = (ReaderPage) ((PageGroup) content).getPage(pageNumber - 1);
                } else {
                    pdfPage = (ReaderPage) content;
                }

                // Saves only normal PDF pages whose document was changed and whose overlays aren't
                // recorded yet, which stops the same page from being written twice.
                if (pdfPage != null && "normal".equals(pdfPage.getPageType()) && "pdf".equals(pdfPage.getContentType()) && !hasWrittenOverlays(pdfPage) && mPdfDoc.isModified()) {
                    final ReaderPage finalPdfPage = pdfPage;
                    // The cache entry for the page URL supplies the file path the document is
                    // saved into; if the lookup fails, a non-fatal CACHE_ERROR is reported.
                    mReaderManager.getCacheManager().getCachedObjectByUrl(pdfPage.getUrl(), new ICacheManager.CacheDaoListener() {
                        @Override
                        public void failure(String message) {
                            onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG), false);
                        }

                        @Override
                        public void success(CachedObject cachedObject) {
                            try {
                                if (usable()) {
                                    // The save is moved onto the UI thread and usable() is checked
                                    // again there, since the fragment may have gone away during
                                    // the cache lookup.
                                    PSThreadManager.getInstance().submitOnUiThread(() -> {
                                        try {
                                            if (usable()) {
                                                // Records whether docLock succeeded, so the finally
                                                // block unlocks only a lock that was really taken.
                                                boolean docLockTaken = false;
                                                try {
                                                    mPdfViewCtrl.docLock(true);
                                                    docLockTaken = true;

                                                    // An incremental save adds the changes after the
                                                    // existing bytes of the cached file instead of
                                                    // rewriting the whole file.
                                                    mPdfDoc.save(cachedObject.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);

                                                    // Runs after the cache entry is registered again: it
                                                    // sets the written flag first and then reloads the
                                                    // page from the saved file, so the reload finds the
                                                    // overlays already recorded.
                                                    ICacheManager.CacheDaoListener listener = new ICacheManager.CacheDaoListener() {
                                                        @Override
                                                        public void failure(String message) {
                                                            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG), false);
                                                        }

                                                        @Override
                                                        public void success(CachedObject cachedObject) {
                                                            try {
                                                                Log.d(TAG, "savedGeneratedPdf: " + cachedObject.getFullPath() + " & name: " + finalPdfPage.getDisplayName());
                                                                writeHasWrittenOverlays(finalPdfPage);
                                                                PSThreadManager.getInstance().submitOnUiThread(() -> {
                                                                    try {
                                                                        loadPageContent(cachedObject.getFullPath());
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                });
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    };

                                                    // Registers the updated file under the page's URL
                                                    // while the document lock is still held; the
                                                    // callback above then runs on its own schedule.
                                                    mReaderManager.getCacheManager().addToCache(cachedObject, finalPdfPage.getUrl(), listener);
                                                } catch (Exception e) {
                                                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
                                                } finally {
                                                    if (docLockTaken) {
                                                        mPdfViewCtrl.docUnlock();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                Log.w(TAG, "Document hasRepairedXRef - unable to incrementally save");
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Sets the written-overlay flag under the key that hasWrittenOverlays reads: the page id for a
     * single page, or the joined left and right ids for a group, in the file named from the
     * edition guid. The write is made with apply(), so it completes in the background.
     */
    protected void writeHasWrittenOverlays(IContent pages) {
        try {
            if (usable()) {
                if (pages instanceof BaseReaderPage && usable()) {
                    BaseReaderPage content = (BaseReaderPage) pages;
                    getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + content.getEditionGuid(), Context.MODE_PRIVATE).edit().putBoolean(content.getId(), true).apply();
                } else if (pages instanceof PageGroup) {
                    String id = "";
                    String guid = "";
                    if (((PageGroup) pages).getLeft() != null) {
                        id = ((PageGroup) pages).getLeft().getId();
                        guid = ((PageGroup) pages).getLeft().getEditionGuid();
                    }

                    if (((PageGroup) pages).getRight() != null) {
                        id += ((PageGroup) pages).getRight().getId();
                        if (TextUtils.isEmpty(guid)) {
                            guid = ((PageGroup) pages).getRight().getEditionGuid();
                        }
                    }

                    getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + guid, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Implemented by subclasses to decrypt the given document for an edition id, returning whether
     * it succeeded.
     */
    public abstract boolean decryptPdfDoc(PDFDoc doc, String editionId);

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clearing the flag makes the next gesture record a fresh baseline zoom for
            // handleZoomState.
            firstScale = false;
            setInitialZoom();

            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.resume();
            }

            if (mOverlayLoader != null) {
                mOverlayLoader.onResume();
            }

            // If overlays never finished, the old loader is cancelled and detached from the
            // rendering callback before a new load starts, so two loaders never report into this
            // fragment. If they finished but aren't recorded as written, saveOverlays runs
            // instead.
            if (!mOverlaysLoaded) {
                if (mOverlayLoader != null) {
                    mOverlayLoader.cancel();
                    mOverlayLoader.renderingFinishedListener = null;
                }
                loadOverlays();
            } else if (!hasWrittenOverlays(mContent)) {
                saveOverlays();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("pdftest pause", mContentId + ", " + mPdfViewCtrl + ", " + usableAndResumed());
        if (mOverlayLoader != null) {
            mOverlayLoader.onPause();
        }
    }

    /**
     * Only counts the pages of the current content that need saving: one per side present in a
     * group, so 2 for a full spread, and 1 for any other content, including null.
     */
    protected synchronized void saveOverlays() {
        try {
            if (mContent instanceof PageGroup) {
                PageGroup pages = mContent;
                savePdfSemaphore = 0;
                if (pages.getLeft() != null) {
                    savePdfSemaphore++;
                }

                if (pages.getRight() != null) {
                    savePdfSemaphore++;
                }
            } else {
                savePdfSemaphore = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the view and its tool manager and registers the document load listener. It does
     * nothing while mPdfViewCtrl is null, so setupViews must find the view first.
     */
    public void setupPdf() {
        try {
            if (mPdfViewCtrl != null) {

                // Any loader from an earlier setup is cancelled and detached before new listeners
                // are installed.
                if (mOverlayLoader != null) {
                    mOverlayLoader.cancel();
                    mOverlayLoader.renderingFinishedListener = null;
                }

                // Runs each time the view finishes loading a document. It records the baseline
                // zoom and canvas size used later by onPDFScaleChanged, then marks the reader
                // loaded before overlays start.
                mDocumentLoadListener = () -> {
                    try {
                        if (mPdfViewCtrl != null) {
                            updateOrientation();

                            normalZoom = mPdfViewCtrl.getZoom();
                            originalWidth = mPdfViewCtrl.getCanvasWidth();
                            originalHeight = mPdfViewCtrl.getCanvasHeight();

                            mToolManager.mPreviousZoom = normalZoom;
                            mLoaded = true;

                            onReaderLoaded();

                            // When resumed, overlays load at once; when only started, they load
                            // after one second if the fragment is still usable. In any other
                            // lifecycle state, overlay loading is left to onResume.
                            Lifecycle.State state = getLifecycle().getCurrentState();
                            if (state == Lifecycle.State.RESUMED) {
                                loadOverlays();
                            } else if (state == Lifecycle.State.STARTED) {
                                if (mHandler != null) {
                                    mHandler.postDelayed(() -> {
                                        try {
                                            if (usable()) {
                                                loadOverlays();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    } catch (Exception e) {
                        onPageLoadFailed(e);
                    }
                };


                // Routes gestures from the tool manager: scale begin and change capture the
                // baseline, scale end updates navbar visibility, and a tap may raise PDF_TAPPED.
                // Returning false from onMove means a move is not handled here.
                PdfChangeListener changeListener = new PdfChangeListener() {
                    @Override
                    public void onScaleEnd(boolean changed) {
                        handleZoomState();
                    }

                    @Override
                    public void scaleChange(boolean changed) {
                        setInitialZoom();
                        onPDFScaleChanged(changed);
                    }

                    @Override
                    public void scaleBegin() {
                        setInitialZoom();
                    }

                    @Override
                    public void tapped() {
                        onPdfTapped();
                    }

                    @Override
                    public void moved() {
                        //no action needed
                    }

                    @Override
                    public boolean onMove() {
                        return false;
                    }
                };

                try {
                    mToolManager = new PSToolManager(mPdfViewCtrl);
                    mToolManager.mPdfChangeListener = changeListener;
                    // Pan mode lets the page be dragged and zoomed without creating annotations.
                    mToolManager.setTool(mToolManager.createTool(ToolManager.ToolMode.PAN, null));

                    mToolManager.setBuiltInPageNumberIndicatorVisible(false);
                    mPdfViewCtrl.setToolManager(mToolManager);
                    mPdfViewCtrl.setBuiltInPageSlidingEnabled(false); // disable the viewer's built-in page sliding
                    // Fills the area around the page with opaque black and removes all spacing
                    // between pages.
                    mPdfViewCtrl.setClientBackgroundColor(0, 0, 0, true);
                    mPdfViewCtrl.setupThumbnails(true, false, false, 0, 50 * 1024 * 1024, 0.1);
                    mPdfViewCtrl.setPageSpacing(0, 0, 0, 0);
                    // Zoom is limited relative to the view's default fit zoom, from 1x up to 6x.
                    mPdfViewCtrl.setZoomLimits(PDFViewCtrl.ZoomLimitMode.RELATIVE, 1, 6);
                    mPdfViewCtrl.setRenderedContentCacheSize(0);
                    mPdfViewCtrl.setLongPressEnabled(false);
                    mPdfViewCtrl.setLongClickable(false);
                    mPdfViewCtrl.addDocumentLoadListener(mDocumentLoadListener);
                    mPdfViewCtrl.setAntiAliasing(true);
                    mPdfViewCtrl.setImageSmoothing(false);
                    mPdfViewCtrl.setCaching(true);
                    mPdfViewCtrl.setDirectionalLockEnabled(false);
                    // Applies the current orientation before any document arrives; the load
                    // listener and configuration changes apply it again.
                    updateOrientation();
                } catch (PDFNetException e) {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * For encrypted content, decrypt() must succeed, or DECRYPTION_FAILED is reported and the
     * document is not set. setDoc is posted to the view's message queue, and usable() is checked
     * again when the post runs. hideErrorCard runs whether or not setDoc took place, unless setDoc
     * fails, which shows the error card instead.
     */
    public void loadPdf(PDFDoc doc) {
        try {
            if (usable()) {
                boolean ok = true;
                if (mContent.isEncrypted()) {
                    ok = decrypt();
                }

                if (ok) {
                    Log.d("pdftest out", mContentId + ", " + mPdfViewCtrl + " + " + doc);
                    // A new listener is added on each call, and it reports the content as loaded
                    // once the view finishes loading the document.
                    mPdfViewCtrl.addDocumentLoadListener(() -> onPageContentLoaded(mContent));

                    mPdfViewCtrl.post(() -> {

                        try {
                            if (usable()) {
                                Log.d("pdftest in", mContentId + ", " + mPdfViewCtrl + " + " + doc);
                                mPdfViewCtrl.setDoc(doc);
                            }
                        } catch (PDFNetException e) {
                            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                            return;
                        }

                        hideErrorCard();
                    });

                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads only the group's main page, and only when its content is raw bytes; any other content
     * type is reported as INVALID_PAGES, and null pages are ignored.
     */
    public void loadPdf(PageGroup pages) {
        if (pages != null) {
            try {
                SimpleContent content = pages.getPage().getPageContent();

                if (content instanceof ByteContent) {
                    loadPdf((ByteContent) content);
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The new document replaces mPdfDoc before loading, so printing, saving and overlay loading
     * all use it. A null byteContent does nothing, and a document that can't be parsed from the
     * bytes is reported as a fatal failure.
     */
    public void loadPdf(ByteContent byteContent) {
        try {
            if (byteContent != null) {
                byte[] content = byteContent.getContent();
                mPdfDoc = new PDFDoc(content);
                loadPdf(mPdfDoc);
            }

        } catch (PDFNetException e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void setupViews(View view) {
        // The base views are set up first, then the PDF view is found so that setupPdf has a
        // non-null view to configure.
        super.setupViews(view);
        try {
            mPdfViewCtrl = view.findViewById(R.id.pdfviewctrl);
            setupPdf();
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Works out the current scale from the canvas width and shifts the tool manager's last
     * calculated zoom into its previous zoom.
     */
    protected void onPDFScaleChanged(boolean changed) {
        try {
            if (mPdfViewCtrl == null) {
                return;
            }

            int divisor = 1;
            if (isDoublePageSpread()) {
                divisor = 2;
            }
            // In a double-page spread the width is halved and cut to a whole number before
            // dividing. Example: a canvas width of 2001 gives 1000, and with an original width of
            // 800 the scale is 1.25.
            double currentScale = ((double) (int) ((double) mPdfViewCtrl.getCanvasWidth() / divisor)) / originalWidth;
            mToolManager.mPreviousZoom = mToolManager.mCalculatedZoom;
            mToolManager.mCalculatedZoom = currentScale;
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Keeps the first zoom seen since the last reset and ignores later calls, so the baseline
     * stays fixed for the whole gesture.
     */
    protected void setInitialZoom() {
        try {
            if (!firstScale && mPdfViewCtrl != null) {
                initialZoom = mPdfViewCtrl.getZoom();
                firstScale = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called through renderingFinishedListener when the overlay loader finishes. It asks the view
     * to redraw so the new overlays show, counts the pages to save, and then locks editing.
     */
    protected void onRenderingFinished() {
        try {
            if (usable()) {
                if (mPdfViewCtrl != null) {
                    mPdfViewCtrl.requestRendering();
                    saveOverlays();
                    overlaysLoaded();
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onDestroy() {
        try {

            // Collects the PDF URL and the PXML overlay endpoint of each side of the group, so
            // that downloads still in flight for this page are cancelled.
            List<String> urlsToCancel = new ArrayList<>();
            if (mContent != null) {
                PageGroup pages = mContent;
                if (pages.hasLeft()) {
                    ReaderPage leftPage = (ReaderPage) pages.getLeft();
                    urlsToCancel.add(leftPage.getUrl());
                    urlsToCancel.add(mReaderManager.getEndpointManager().getPXMLEndpoint(leftPage).toString());
                }

                if (pages.hasRight()) {
                    ReaderPage rightPage = (ReaderPage) pages.getRight();
                    urlsToCancel.add(rightPage.getUrl());
                    urlsToCancel.add(mReaderManager.getEndpointManager().getPXMLEndpoint(rightPage).toString());
                }

                for (String url : urlsToCancel) {
                    mReaderManager.getContentManager().cancel(url);
                }
            }

            // The gesture listener is detached before the tool manager is dropped, so late
            // gestures don't call into a destroyed fragment.
            if (mToolManager != null) {
                mToolManager.mPdfChangeListener = null;
                mToolManager = null;
            }

            if (mOverlayLoader != null) {
                mOverlayLoader.onDestroy();
                mOverlayLoader.renderingFinishedListener = null;
            }
            renderingFinishedListener = null;

            // Rendering is stopped and memory purged before the document is closed. The listener
            // and tool are then detached, and the view is removed from the layout before it is
            // destroyed.
            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.cancelRendering();
                mPdfViewCtrl.purgeMemory();
                mPdfViewCtrl.closeDoc();
                mPdfDoc = null;
                mPdfViewCtrl.removeDocumentLoadListener(mDocumentLoadListener);
                mDocumentLoadListener = null;
                mPdfViewCtrl.closeTool();
                mPdfViewCtrl.setToolManager(null);

                mRootView.removeView(mPdfViewCtrl);
                mPdfViewCtrl.destroy();
                mPdfViewCtrl = null;
            }

            mLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The base class is destroyed after this cleanup even if a step above throws.
        super.onDestroy();
    }

    /**
     * A tap on the error card acts like a tap on the page.
     */
    @Override
    protected void onErrorCardTapped(View view) {
        onPdfTapped();
    }

    /**
     * Raises PDF_TAPPED only when the reader settings enable magazine mode; otherwise a tap does
     * nothing here.
     */
    protected void onPdfTapped() {
        try {
            if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().magazineMode) {
                Action action = new Action(Action.ActionName.PDF_TAPPED, TAG);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty path is reported as INVALID_URL; any other path is wrapped in a File and
     * passed on.
     */
    public void loadPageContent(String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                loadPageContent(file);
            } else {
                Log.e(TAG, "Invalid path");
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * With no image URI, the page is shared without an image. Otherwise the image is downloaded,
     * written as a quality-100 JPEG named "<imageIdForBitmap>.jpeg" in the external cache
     * directory, and shared through the "<package>.shareProvider" FileProvider authority. A failed
     * download is only logged, and nothing is shared. If the bytes are null, do not decode, or the
     * image can't be written, the share goes out with a null URI.
     */
    private void share(Uri imageUri, String displayName, String description, String linkToURL, String imageIdForBitmap) {
        if (imageUri != null) {
            IContentManager.IContentListener listener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void failed(ContentException e) {
                    Log.e(TAG, "failed content");
                }

                @Override
                public void deliverContent(ByteContent data) {
                    Log.e("Niv", "deliverContent content");
                    if (data != null) {
                        try {
                            byte[] bytes = data.getContent();
                            Uri finalImageUri = null;
                            if (bytes != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                // The file name comes from the page id, so sharing the same page
                                // again overwrites its earlier image in the cache directory.
                                File tempImageFile = new File(getActivity().getExternalCacheDir() + "/" + imageIdForBitmap + ".jpeg");
                                if (bitmap != null) {
                                    try {
                                        FileOutputStream out = new FileOutputStream(String.valueOf(tempImageFile));
                                        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.close();
                                        // Only a file just written whole is shared
                                        if (written) {
                                            finalImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".shareProvider", tempImageFile);
                                        }
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            mReaderManager.getSharingManager().share(getActivity(), displayName, description, linkToURL, finalImageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // The download result arrives later through the listener above, which does the
            // sharing; nothing is shared here directly.
            mReaderManager.getImageManager().downloadImage(getContext(), imageUri.toString(), listener);
        } else {
            mReaderManager.getSharingManager().share(getActivity(), displayName, description, linkToURL, imageUri);
        }
    }

    /**
     * Fetches and parses the overlay feed for the group's main page and passes the media objects
     * to the listener, which may be null. If the page's overlays are already written, it only
     * makes the tool manager read-only. Content that isn't a group with a ReaderPage main page, or
     * an empty endpoint URL, produces no callback at all.
     */
    public void downloadOverlays(IContentManager.IContentListListener<List<MediaObject>> listener) {
        try {
            if (!hasWrittenOverlays(mContent)) {
                if (mContent instanceof PageGroup) {
                    BaseReaderPage page = mContent.getPage();

                    if (page instanceof ReaderPage) {
                        ReaderPage readerPage = (ReaderPage) page;
                        ContentOptions options = new ContentOptions();

                        // The page's own content directory is preferred, and the path manager
                        // supplies one when it is empty.
                        String savePathDir = readerPage.getContentDir();
                        if (TextUtils.isEmpty(savePathDir)) {
                            savePathDir = mReaderManager.getPathManager().getCurrentPathForContent(readerPage);
                        }

                        options.requestedPath = savePathDir;
                        final String url = mReaderManager.getEndpointManager().getPXMLEndpoint(readerPage).toString();

                        if (!TextUtils.isEmpty(url)) {
                            IContentManager.IContentListener contentListener = new IContentManager.IContentListener<Feed>() {
                                @Override
                                public void failed(ContentException e) {
                                    if (listener != null) {
                                        listener.failed(e);
                                    }
                                }

                                @Override
                                public void deliverContent(Feed feed) {
                                    try {
                                        // Nothing is delivered if the fragment is no longer usable
                                        // when the feed arrives.
                                        if (usable()) {
                                            String xml = feed.getContent();

                                            if (!TextUtils.isEmpty(xml)) {
                                                BasicParser parser = null;
                                                // A feed starting with "<" is treated as PXML
                                                // markup; any other text goes to the overlay parser.
                                                if (xml.startsWith("<")) {
                                                    parser = new PXML_Parser(readerPage.getEditionGuid(), null, null, null);
                                                } else {
                                                    parser = new ReaderPageOverlayParser();
                                                }

                                                Object result = mReaderManager.getParserManager().parse(parser, feed.getContent(), null);

                                                // The parsed list replaces the page's media objects
                                                // only if a list came back; otherwise the listener
                                                // receives whatever the page held before.
                                                if (result instanceof List) {
                                                    readerPage.setMediaObjects((List) result);
                                                }

                                                if (listener != null) {
                                                    listener.deliverContent(readerPage.getMediaObjects());
                                                }
                                            } else {
                                                if (listener != null) {
                                                    listener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (listener != null) {
                                            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                        }
                                    }
                                }
                            };

                            // Pages from a zip or already downloaded try the cache first; any
                            // cache miss, error or empty data falls back to fetching the feed over
                            // the network.
                            if (readerPage.isFromZip() || readerPage.isDownloaded()) {
                                mReaderManager.getCacheManager().getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                                    @Override
                                    public void failure(String message) {
                                        mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                    }

                                    @Override
                                    public void success(CachedObject cachedObject) {
                                        try {
                                            // A cached entry is used if it hasn't expired, or if
                                            // it came from a zip even when expired.
                                            if (cachedObject != null && (!cachedObject.isExpired() || cachedObject.isFromZip())) {
                                                cachedObject.setIsFromCache(true);

                                                if (cachedObject.data != null) {
                                                    Feed feed = new Feed(cachedObject);
                                                    contentListener.deliverContent(feed);
                                                } else {
                                                    // With no bytes in memory, the bytes are read from
                                                    // disk when the entry has a directory; if that also
                                                    // fails, the feed is fetched.
                                                    if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                        cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);

                                                        if (cachedObject.data != null) {
                                                            Feed feed = new Feed(cachedObject);
                                                            contentListener.deliverContent(feed);
                                                        } else {
                                                            mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                                        }
                                                    } else {
                                                        mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                                    }
                                                }
                                            } else {
                                                mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                        }
                                    }
                                });
                            } else {
                                mReaderManager.getContentManager().getFeed(url, options, contentListener);
                            }
                        }
                    }
                }
            } else {
                mToolManager.setReadOnly(true);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Starts overlay loading for the current content unless its overlays are recorded as written,
     * in which case it only marks loading as done. The page's media objects are used if present;
     * otherwise they are downloaded.
     */
    @Override
    public void loadOverlays() {
        try {
            if (!hasWrittenOverlays(mContent)) {
                // Resetting to 1 means the first delivery runs a full load, not an add.
                overlaySemaphore = 1;
                mOverlaysLoaded = false;

                IContentManager.IContentListListener<List<MediaObject>> contentListener = new IContentManager.IContentListListener<List<MediaObject>>() {
                    @Override
                    public void deliverContent(List<MediaObject> data) {
                        // A null list creates no loader, so nothing is rendered and
                        // mOverlaysLoaded stays false until a later resume tries again.
                        if (data != null) {
                            createOverlayLoader();
                            organiseOverlayLaunch(1, data);
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
                    }
                };

                if (mContent != null) {
                    // The main page is cast to ReaderPage; any other type throws and is reported
                    // as a non-fatal failure.
                    ReaderPage readerPage = (ReaderPage) mContent.getPage();
                    List<MediaObject> mediaObjects = readerPage.getMediaObjects();
                    if (mediaObjects != null) {
                        contentListener.deliverContent(mediaObjects);
                    } else {
                        downloadOverlays(contentListener);
                    }
                } else {
                    downloadOverlays(contentListener);
                }
            } else {
                overlaysLoaded();
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Fetches the edition that holds the group, then builds the share from it in doSharePage; a
     * fetch failure is reported as a page load failure.
     */
    @Override
    public void sharePage(PageGroup pageGroup) {
        try {
            IContentManager.IContentListener<PageCollection> collectionListener = new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void failed(ContentException e) {
                    onPageLoadFailed(e);
                }

                @Override
                public void deliverContent(PageCollection data) {
                    doSharePage(pageGroup, data);
                }
            };
            mReaderManager.getContentManager().getEdition(pageGroup.getParentId(), (String) null, collectionListener);
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * Builds the share text and links from the edition and the group's main page, then passes them
     * to share. Nothing happens if the fragment isn't usable or if either argument is null.
     */
    public void doSharePage(PageGroup pageGroup, PageCollection collection) {
        try {
            if (usable()) {
                if (collection != null && pageGroup != null) {
                    String name = collection.getDisplayName();

                    ReaderEdition edition = (ReaderEdition) collection;
                    String publicationName = edition.getPublicationName();
                    BaseReaderPage page = pageGroup.getPage();

                    if (page != null) {
                        // Example: publication "Daily", edition "Monday" and page "3" give "Daily,
                        // Monday - Page 3".
                        String displayName = publicationName + ", " + name + " - Page " + page.getDisplayName();
                        String guid = page.getEditionGuid();
                        String linkToUrl = mReaderManager.getEndpointManager().getShareLink(guid, page.getPageNum()).toString();
                        Uri imageUri = mReaderManager.getEndpointManager().getPageJpgEndpoint(page.getIosPid());
                        // Falls back to the name "image" when the page has no page id, so such
                        // pages share one cached image file.
                        String imageIdForBitmap = "image";
                        if (page.getPageId() != null) {
                            imageIdForBitmap = page.getPageId();
                        }
                        String description = "";
                        share(imageUri, displayName, description, linkToUrl, imageIdForBitmap);
                    }
                }
            }
        } catch (Exception e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * The orientation is updated for this fragment before the base class handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (usable()) {
                updateOrientation();
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Requests the page group and sends it to loadPdf(PageGroup); failures at either step are
     * reported as page load failures.
     */
    @Override
    public void loadContent() {
        try {
            IContentManager.IContentListener<PageGroup> contentListener = new IContentManager.IContentListener<PageGroup>() {

                @Override
                public void failed(ContentException e) {
                    onPageLoadFailed(e);
                }

                @Override
                public void deliverContent(PageGroup pages) {
                    loadPdf(pages);
                }
            };
            loadContent(contentListener);
        } catch (Exception e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * Builds a new loader on each call and wires it to the current document, view, handler and
     * rendering callback. Without a loaded document no loader is made, and organiseOverlayLaunch
     * then does nothing.
     */
    protected void createOverlayLoader() {
        try {
            if (mPdfDoc != null) {
                mOverlayLoader = getOverlayLoader();
                mOverlayLoader.doc = mPdfDoc;
                mOverlayLoader.viewCtrl = mPdfViewCtrl;
                mOverlayLoader.handler = mHandler;
                mOverlayLoader.renderingFinishedListener = renderingFinishedListener;
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Subclasses can override this to supply a different loader; createOverlayLoader uses whatever
     * it returns.
     */
    @Override
    public OverlayLoaderPdf getOverlayLoader() {
        return new OverlayLoaderPdf(getActivity());
    }

    @Override
    public void loadPageContent(File file) {
        try {
            if (usable() && file != null) {
                // An unusable fragment or a null file is reported as INVALID_PAGES, and an
                // exception while reading is reported as a fatal load failure.
                FileUtils.readFileToByteArray(file);
                NullPointerException exception = new NullPointerException();
                exception.printStackTrace();
            } else {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Only reader pages have a PDF endpoint; any other content, or an error, gives null.
     */
    @Override
    public String getContentEndpoint(BaseContent content) {
        try {
            if (content instanceof BaseReaderPage) {
                BaseReaderPage readerPage = (BaseReaderPage) content;
                return mReaderManager.getEndpointManager().getPdfEndpoint(readerPage).toString();
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return null;
    }

    /**
     * The view is made visible once the document has loaded, after the base class has handled the
     * loaded content.
     */
    @Override
    public void onPageContentLoaded(IContent pages) {
        super.onPageContentLoaded(pages);
        try {
            if (mPdfViewCtrl != null && mPdfViewCtrl.getVisibility() != View.VISIBLE) {
                mPdfViewCtrl.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Without a listener, the parsed overlays are only stored on the page for later use.
     */
    public void downloadOverlays() {
        downloadOverlays(null);
    }

    /**
     * Returns the main page's content when it is a popup object and the fragment is usable; in
     * every other case, including a null group, it returns null.
     */
    public PopupContentObject getPopupContentObject(PageGroup pageGroup) {
        try {
            BaseReaderPage page = pageGroup.getPage();

            if (usable()) {
                SimpleContent content = page.getPageContent();

                if (content instanceof PopupContentObject) {
                    PopupContentObject popupContentObject = (PopupContentObject) content;

                    if (popupContentObject != null) {
                        return popupContentObject;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The progress bar is hidden before the base class shows the failure.
     */
    @Override
    public void onPageLoadFailed(ContentException e) {
        hideProgressBar();
        super.onPageLoadFailed(e);
    }

    /**
     * Only the PDF view's cached memory is released; the document stays open.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mPdfViewCtrl != null) {
            mPdfViewCtrl.purgeMemory();
        }
    }
}
