/*
 * Tests run the content, cache and image managers through the ReaderManager singleton against the
 * sample content served for the app. Each callback-style call is made blocking by an Answer
 * listener, which records content or a failure and polls AppRun.waitFor for up to WAIT
 * milliseconds. setUp makes sure the manager is alive before any helper calls getInstance(). The
 * expectations rest on the sample feed: the sample-daily publication with editions sd-20240603 to
 * sd-20240605.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ViewTarget;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.readerui.AppRun;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The content jobs, against the content server stand-in, through ReaderManager as the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderManagerTest {

    /**
     * Poll limit in milliseconds (20 seconds) for every asynchronous answer in this class.
     */
    private static final long WAIT = 20000;

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        // ReaderManager.getInstance() in the helpers relies on this having run for the test
        // application first.
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
    }

    private static IContentManager content() {
        return ReaderManager.getInstance().getContentManager();
    }

    /** What a content listener was given: the content or the failure. */
    private static class Answer<T> implements IContentManager.IContentListener<IContent>,
            IContentManager.IContentListListener<T> {
        /**
         * Typed Object so that one Answer can hold a single item, a list or a Boolean verdict.
         * AtomicReference is used because callbacks may land on another thread than the polling
         * test thread.
         */
        final AtomicReference<Object> mContent = new AtomicReference<>();
        final AtomicReference<ContentException> mFailure = new AtomicReference<>();

        /**
         * Called for single-content calls. It is a separate overload from deliverContent(T)
         * because the two erase to different parameter types.
         */
        @Override
        public void deliverContent(IContent content) {
            mContent.set(content);
        }

        @Override
        public void deliverContent(T content) {
            mContent.set(content);
        }

        @Override
        public void failed(ContentException exception) {
            mFailure.set(exception);
        }

        /**
         * Waits until either reference is set and turns a failure into an AssertionError carrying
         * its reason and the exception as cause. The unchecked cast hands back the caller's
         * expected type, so a wrong type shows up as a ClassCastException where the result is
         * assigned.
         */
        @SuppressWarnings("unchecked")
        <R> R await() {
            assertTrue("no answer", AppRun.waitFor(() -> mContent.get() != null || mFailure.get() != null, WAIT));
            if (mFailure.get() != null) {
                throw new AssertionError("failed: " + mFailure.get().getReason(), mFailure.get());
            }
            return (R) mContent.get();
        }
    }

    /**
     * The raw cast lets one Answer serve as the listener for whichever IContent subtype a manager
     * call asks for.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends IContent> IContentManager.IContentListener<T> listener(Answer<?> answer) {
        return (IContentManager.IContentListener) answer;
    }

    /**
     * Fetches the edition with default options and blocks until the PageCollection arrives.
     */
    private static PageCollection edition(String guid) {
        Answer<Object> answer = new Answer<>();
        content().getEdition(guid, new ContentOptions(), listener(answer));
        return answer.await();
    }

    @Test
    public void startLoadsTheConfig() {
        // The config is loaded asynchronously at start, so the test polls for the unique id before
        // reading the background colour.
        assertTrue(AppRun.waitFor(() -> "sample-daily".equals(
                ReaderManager.getInstance().getConfigManager().getUniqueId()), WAIT));
        assertEquals("#303030", ReaderManager.getInstance().getConfigManager().getReaderBackgroundColor());
    }

    @Test
    public void getPublicationGivesTheEditionsNewestFirst() {
        ContentOptions options = new ContentOptions();
        options.uniqueId = "sample-daily";
        Answer<Object> answer = new Answer<>();
        content().getPublication(options, listener(answer));
        ReaderPublication publication = answer.await();

        List<String> ids = new ArrayList<>();
        for (ReaderEdition edition : publication.getEditions()) {
            ids.add(edition.getId());
        }
        // The feed's editions must come back newest first.
        assertEquals(List.of("sd-20240605", "sd-20240604", "sd-20240603"), ids);
        // Edition dates are given as dd/MM/yyyy strings.
        assertEquals("05/06/2024", publication.getEditions().get(0).getDate());
    }

    @Test
    public void getEditionGivesItsPagesInOrder() {
        PageCollection edition = edition("sd-20240604");

        assertEquals("sd-20240604", edition.getId());
        List<Integer> pageNums = new ArrayList<>();
        for (BaseReaderPage page : edition.getPages()) {
            pageNums.add(page.getPageNum());
            assertEquals("sd-20240604", page.getEditionGuid());
        }
        assertEquals(List.of(1, 2, 3, 4), pageNums);
    }

    @Test
    public void theStartUpCleanUpKeepsAFetchedEditionWhileItsFileExists() {
        String fullPath = edition("sd-20240605").getFullPath();
        assertNotNull(fullPath);
        assertTrue(new java.io.File(fullPath).exists());
        // The database row for the fetched edition is written asynchronously, so the test polls
        // until it is the only stored edition.
        assertTrue(AppRun.waitFor(() -> storedEditionIds().equals(List.of("sd-20240605")), WAIT));

        // With the edition's file still on disk, the clean-up answers TRUE and keeps the row.
        assertEquals(Boolean.TRUE, cleanUp());
        assertEquals(List.of("sd-20240605"), storedEditionIds());

        assertTrue(new java.io.File(fullPath).delete());
        // The edition's folder is empty now, and the cache manager answers nothing for an empty
        // folder, so no verdict comes; the row goes all the same.
        PSThreadManager.getInstance().submit(() -> content().dbCleanup(ok -> { }), true, true);
        // Here the clean-up is submitted without waiting for a verdict, and the test instead polls
        // until the row has gone.
        assertTrue(AppRun.waitFor(() -> storedEditionIds().isEmpty(), WAIT));
    }

    /** The content database clean-up, on a worker thread as the start-up runs it. */
    private static Object cleanUp() {
        Answer<Object> verdict = new Answer<>();
        // The clean-up runs on a PSThreadManager worker, and its Boolean verdict is boxed into the
        // Answer so await can return it.
        PSThreadManager.getInstance().submit(() -> content().dbCleanup(ok -> verdict.deliverContent((Object) ok)), true, true);
        return verdict.await();
    }

    private static List<String> storedEditionIds() {
        Answer<List<PageCollection>> answer = new Answer<>();
        // The Answer is used as a list listener here, and the ids are read in the order the
        // database returns them.
        content().getEditionListFromDb(answer);
        List<String> ids = new ArrayList<>();
        for (PageCollection edition : answer.<List<PageCollection>>await()) {
            ids.add(edition.getId());
        }
        return ids;
    }

    @Test
    public void getPageContentGivesThePagePdf() {
        // Index 1 is the edition's second page.
        BaseReaderPage page = edition("sd-20240603").getPages().get(1);
        Answer<Object> answer = new Answer<>();
        content().getPageContent(page, listener(answer));
        SimpleContent<?> pageContent = answer.await();

        // The page content is raw bytes, and the first four are checked against the PDF signature
        // in ASCII.
        byte[] bytes = (byte[]) pageContent.getContent();
        assertNotNull(bytes);
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));

        // Its cache record takes an update, and the update is answered.
        ICacheManager cache = ReaderManager.getInstance().getCacheManager();
        // The record is looked up by the page's url. If the lookup fails, the answer is a message
        // string and this cast throws.
        CachedObject record = (CachedObject) cacheAnswer(l -> cache.getCachedObjectByUrl(page.getUrl(), l));
        // The update must answer a record equal to the one that was passed in.
        assertEquals(record, cacheAnswer(l -> cache.updateCachedObject(record, l)));
    }

    /** What a cache manager call answered: the record, or the failure's message. */
    private static Object cacheAnswer(Consumer<ICacheManager.CacheDaoListener> call) {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                answer.set(cachedObject);
            }

            @Override
            public void failure(String message) {
                answer.set(message);
            }
        });
        // Either callback sets the reference, so a failure also ends the wait and the caller tells
        // the two apart by type.
        assertTrue("no answer", AppRun.waitFor(() -> answer.get() != null, WAIT));
        return answer.get();
    }

    @Test
    public void getSearchResultsFindsAnArticleByAWordOfItsText() {
        Answer<List<SearchResult>> answer = new Answer<>();
        // Searches the sample-daily publication for the word. The false flag is passed as it
        // stands.
        content().getSearchResults("expansion", "sample-daily", false, answer);
        List<SearchResult> results = answer.await();

        // Only one article in the sample content contains "expansion": page 1 of sd-20240605.
        assertEquals(1, results.size());
        assertEquals("sd-20240605", results.get(0).getId());
        assertEquals(1, results.get(0).getPageNum());
    }

    @Test
    public void aWrongGuidOrABrokenFeedEndsInFailed() throws Exception {
        // A copy of the sample content with an edition feed and a popup list that are not JSON.
        File dir = Files.createTempDirectory("content").toFile();
        // Copies the sample content from a path relative to the working directory, then corrupts
        // two files in the copy.
        FileUtils.copyDirectory(new File("stubs/content-server/content"), dir);
        FileUtils.writeStringToFile(new File(dir, "editions/sd-20240604/edition.json"), "not json", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "editions/sd-20240605/popovers.json"), "not json", StandardCharsets.UTF_8);
        // The property is set only around startServer and cleared in the finally block, so it
        // affects this one server start.
        System.setProperty("contentServer.dir", dir.getPath());
        try {
            AppRun.startServer();
        } finally {
            System.clearProperty("contentServer.dir");
        }
        ContentOptions popups = new ContentOptions();
        popups.pageType = "popup";
        // The four cases are: getEdition on an unknown guid, hasEdition on an unknown guid, an
        // edition whose feed is not JSON, and popup pages from a popover list that is not JSON.
        List<Answer<Object>> answers = List.of(new Answer<>(), new Answer<>(), new Answer<>(), new Answer<>());
        content().getEdition("no-such-edition", new ContentOptions(), listener(answers.get(0)));
        content().hasEdition("no-such-edition", listener(answers.get(1)));
        content().getEdition("sd-20240604", new ContentOptions(), listener(answers.get(2)));
        content().getEdition("sd-20240605", popups, listener(answers.get(3)));

        for (int i = 0; i < answers.size(); i++) {
            Answer<Object> answer = answers.get(i);
            // Every case must answer with a ContentException and never with content.
            assertTrue("no answer " + i, AppRun.waitFor(() -> answer.mContent.get() != null || answer.mFailure.get() != null, WAIT));
            assertNotNull("no ContentException " + i, answer.mFailure.get());
            assertEquals(null, answer.mContent.get());
        }
        FileUtils.deleteQuietly(dir);
    }

    /** The image manager answers each load once: a name of no drawable, and bytes that are no image, end in failed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageThatCannotBeShownIsAnsweredOnceWithFailed() {
        // A real resource whose bytes are a PDF, not an image.
        String pdf = ContentServer.getBaseUrl() + "pages/sd-20240605-1.pdf";
        for (String url : new String[] {"no_such_drawable", pdf}) {
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            view.setTag(R.id.tag_imageUrl, url);
            // A CopyOnWriteArrayList, because callbacks may add entries from another thread while
            // the test reads the list.
            List<String> answers = new CopyOnWriteArrayList<>();
            ReaderManager.getInstance().getImageManager().loadImage(view, url, new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent content) {
                    answers.add("content");
                }

                @Override
                public void failed(ContentException exception) {
                    answers.add("failed");
                }
            });
            assertTrue(url, AppRun.waitFor(() -> !answers.isEmpty(), WAIT));
            // After the first answer, the test waits another second so that a second answer, if
            // any, would show up in the list.
            AppRun.settle(1000);
            assertEquals(url, List.of("failed"), answers);
        }
    }

    /** A list row's view is given another url while its image loads: the image is kept under its own url only. */
    @Test
    public void anImageLoadedIntoARetaggedViewIsCachedUnderItsOwnUrl() throws Exception {
        String cover = ContentServer.getBaseUrl() + "editions/sd-20240605/cover.jpg";
        String other = ContentServer.getBaseUrl() + "editions/sd-20240604/cover.jpg";
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setTag(R.id.tag_imageUrl, cover);
        PSImageManager images = (PSImageManager) ReaderManager.getInstance().getImageManager();
        images.loadImage(view, cover);

        // The view's second request (the first shows the placeholder) loads the cover's bytes:
        // the view is given the other url before that request ends.
        ViewTarget<?, ?> target = new DrawableImageViewTarget(view);
        // Requests are collected by identity, so the loop ends once two distinct requests have
        // been seen running.
        Set<Request> running = new HashSet<>();
        long end = System.currentTimeMillis() + WAIT;
        while (running.size() < 2 && System.currentTimeMillis() < end) {
            // Runs the main looper's tasks one at a time so Glide's main-thread steps advance. The
            // view's request is sampled after each step until two requests have run or WAIT has
            // passed.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Request request = target.getRequest();
            if (request != null && request.isRunning()) running.add(request);
            Thread.sleep(5);
        }
        assertEquals(2, running.size());
        // The view is retagged while the second request, the one loading the cover's bytes, is
        // still running.
        view.setTag(R.id.tag_imageUrl, other);
        assertTrue(AppRun.waitFor(() -> target.getRequest().isComplete(), WAIT));

        // The bitmap must be in the memory cache under the cover's url and under no entry for the
        // other url.
        assertEquals(null, images.getBitmapFromMemCache(other));
        assertNotNull(images.getBitmapFromMemCache(cover));
    }
}
