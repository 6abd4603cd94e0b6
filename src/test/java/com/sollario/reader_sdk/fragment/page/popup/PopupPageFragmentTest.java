/*
 * Opens the reader on the sample content and checks the article popups shown over its pages. An
 * article is opened either by a tap where the page's first article lies or by an OPEN_POPUP action
 * naming its id. PopupRun then waits for the popup reader and for the web view whose loaded HTML
 * carries the headline as an h1. The tests cover the popup's bars and Close, a text size kept
 * across articles, loading with the server stopped and the network down, the share and print
 * links, and the error card with its retry.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.fragment.LibraryRun;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Article popups over the reader's pages, from the launcher on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class PopupPageFragmentTest {

    /**
     * Headline of the first page's first article, looked for in the HTML as an h1.
     */
    private static final String A1 = "Harbour bridge reopens after repairs";

    @Rule
    public final TestRule mServer = AppRun.server();

    /**
     * Asks the action manager to open the article with this id in the popup reader.
     */
    private static void openPopup(String id) {
        ReaderManager.getInstance().getActionManager().notify(new Action(Action.ActionName.OPEN_POPUP, "test", Action.ActionParam.POPUP_ID, id));
    }

    @Test
    public void tappingAnArticlesAreaOpensItsHeadlineAndBody() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        PopupRun.tapArticleArea(activity);
        WebView web = PopupRun.waitForArticle(activity, A1);
        // The body text shows the whole article was loaded, not only its headline.
        assertTrue(PopupRun.html(web).contains("The harbour bridge opened to traffic again on Wednesday morning."));
    }

    @Test
    public void anArticleShowsTheArticleBarsWhoseCloseGoesBackToItsPage() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        View header = activity.findViewById(R.id.navigationBar), footer = activity.findViewById(R.id.footerNavigationBar);
        String[] headlines = {A1, "Library extends its summer hours"};
        // Page 1 opens its article straight away, page 2 after the Next button; each must close
        // back to its own page number.
        for (int page = 1; page <= 2; page++) {
            if (page == 2) LibraryRun.click(activity, "Next");
            PopupRun.tapArticleArea(activity);
            PopupRun.waitForArticle(activity, headlines[page - 1]);
            // While an article is shown, the header holds exactly these five items and the footer
            // shows no text.
            assertTrue("article bars", AppRun.waitWithClock(() -> AppRun.visibleTexts(header).equals(Arrays.asList("Close", "Aa", "Listen", "Share", "Print"))
                    && AppRun.visibleTexts(footer).isEmpty(), PopupRun.WAIT));
            // The popup reader's label must not count out of zero pages.
            assertFalse(PopupRun.popupReader(activity).getPageNumberLabel().endsWith(" of 0"));

            LibraryRun.click(activity, "Close");
            // Close must remove the popup reader and bring back the page it was opened from, out
            // of four.
            String label = "Page " + page + " of 4";
            assertTrue(label, AppRun.waitWithClock(() -> PopupRun.popupReader(activity) == null && AppRun.findText(footer, label) != null, PopupRun.WAIT));
        }
    }

    @Test
    public void anArticleChosenFromThePopupListOpens() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        openPopup("sd-20240605-a2");
        WebView web = PopupRun.waitForArticle(activity, "Library extends its summer hours");
        assertTrue(PopupRun.html(web).contains("The central library will stay open until nine in the evening."));
    }

    @Test
    public void aNewTextSizeIsKeptForTheNextArticle() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        PopupRun.tapArticleArea(activity);
        WebView web = PopupRun.waitForArticle(activity, A1);
        // The first article is loaded at 26px before any change.
        assertTrue(PopupRun.html(web).contains("setFontSizeTo(\"26px\")"));

        // the article's larger-text button, through the injected script
        ((PopupPageFragment.TextSizeChangeInterface) shadowOf(web).getJavascriptInterface("Android")).increaseTextSize("30px");
        // The script interface the article's button calls stores the new size in the fragment's
        // preference.
        assertEquals("30px", PopupRun.shownArticle(activity).getArticleTextSizePreference());

        openPopup("sd-20240605-a3");
        WebView next = PopupRun.waitForArticle(activity, "Local orchestra wins national award");
        // A different article opened afterwards is loaded at the size just chosen.
        assertTrue(PopupRun.html(next).contains("setFontSizeTo(\"30px\")"));
    }

    @Test
    public void anArticleOpenedBeforeShowsOffline() {
        PSReaderContainerActivity activity = PopupRun.openReader();
        PopupRun.tapArticleArea(activity);
        PopupRun.waitForArticle(activity, A1);
        // Back closes the popup; the wait holds until the pages' view pager is back.
        activity.onBackPressed();
        assertTrue(AppRun.waitWithClock(() -> PopupRun.popupReader(activity) == null && activity.getReader().getViewPager() != null, PopupRun.WAIT));

        // With the server stopped and the active network set to disconnected Wi-Fi, the article
        // can come only from its earlier opening.
        ContentServer.stop();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        openPopup("sd-20240605-a1");
        WebView web = PopupRun.waitForArticle(activity, A1);
        assertTrue(PopupRun.html(web).contains("Engineers replaced the worn expansion joints over six weeks."));
    }

    @Test
    public void shareAndPrintLinksReachSharingAndPrinting() throws Exception {
        PSReaderContainerActivity activity = PopupRun.openReader();
        PopupRun.tapArticleArea(activity);
        WebView web = PopupRun.waitForArticle(activity, A1);
        PopupPageFragment article = PopupRun.shownArticle(activity);

        // The client handles the share link, returning true, and starts a chooser wrapping a send
        // intent with the headline as subject and the article's address as text.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "infinity://share"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(A1, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("editions/sd-20240605/articles/a1.html"));

        // The print link builds a separate web view, read here through the private mTempWebView
        // field, loaded with the article's HTML.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "infinity://print"));
        Field printView = PopupPageFragment.class.getDeclaredField("mTempWebView");
        printView.setAccessible(true);
        WebView print = (WebView) printView.get(article);
        assertNotNull("print web view", print);
        assertTrue(shadowOf(print).getLastLoadDataWithBaseURL().data.contains("<h1>" + A1 + "</h1>"));
        // Once that view finishes loading it is handed to printing, and the field is cleared to
        // null.
        shadowOf(print).getWebViewClient().onPageFinished(print, null);
        assertNull("handed to the print manager", printView.get(article));
    }

    @Test
    public void anArticleThatFailsShowsItsErrorCardAndRetries() throws Exception {
        PSReaderContainerActivity activity = PopupRun.openReader();
        // The port is kept so the server can be started again where the reader expects it.
        int port = URI.create(ContentServer.getBaseUrl()).getPort();
        ContentServer.stop();

        // With the server down this article fails to load, and its page must show the retry
        // button.
        openPopup("sd-20240605-a3");
        assertTrue("error card", AppRun.waitWithClock(() -> {
            PopupPageFragment page = PopupRun.shownArticle(activity);
            View retry = page != null && page.getView() != null ? page.getView().findViewById(R.id.popup_error_refreshbtn) : null;
            return retry != null && retry.isShown();
        }, PopupRun.WAIT));

        // Back on the same port, the retry button loads the article normally.
        ContentServer.start(port);
        PopupRun.shownArticle(activity).getView().findViewById(R.id.popup_error_refreshbtn).performClick();
        PopupRun.waitForArticle(activity, "Local orchestra wins national award");
    }
}
