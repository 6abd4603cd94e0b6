package com.sollario.reader_sdk.fragment.page.popup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.activity.PSContainerActivity;
import java.time.Duration;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: the reader opened from the launcher on the lead edition, and its article popups. */
public final class PopupRun {

    public static final long WAIT = 20000;

    private PopupRun() { }

    /** Launcher, tap on the lead edition, the reader it starts, at its first page with the edition's articles. */
    public static PSReaderContainerActivity openReader() {
        PSContainerActivity launcher = AppRun.build(PSContainerActivity.class, null).get();
        assertTrue("lead edition shown", AppRun.waitWithClock(() -> {
            View cover = launcher.findViewById(R.id.ps_newsstand_leadEdition_image);
            return cover != null && cover.hasOnClickListeners();
        }, WAIT));
        launcher.findViewById(R.id.ps_newsstand_leadEdition_image).performClick();
        Intent[] started = new Intent[1];
        assertTrue("reader started", AppRun.waitWithClock(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null, WAIT));
        PSReaderContainerActivity activity = AppRun.build(PSReaderContainerActivity.class, started[0]).get();
        assertTrue("first page and articles", AppRun.waitWithClock(() -> {
            PSPdfViewCtrl view = pdfView(activity);
            IReader<?> reader = activity.getReader();
            return view != null && view.getVisibility() == View.VISIBLE && view.getPageCount() > 0
                    && reader.getPageCollection() instanceof ReaderEdition
                    && ((ReaderEdition) reader.getPageCollection()).getArticles() != null;
        }, WAIT));
        return activity;
    }

    /** The PDF view of the reader's shown page. */
    public static PSPdfViewCtrl pdfView(PSReaderContainerActivity activity) {
        IReader<?> reader = activity.getReader();
        if (reader == null || reader.getPagesAdapter() == null || reader.getViewPager() == null) return null;
        Fragment page = reader.getPagesAdapter().getExistingFragment(reader.getViewPager().getCurrentItem());
        return page != null && page.getView() != null ? page.getView().findViewById(R.id.pdfviewctrl) : null;
    }

    /** Taps the shown page where its first article lies (once its overlays are there). */
    public static void tapArticleArea(PSReaderContainerActivity activity) {
        assertTrue("overlays", AppRun.waitWithClock(() -> pdfView(activity) != null && pdfView(activity).getOverlayAt(x(activity), y(activity)) != null, WAIT));
        PSPdfViewCtrl view = pdfView(activity);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(activity), y(activity), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x(activity), y(activity), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** A point in the first article's area (bounds 0.08-0.92 x 0.15-0.4 of the page). */
    private static float x(PSReaderContainerActivity activity) {
        return pdfView(activity).getWidth() / 2f;
    }

    private static float y(PSReaderContainerActivity activity) {
        PSPdfViewCtrl view = pdfView(activity);
        float top = Math.max(0, (view.getHeight() - view.getCanvasHeight()) / 2f);
        return top + view.getCanvasHeight() * 0.3f;
    }

    /** The popup reader over the reader, null while none. */
    public static IReader<?> popupReader(PSReaderContainerActivity activity) {
        Fragment reader = activity.getSupportFragmentManager().findFragmentByTag("arg_popup_reader");
        return reader instanceof IReader ? (IReader<?>) reader : null;
    }

    /** The article page shown in the popup reader, null while none. */
    public static PopupPageFragment shownArticle(PSReaderContainerActivity activity) {
        IReader<?> reader = popupReader(activity);
        if (reader == null || reader.getPagesAdapter() == null || reader.getViewPager() == null) return null;
        Fragment page = reader.getPagesAdapter().getExistingFragment(reader.getViewPager().getCurrentItem());
        return page instanceof PopupPageFragment ? (PopupPageFragment) page : null;
    }

    /** The web view of the shown article, once it has the article's HTML. */
    public static WebView waitForArticle(PSReaderContainerActivity activity, String headline) {
        WebView[] shown = new WebView[1];
        assertTrue("popup reader", AppRun.waitWithClock(() -> popupReader(activity) != null, WAIT));
        assertTrue("article page", AppRun.waitWithClock(() -> shownArticle(activity) != null, WAIT));
        assertTrue("article " + headline, AppRun.waitWithClock(() -> {
            PopupPageFragment page = shownArticle(activity);
            WebView web = page != null && page.mWebViewFragment != null ? page.mWebViewFragment.getWebView() : null;
            ShadowWebView.LoadDataWithBaseURL data = web != null ? shadowOf(web).getLastLoadDataWithBaseURL() : null;
            shown[0] = web;
            return data != null && data.data.contains("<h1>" + headline + "</h1>");
        }, WAIT));
        // the web engine has finished the page
        finishLoading(shown[0]);
        assertTrue("article shown", AppRun.waitWithClock(() -> shownArticle(activity).mWebViewContainer.getVisibility() == View.VISIBLE, WAIT));
        return shown[0];
    }

    /** The web engine has finished loading the web view's page. */
    public static void finishLoading(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    /** The HTML the web view shows. */
    public static String html(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
