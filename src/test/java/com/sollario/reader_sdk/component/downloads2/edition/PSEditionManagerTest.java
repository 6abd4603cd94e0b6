/*
 * Drives edition downloads and removals end to end against the sample content server, which the
 * AppRun rule starts, using the app's ReaderManager singleton. Download.start asks the edition
 * manager for an edition and blocks until its listener answers, recording each reported state and
 * percentage. actions() registers an observer that collects the names of actions for GUID from
 * that point on. The other helpers read the database's downloaded list, list files on disk and
 * remove editions. Deletions, database updates and actions arrive on other threads, so most checks
 * poll with AppRun.waitFor instead of asserting at once.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.readerui.AppRun;
import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSEditionManagerTest {

    /**
     * actions() records only actions carrying this guid, so actions for any other edition go
     * unseen.
     */
    private static final String GUID = "sd-20240605";

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        // The ReaderManager singleton must exist for the Robolectric application before any
        // getInstance() call in the tests or helpers.
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
    }

    @Test
    public void downloadReachesSuccessWithRisingProgressAndPagesOpenOffline() {
        // The observer is registered before the download starts, so the started action is captured
        // too.
        List<Action.ActionName> actions = actions();
        Download download = Download.start(edition(GUID));
        // start gives up after 30 seconds, so false here means the listener never answered.
        assertTrue(download.finished());
        // describe() runs before the assertion, so any failure's internal stack trace is printed
        // even when the check passes.
        assertNull(download.describe(), download.mFailure.get());
        // DOWNLOADED is stored but not announced: its step copies the zip and stores EXTRACTING.
        assertEquals(List.of(PSDownloadState.QUEUED, PSDownloadState.DOWNLOADING, PSDownloadState.EXTRACTING, PSDownloadState.EXTRACTED, PSDownloadState.PROCESSING,
                PSDownloadState.SUCCESS), download.mStates);
        // Progress must start at 0, end at 100 and never go down across all reports, including
        // those that span a change of state.
        assertEquals(0, (int) download.mProgress.get(0));
        assertEquals(100, (int) download.mProgress.get(download.mProgress.size() - 1));
        for (int i = 1; i < download.mProgress.size(); i++) {
            assertTrue(download.mProgress.toString(), download.mProgress.get(i) >= download.mProgress.get(i - 1));
        }
        // The finished action can arrive after the listener's answer, so it is polled; the started
        // action is checked only once finished is in.
        assertTrue(AppRun.waitFor(() -> actions.contains(Action.ActionName.DOWNLOAD_EDITION_FINISHED), 10000));
        assertTrue(actions.contains(Action.ActionName.DOWNLOAD_EDITION_STARTED));

        // With the server stopped, the page and its PDF can only come from the downloaded edition,
        // and isFromZip confirms the page record says so.
        ContentServer.stop();
        IContentManager content = ReaderManager.getInstance().getContentManager();
        ContentOptions options = new ContentOptions();
        options.pageType = "normal";
        options.pageId = GUID + "-2";
        BaseReaderPage page = AppRun.await(l -> content.getPageFromDb(GUID, options, l));
        assertTrue(page.isFromZip());
        SimpleContent<?> pdf = AppRun.await(l -> content.getPageContent(page, "normal", l));
        byte[] bytes = (byte[]) pdf.getContent();
        // The first four bytes are the PDF signature, which shows the bytes read back are a PDF
        // file.
        assertEquals("%PDF", new String(bytes, 0, 4));
    }

    @Test
    public void removeDeletesTheEditionFiles() {
        // Downloading first leaves files on disk and a database row for the removal to clear.
        assertTrue(Download.start(edition(GUID)).succeeded());
        File kept = new File(ReaderManager.getInstance().getPathManager().getPersistentDirFor(null, GUID));
        assertTrue(files(kept).size() > 0);
        assertEquals(List.of(GUID), downloadedGuids());

        List<Action.ActionName> actions = actions();
        // remove answers before the cleanup finishes, so the emptying of the persistent and temp
        // folders, the database row and the deletion action are each polled.
        PageCollection removed = remove(GUID);

        assertEquals(GUID, removed.getEditionGuid());
        assertTrue(AppRun.waitFor(() -> files(kept).isEmpty(), 10000));
        File temp = new File(ReaderManager.getInstance().getPathManager().getTempDirFor(null, GUID));
        assertTrue(AppRun.waitFor(() -> files(temp).isEmpty(), 10000));
        assertTrue(AppRun.waitFor(() -> downloadedGuids().isEmpty(), 10000));
        assertTrue(AppRun.waitFor(() -> actions.contains(Action.ActionName.DELETED_EDITION), 10000));
    }

    @Test
    public void removalsRunTogetherEachFinishOnce() {
        // Two downloaded editions are removed back to back, without waiting for the first to
        // finish.
        String other = "sd-20240604";
        assertTrue(Download.start(edition(GUID)).succeeded());
        assertTrue(Download.start(edition(other)).succeeded());
        List<String> answers = new CopyOnWriteArrayList<>();
        for (PageCollection edition : List.of(edition(GUID), edition(other))) {
            // On success each listener records its edition's guid and on failure the reason text,
            // so any failure makes the containsAll check fail.
            ReaderManager.getInstance().getEditionManager().remove(edition, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection content) {
                    answers.add(edition.getEditionGuid());
                }

                @Override
                public void failed(ContentException exception) {
                    answers.add(exception.getReason().toString());
                }
            });
        }
        // Waits until both rows are gone and at least two answers are in.
        assertTrue(AppRun.waitFor(() -> downloadedGuids().isEmpty() && answers.size() >= 2, 10000));
        // The pause lets any late, repeated answer arrive, so a count of exactly two shows each
        // listener answered once.
        AppRun.settle(500);
        assertEquals(2, answers.size());
        assertTrue(answers.containsAll(List.of(GUID, other)));
    }

    /** The names of the actions the edition's steps send from now on. */
    static List<Action.ActionName> actions() {
        // The observer adds names from other threads while the test reads them, hence the
        // copy-on-write list.
        List<Action.ActionName> names = new CopyOnWriteArrayList<>();
        // The observer is never removed, so it keeps collecting for the rest of the run.
        ReaderManager.getInstance().getActionManager().addObserver(action -> {
            if (GUID.equals(action.getParam(Action.ActionParam.EDITION_GUID))) {
                names.add(action.getName());
            }
            return false;
        });
        return names;
    }

    /** The editions the database lists as downloaded (the Library's and the auto-cleaner's list). */
    public static List<String> downloadedGuids() {
        // The reference stays null until the database answers.
        AtomicReference<List<String>> guids = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getEditionListFromDb(true,
                new IContentManager.IContentListListener<List<PageCollection>>() {
                    @Override
                    public void deliverContent(List<PageCollection> editions) {
                        List<String> list = new ArrayList<>();
                        for (PageCollection edition : editions) {
                            list.add(edition.getEditionGuid());
                        }
                        guids.set(list);
                    }

                    @Override
                    public void failed(ContentException exception) {
                        // A failed read leaves the reference null, so the wait below times out and
                        // the assertion fails rather than returning null.
                        guids.set(null);
                    }
                });
        assertTrue(AppRun.waitFor(() -> guids.get() != null, 10000));
        return guids.get();
    }

    @Test
    public void downloadOfAMissingZipFails() throws Exception {
        // A copy of the sample content whose edition names a zip the server doesn't have.
        File dir = Files.createTempDirectory("content").toFile();
        // A private copy of the content is changed, so the shared sample content stays untouched.
        FileUtils.copyDirectory(new File("stubs/content-server/content"), dir);
        File json = new File(dir, "editions/" + GUID + "/edition.json");
        // Every occurrence of "edition.zip" in the edition's JSON is replaced, so the download
        // asks the server for a zip it does not have.
        FileUtils.writeStringToFile(json, FileUtils.readFileToString(json, UTF_8).replace("edition.zip", "missing.zip"), UTF_8);
        // The property points the new server at the copy, and the finally block clears it even if
        // starting throws.
        System.setProperty("contentServer.dir", dir.getPath());
        try {
            AppRun.startServer();
        } finally {
            System.clearProperty("contentServer.dir");
        }

        List<Action.ActionName> actions = actions();
        Download download = Download.start(edition(GUID));

        assertTrue(download.finished());
        // A recorded failure also sets mDone, which is why finished() is true above.
        assertNotNull(download.mFailure.get());
        // The failure action follows the listener's answer, from the download's thread.
        assertTrue(AppRun.waitFor(() -> actions.contains(Action.ActionName.DOWNLOAD_EDITION_FAILED), 10000));
        // The manager's stored state may be written after the listener's answer, so it is polled
        // until it reads FAILURE.
        assertTrue(AppRun.waitFor(() -> ReaderManager.getInstance().getEditionManager().getState(GUID)
                == PSDownloadState.FAILURE, 10000));
        FileUtils.deleteQuietly(dir);
    }

    /** Removes the edition through the edition manager, as the download buttons do. */
    public static PageCollection remove(String guid) {
        // await blocks until the listener delivers and returns the PageCollection it got.
        return AppRun.await(l -> ReaderManager.getInstance().getEditionManager().remove(guid, l));
    }

    /** The files under a folder, none when it is gone (listed again when a file goes while listing). */
    public static List<File> files(File dir) {
        // A missing folder gives an empty list. If a file vanishes mid-listing, the
        // UncheckedIOException starts a fresh listing, repeating until one completes.
        try {
            return dir.isDirectory() ? new ArrayList<>(FileUtils.listFiles(dir, null, true)) : List.of();
        } catch (UncheckedIOException e) {
            return files(dir);
        }
    }

    /** The edition as the app reads it from the content server. */
    public static PageCollection edition(String guid) {
        // The edition comes from the content manager's getEdition, which reads it from the content
        // server.
        return AppRun.await(l -> ReaderManager.getInstance().getContentManager().getEdition(guid, l));
    }

    /** An edition download through the edition manager, recording the states and progress its listener hears. */
    public static class Download implements IContentManager.IContentProgressListener {
        /**
         * Each state is recorded once per run of repeats, e.g. DOWNLOADING, DOWNLOADING,
         * EXTRACTING is stored as DOWNLOADING, EXTRACTING.
         */
        final List<PSDownloadState> mStates = new ArrayList<>();
        /**
         * Every percentage reported is kept, repeats included.
         */
        final List<Integer> mProgress = new ArrayList<>();
        /**
         * mDone holds the delivered content or the failure, so non-null means the listener has
         * answered either way.
         */
        final AtomicReference<Object> mDone = new AtomicReference<>();
        final AtomicReference<ContentException> mFailure = new AtomicReference<>();

        public static Download start(PageCollection edition) {
            Download download = new Download();
            PSEditionManager manager = (PSEditionManager) ReaderManager.getInstance().getEditionManager();
            // The listener map exists once the database's first list has arrived.
            AppRun.waitFor(() -> manager.getDownloads() != null, 10000);
            manager.get(edition, download);
            // start returns even when no answer came, which is why callers check finished() or
            // succeeded().
            AppRun.waitFor(() -> download.mDone.get() != null, 30000);
            return download;
        }

        String describe() {
            ContentException e = mFailure.get();
            if (e != null && e.getInternalException() != null) {
                e.getInternalException().printStackTrace();
            }
            // Gives for example "[QUEUED, DOWNLOADING] [0, 40] " followed by the failure reason,
            // if there is one.
            return mStates + " " + mProgress + (e == null ? "" : " " + e.getReason());
        }

        public boolean succeeded() {
            return finished() && mFailure.get() == null;
        }

        boolean finished() {
            return mDone.get() != null;
        }

        @Override
        public synchronized void progressUpdate(String key, int percentage, PSDownloadState state) {
            if (state != null && (mStates.isEmpty() || mStates.get(mStates.size() - 1) != state)) {
                mStates.add(state);
            }
            mProgress.add(percentage);
        }

        @Override
        public void deliverContent(IContent content) {
            mDone.set(content);
        }

        @Override
        public void failed(ContentException exception) {
            // The failure is stored before mDone, so once finished() is true, succeeded() already
            // sees it.
            mFailure.set(exception);
            mDone.set(exception);
        }
    }
}
