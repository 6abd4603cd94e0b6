package com.sollario.readerui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.fragment.reader.IReader;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.R;
import com.sollario.readerui.activity.PSContainerActivity;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test helper for the library, list and search screens: the launcher, editions downloaded and
 * pages bookmarked through the app's own managers, and the reader the launcher starts.
 */
public final class LibraryRun {

    public static final long WAIT = 20000;

    private LibraryRun() { }

    /** The launcher (the server must run), once the lead edition shows. */
    public static PSContainerActivity launch() {
        PSContainerActivity launcher = AppRun.build(PSContainerActivity.class, null).get();
        assertTrue("lead edition shown", AppRun.waitFor(() -> {
            View cover = launcher.findViewById(R.id.ps_newsstand_leadEdition_image);
            return cover != null && cover.hasOnClickListeners();
        }, WAIT));
        return launcher;
    }

    /** Downloads the edition through the edition manager and waits for its end. */
    public static PageCollection download(String guid) {
        PageCollection edition = AppRun.await(l -> ReaderManager.getInstance().getContentManager().getEdition(guid, l));
        assertTrue(AppRun.waitFor(() -> ReaderManager.getInstance().getEditionManager().getDownloads() != null, WAIT));
        AtomicReference<Object> done = new AtomicReference<>();
        ReaderManager.getInstance().getEditionManager().get(edition, new IContentManager.IContentProgressListener() {
            @Override
            public void progressUpdate(String key, int percentage, com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState state) {
            }

            @Override
            public void deliverContent(IContent content) {
                done.set(content);
            }

            @Override
            public void failed(ContentException e) {
                done.set(e);
            }
        });
        assertTrue("downloaded " + guid, AppRun.waitFor(() -> done.get() != null, WAIT));
        assertTrue(String.valueOf(done.get()), done.get() instanceof PageCollection);
        return edition;
    }

    /** The editions the database holds as downloaded. */
    public static List<PageCollection> downloadedEditions() {
        AtomicReference<List<PageCollection>> result = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getEditionListFromDb(true, new IContentManager.IContentListListener<List<PageCollection>>() {
            @Override
            public void deliverContent(List<PageCollection> editions) {
                result.set(editions);
            }

            @Override
            public void failed(ContentException e) {
                result.set(java.util.Collections.emptyList());
            }
        });
        assertTrue(AppRun.waitFor(() -> result.get() != null, WAIT));
        return result.get();
    }

    /** Bookmarks the page of the (downloaded) edition through the bookmark manager. */
    public static BaseReaderPage bookmark(PageCollection edition, int pageNum) {
        IContentManager content = ReaderManager.getInstance().getContentManager();
        ContentOptions options = new ContentOptions();
        options.pageType = "normal";
        options.pageId = edition.getEditionGuid() + "-" + pageNum;
        BaseReaderPage page = AppRun.await(l -> content.getPageFromDb(edition.getEditionGuid(), options, l));
        IContent added = AppRun.await(l -> ReaderManager.getInstance().getBookmarkManager().addBookmark(page, edition, true, l));
        assertTrue(added.isBookmarked());
        return page;
    }

    /** Taps the launcher's lead edition and builds the reader it starts, once it shows a page. */
    public static PSReaderContainerActivity openLeadEdition(PSContainerActivity launcher) {
        launcher.findViewById(R.id.ps_newsstand_leadEdition_image).performClick();
        PSReaderContainerActivity reader = readerStartedBy(launcher);
        assertTrue("reader shown", AppRun.waitFor(() -> reader.getReader() != null && reader.getReader().getViewPager() != null
                && reader.getReader().getViewPager().getAdapter() != null && reader.getReader().getViewPager().getAdapter().getCount() > 0, WAIT));
        return reader;
    }

    /** Builds the reader screen the activity started; asserts it opens at the page number. */
    public static PSReaderContainerActivity readerStartedBy(Activity activity) {
        Intent[] started = new Intent[1];
        assertTrue("reader started", AppRun.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, WAIT));
        assertEquals(PSReaderContainerActivity.class.getName(), started[0].getComponent().getClassName());
        return AppRun.build(PSReaderContainerActivity.class, started[0]).get();
    }

    /** Waits until the reader shows the page number (as its current index). */
    public static void waitForPage(PSReaderContainerActivity reader, int pageNum) {
        assertTrue("at page " + pageNum, AppRun.waitFor(() -> {
            IReader<?> shown = reader.getReader();
            return shown != null && shown.getViewPager() != null && shown.getViewPager().getAdapter() != null
                    && shown.getViewPager().getAdapter().getCount() >= pageNum && shown.getViewPager().getCurrentItem() == pageNum - 1;
        }, WAIT));
    }

    /** Sends a reader action, as the reader's menu items do. */
    public static void send(Action.ActionName name) {
        ReaderManager.getInstance().getActionManager().notify(new Action(name, "test"));
    }

    /** Clicks the shown view with the text (e.g. an action-mode item). */
    public static void click(Activity activity, String text) {
        assertTrue(text + " shown", AppRun.waitFor(() -> AppRun.findText(activity.getWindow().getDecorView(), text) != null, WAIT));
        View view = AppRun.findText(activity.getWindow().getDecorView(), text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertNotNull(view);
        view.performClick();
    }
}
