/*
 * Tests the bookmark manager from ReaderManager against sample edition sd-20240605. They cover
 * adding, listing and removing bookmarks, removing a list, and a bookmarked page keeping its files
 * after the edition is removed. Pages are read from the content database and, when opened, have
 * their page content merged in. Callbacks are made blocking through AppRun.await and the local
 * awaitList, which fails the test on a ContentException.
 */
package com.sollario.reader_sdk.component.bookmarks;

import static com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest.edition;
import static com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest.files;
import static com.sollario.readerui.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManagerTest;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.readerui.AppRun;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSBookmarkManagerTest {

    private static final String GUID = "sd-20240605";

    /**
     * Both managers are taken from ReaderManager in setUp, after it has been made alive.
     */
    private IContentManager mContent;
    private IBookmarkManager mBookmarks;

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
        mContent = ReaderManager.getInstance().getContentManager();
        mBookmarks = ReaderManager.getInstance().getBookmarkManager();
    }

    @Test
    public void bookmarkAddedIsListedAndGoneOnceRemoved() {
        // The edition is fetched first, and its pages are then read from the content database.
        PageCollection edition = edition(GUID);
        BaseReaderPage page = openPage(2);

        await(l -> mBookmarks.addBookmark(page, edition, true, l));
        assertEquals(List.of(page.getId()), bookmarkIds());
        // The bookmarked page's file must lie inside the edition's persistent folder.
        assertTrue(new File(page.getFullPath()).getPath()
                .startsWith(ReaderManager.getInstance().getPathManager().getPersistentDirFor(null, GUID)));

        await(l -> mBookmarks.removeBookmark(page, edition, true, l));
        assertEquals(List.of(), bookmarkIds());
    }

    @Test
    public void removingAListRemovesEachAndReportsTheList() {
        PageCollection edition = edition(GUID);
        List<IContent> pages = List.of(openPage(1), openPage(3));
        for (IContent page : pages) {
            await(l -> mBookmarks.addBookmark(page, edition, true, l));
        }
        assertEquals(2, bookmarkIds().size());

        // removeBookmarks must answer with a list equal to the one it was given, and then no
        // bookmarks may remain.
        assertEquals(pages, PSBookmarkManagerTest.<List<IContent>>awaitList(l -> mBookmarks.removeBookmarks(pages, edition, true, l)));
        assertEquals(List.of(), bookmarkIds());
    }

    @Test
    public void bookmarkedPageSurvivesTheEditionsRemoval() {
        // The whole edition is downloaded before one of its pages is bookmarked.
        assertTrue(PSEditionManagerTest.Download.start(edition(GUID)).succeeded());
        PageCollection edition = edition(GUID);
        BaseReaderPage kept = pageFromDb(2);
        BaseReaderPage other = pageFromDb(1);
        await(l -> mBookmarks.addBookmark(kept, edition, true, l));

        PSEditionManagerTest.remove(GUID);

        // Polls until the unbookmarked page's file has gone.
        assertTrue(AppRun.waitFor(() -> !new File(other.getFullPath()).exists(), 10000));
        // The page's PDF stays, with its JPG and overlays.
        List<File> left = files(new File(ReaderManager.getInstance().getPathManager().getPersistentDirFor(null, GUID)));
        // Every file left must belong to the kept page, and its bookmark must still be listed.
        assertEquals(3, left.size());
        assertTrue(left.contains(new File(kept.getFullPath())));
        assertEquals(List.of(kept.getId()), bookmarkIds());
        // With the server stopped, the page content below has to come from the file kept on disk.
        ContentServer.stop();
        SimpleContent<?> pdf = await(l -> mContent.getPageContent(pageFromDb(2), "normal", l));
        // The first bytes must be the PDF signature.
        assertEquals("%PDF", new String((byte[]) pdf.getContent(), 0, 4));
    }

    /**
     * Page ids are the guid and page number joined by a dash, such as sd-20240605-2.
     */
    private BaseReaderPage pageFromDb(int num) {
        ContentOptions options = new ContentOptions();
        options.pageId = GUID + "-" + num;
        return await(l -> mContent.getPageFromDb(GUID, options, l));
    }

    /** A page loaded as the reader's page fragment does: its content fetched and merged into it. */
    private BaseReaderPage openPage(int num) {
        BaseReaderPage page = pageFromDb(num);
        // Merges the fetched "normal" content into the page, so the bookmark calls get a page with
        // its content.
        page.addContent(AppRun.<SimpleContent<?>>await(l -> mContent.getPageContent(page, "normal", l)));
        return page;
    }

    private List<String> bookmarkIds() {
        List<String> ids = new ArrayList<>();
        for (BaseReaderPage page : awaitList(mBookmarks::getAllBookmarks)) {
            ids.add(page.getId());
        }
        return ids;
    }

    /**
     * A one-method interface, so that method references such as getAllBookmarks can be passed in.
     */
    interface ListCall<T> {
        void run(IContentManager.IContentListListener<T> listener);
    }

    private static <T> T awaitList(ListCall<T> call) {
        // A failure is stored in the same reference, so it ends the wait too and is then reported
        // by assertFalse with its text as the message.
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new IContentManager.IContentListListener<T>() {
            @Override
            public void deliverContent(T content) {
                result.set(content);
            }

            @Override
            public void failed(ContentException exception) {
                result.set(exception);
            }
        });
        assertTrue("no answer", AppRun.waitFor(() -> result.get() != null, 20000));
        assertFalse(String.valueOf(result.get()), result.get() instanceof ContentException);
        // Unchecked cast to the caller's type, applied once no ContentException was answered.
        @SuppressWarnings("unchecked") T content = (T) result.get();
        return content;
    }
}
