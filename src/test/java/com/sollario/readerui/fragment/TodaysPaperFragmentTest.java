/*
 * Tests the launcher's today's paper screen against a local content server that serves a per-test
 * copy of the sample content, so a test can rewrite the JSON it serves before or during a run.
 * setUp copies the tree into a temporary folder, points the contentServer.dir property at the copy
 * and starts the server; tearDown stops the server and clears the property. Each test calls launch
 * to build the container activity and wait for the lead title, then drives views by id and checks
 * view state, visible texts, the database's downloaded editions and the files on disk. The
 * download tests first store allowDownloadsOnCellular in newsstandSettingsFile, since without that
 * setting the app shows a blocked message instead.
 */
package com.sollario.readerui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.widget.CircularProgressBar;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.R;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.widget.PSDownloadButton;
import com.sollario.readerui.widget.PSTitledContentRecycler;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Today's paper from the launcher, on the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TodaysPaperFragmentTest {

    /**
     * The one bound handed to every AppRun wait in this class.
     */
    private static final long WAIT = 20000;

    /**
     * A fresh directory for each test that is deleted afterwards, so edits to the served JSON do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Set by launch; launching again replaces it, so the helpers always read the newest activity.
     */
    private PSContainerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server serves a copy of the sample content, so a test can change what it serves
        Path content = mTemp.newFolder("content").toPath();
        Path source = Paths.get("stubs/content-server/content");
        // Files.walk visits a directory before its contents, so createDirectories runs before any
        // file is copied into it; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string keeps the source layout under the copy.
                Path target = content.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        // Set before startServer so that the started server reads the copy; tearDown clears it
        // after stopping the server.
        System.setProperty("contentServer.dir", content.toString());
        AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
        System.clearProperty("contentServer.dir");
    }

    private void launch() {
        mActivity = AppRun.build(PSContainerActivity.class, null).get();
        // Every test but those reusing it waits here for a non-empty lead title, which shows that
        // the server's content reached the screen.
        assertTrue("lead edition shown", AppRun.waitFor(() -> !leadTitle().isEmpty(), WAIT));
    }

    private String leadTitle() {
        TextView title = mActivity.findViewById(R.id.ps_newsstand_leadEdition_title);
        // Returns "" when the view is absent, for example while the Library is shown, so the waits
        // keep polling instead of throwing.
        return title == null ? "" : title.getText().toString();
    }

    private RecyclerView row(int containerId) {
        PSTitledContentRecycler container = mActivity.findViewById(containerId);
        // The RecyclerView inside the titled container, whose children and adapter the tests
        // inspect.
        return container.getMRecyclerView();
    }

    private List<String> texts() {
        // The visible texts of the whole window, which the tests search for labels and messages.
        return AppRun.visibleTexts(mActivity.getWindow().getDecorView());
    }

    private PSDownloadButton leadButton() {
        return mActivity.findViewById(R.id.ps_newsstand_leadEdition_downloadButton);
    }

    private View leadButtonPart(int id) {
        return mActivity.findViewById(R.id.ps_newsstand_leadEdition_downloadButton).findViewById(id);
    }

    /** The downloaded editions stored in the database */
    private List<PageCollection> downloadedEditions() {
        // The listener fills the holder; a failure throws an AssertionError from the callback
        // instead of filling it.
        AtomicReference<List<PageCollection>> result = new AtomicReference<>();
        ReaderManager.getInstance().getContentManager().getEditionListFromDb(true, new IContentManager.IContentListListener<List<PageCollection>>() {
            @Override
            public void deliverContent(List<PageCollection> content) {
                result.set(content);
            }

            @Override
            public void failed(ContentException e) {
                throw new AssertionError(e);
            }
        });
        // The wait ends as soon as any list arrives, including an empty one.
        assertTrue(AppRun.waitFor(() -> result.get() != null, WAIT));
        return result.get();
    }

    @Test
    public void showsLeadEditionMagazinesAndArchiveFromServer() {
        launch();
        assertEquals("Wednesday 5 June 2024", leadTitle());
        ImageView cover = mActivity.findViewById(R.id.ps_newsstand_leadEdition_image);
        // The image view's tag holds the URL it loads, so the check covers the cover request even
        // before the image arrives.
        assertTrue(String.valueOf(cover.getTag(R.id.tag_imageUrl)).contains("editions/sd-20240605/cover.jpg"));
        // The cover replaces the small placeholder once it arrives
        assertTrue("cover loaded", AppRun.waitFor(() -> cover.getDrawable() != null
                && cover.getDrawable().getIntrinsicHeight() > 200, WAIT));

        // Exactly one magazine is laid out; the archive is counted through its adapter, so items
        // scrolled out of view still count.
        assertTrue("magazines", AppRun.waitFor(() -> row(R.id.ps_newsstand_magazinesContainer).getChildCount() == 1, WAIT));
        assertEquals(2, row(R.id.ps_newsstand_archiveContainer).getAdapter().getItemCount());
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("The Sample Weekend"));
        assertTrue(texts.toString(), texts.contains("4 Jun 2024"));
        assertTrue(texts.toString(), texts.contains("3 Jun 2024"));
    }

    @Test
    public void newsstandLibrarySwitchChangesShownList() {
        launch();
        mActivity.findViewById(R.id.ps_todaysPaper_radioGroup_library).performClick();
        AppRun.waitFor(() -> mActivity.findViewById(R.id.ps_library_downloadsContainer) != null, WAIT);
        assertNotNull(mActivity.findViewById(R.id.ps_library_bookmarksContainer));
        // The newsstand's lead container is gone once the Library is shown, and the downloads and
        // bookmarks containers take its place.
        assertNull(mActivity.findViewById(R.id.ps_newsstand_leadEditionContainer));

        mActivity.findViewById(R.id.ps_todaysPaper_radioGroup_newsstand).performClick();
        assertTrue(AppRun.waitFor(() -> "Wednesday 5 June 2024".equals(leadTitle()), WAIT));
        // Switching back shows the lead title again and removes the Library's downloads container.
        assertNull(mActivity.findViewById(R.id.ps_library_downloadsContainer));
    }

    /**
     * Groups that arrive while the Library is shown: a downloaded edition that names no publication
     * takes the name the newer groups give.
     */
    @Test
    public void libraryNamesDownloadsFromTheGroupsThatArriveLater() throws Exception {
        // sd-20240604 names neither its publication nor itself; at first the lead names no publication either
        Path editions = Paths.get(System.getProperty("contentServer.dir"), "publications/sample-daily/editions.json");
        String named = new String(Files.readAllBytes(editions), StandardCharsets.UTF_8);
        // Matches the publicationName line together with the whitespace before it, so the
        // replacements below drop the whole line.
        String noName = "\\s*\"publicationName\": \"The Sample Daily\",";
        Path edition = Paths.get(System.getProperty("contentServer.dir"), "editions/sd-20240604/edition.json");
        // The archive edition's own file loses its publicationName and name lines.
        Files.write(edition, new String(Files.readAllBytes(edition), StandardCharsets.UTF_8)
                .replaceFirst(noName + "\\s*\"name\": \"The Sample Daily\",", "").getBytes(StandardCharsets.UTF_8));
        // In the editions list, the archive edition's entry keeps its id and publicationId through
        // $1 and loses both name lines; this text is kept as unnamed.
        String unnamed = named.replaceFirst("(\"id\": \"sd-20240604\",\\s*\"publicationId\": \"sample-daily\",)" + noName
                + "\\s*\"name\": \"The Sample Daily\",", "$1");
        // What is served at first also drops the lead's publicationName; unnamed, written later,
        // still carries that name.
        Files.write(editions, unnamed.replaceFirst("(\"id\": \"sd-20240605\",\\s*\"publicationId\": \"sample-daily\",)" + noName, "$1")
                .getBytes(StandardCharsets.UTF_8));
        // Makes sure the ReaderManager exists before LibraryRun.download, since no activity has
        // been launched yet.
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
        // The downloaded edition has no publication name, which confirms that the edits took
        // effect.
        assertNull(((ReaderEdition) LibraryRun.download("sd-20240604")).getPublicationName());
        launch();
        mActivity.findViewById(R.id.ps_todaysPaper_radioGroup_library).performClick();
        assertTrue(texts().toString(), AppRun.waitWithClock(() -> texts().contains("4 Jun 2024"), WAIT));
        // Neither the edition nor the groups name the publication yet.
        assertFalse(texts().contains("The Sample Daily"));

        // The server names the lead's publication again, and the groups are fetched again
        Files.write(editions, unnamed.getBytes(StandardCharsets.UTF_8));
        TodaysPaperFragment paper = (TodaysPaperFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.ps_container_fragmentTarget);
        // Asks the fragment's newsstand manager to fetch the groups again, which now name the
        // lead's publication.
        paper.getMNewsstandManager().downloadPubGroups();
        // The downloaded edition now shows the publication name that the newer groups give.
        assertTrue(texts().toString(), AppRun.waitWithClock(() -> texts().contains("The Sample Daily"), WAIT));
    }

    /** A magazine tap with no server: the load fails, and the row's spinner goes */
    @Test
    public void magazineTapThatFailsClearsItsRowSpinner() {
        launch();
        // The magazine row must be laid out before the server stops, so that the tap reaches a
        // real item.
        assertTrue("magazines", AppRun.waitFor(() -> row(R.id.ps_newsstand_magazinesContainer).getChildCount() == 1, WAIT));
        ContentServer.stop();
        LibraryRun.click(mActivity, "The Sample Weekend");
        AppRun.settle(1500);
        View magazine = row(R.id.ps_newsstand_magazinesContainer).getChildAt(0);
        // After the failed load, both the spinner and the touch blocker are hidden again.
        assertEquals(View.GONE, magazine.findViewById(R.id.ps_item_progressSpinner).getVisibility());
        assertEquals(View.GONE, magazine.findViewById(R.id.ps_item_touchBlocker).getVisibility());
    }

    @Test
    public void pullToRefreshReadsServerAgain() throws Exception {
        launch();
        // The server now has a newer edition
        File editions = new File(System.getProperty("contentServer.dir"), "publications/sample-daily/editions.json");
        String json = new String(Files.readAllBytes(editions.toPath()), StandardCharsets.UTF_8);
        // Position of the first brace after the "editions" key, which opens the list's first
        // entry.
        int start = json.indexOf('{', json.indexOf("\"editions\""));
        // The entry ends at the index of "\n    }" plus that text's 6 characters, just after its
        // closing brace; the guid, date and title strings are then advanced by one day.
        String newest = json.substring(start, json.indexOf("\n    }", start) + 6)
                .replace("20240605", "20240606").replace("05/06/2024", "06/06/2024").replace("Wednesday 5", "Thursday 6");
        // The new entry goes in front of the old first entry, followed by a comma, so it becomes
        // the newest edition in the list.
        json = json.substring(0, start) + newest + ",\n    " + json.substring(start);
        Files.write(editions.toPath(), json.getBytes(StandardCharsets.UTF_8));

        // Pull down on the newsstand
        View swipe = mActivity.findViewById(R.id.ps_newsstand_swipeRefresh);
        // Every event shares this down time, and the moves follow 20 apart in event time, taking
        // the finger from y 10 to y 900 before the up at down + 200.
        long down = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        float[] ys = {10, 40, 100, 300, 600, 900};
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        assertTrue("refreshing", ((SwipeRefreshLayout) swipe).isRefreshing());
        // The spinner asks for the refresh when its view animation ends; Robolectric's simulated
        // view animations don't tell the view, so the test ends the spinner view's animation
        View spinner = null;
        // The spinner is taken as the child that is not the scroll container; if there are several
        // such children, the last one wins.
        for (int i = 0; i < ((SwipeRefreshLayout) swipe).getChildCount(); i++) {
            View child = ((SwipeRefreshLayout) swipe).getChildAt(i);
            if (child.getId() != R.id.ps_newsstand_scrollContainer) spinner = child;
        }
        // View.onAnimationEnd is protected, so reflection is used to call it on the spinner.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);

        assertTrue("new lead edition", AppRun.waitFor(() -> "Thursday 6 June 2024".equals(leadTitle()), WAIT));
        // After the refresh, the archive grows from 2 to 3 editions.
        assertTrue(AppRun.waitFor(() -> row(R.id.ps_newsstand_archiveContainer).getAdapter().getItemCount() == 3, WAIT));
    }

    @Test
    public void leadDownloadButtonDownloadsWithProgressThenDeletes() {
        // Robolectric's network is mobile data: the app's setting allows downloads on it
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("newsstandSettingsFile", 0).edit().putBoolean("allowDownloadsOnCellular", true).commit();
        launch();
        ImageView icon = (ImageView) leadButtonPart(R.id.ps_downloadButton_image);
        CircularProgressBar progress = (CircularProgressBar) leadButtonPart(R.id.ps_downloadButton_progress);
        assertTrue(AppRun.waitFor(() -> icon.getVisibility() == View.VISIBLE, WAIT));
        // Nothing is downloaded before the first tap.
        assertTrue(downloadedEditions().isEmpty());

        icon.performClick();
        // Complete means the icon is back, the progress ring is hidden, and the database lists the
        // edition.
        assertTrue("complete", AppRun.waitFor(() -> icon.getVisibility() == View.VISIBLE
                && progress.getVisibility() != View.VISIBLE && !downloadedEditions().isEmpty(), WAIT));
        // The ring showed the download to its end
        assertEquals(100f, progress.getProgress(), 0.01f);
        // The downloaded edition is the lead's.
        assertEquals("sd-20240605", downloadedEditions().get(0).getEditionGuid());
        // Kept so the delete check can test that the icon's drawable object has changed.
        Drawable complete = icon.getDrawable();

        icon.performClick();
        // The second tap deletes the edition: the icon changes away from the complete image and
        // the database list empties.
        assertTrue("deleted", AppRun.waitFor(() -> icon.getVisibility() == View.VISIBLE
                && icon.getDrawable() != complete && downloadedEditions().isEmpty(), WAIT));
        // After the deletion, the ring is reset to 0.
        assertEquals(0f, progress.getProgress(), 0.01f);
    }

    @Test
    public void threeDownloadsStartedTogetherEachEndOnDel() {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("newsstandSettingsFile", 0).edit().putBoolean("allowDownloadsOnCellular", true).commit();
        launch();
        // Both rows must be laid out, so getChildAt(0) returns a real item for the magazine and
        // archive buttons.
        assertTrue("rows", AppRun.waitFor(() -> row(R.id.ps_newsstand_magazinesContainer).getChildCount() == 1
                && row(R.id.ps_newsstand_archiveContainer).getChildCount() > 0, WAIT));
        // The lead edition, the magazine and the first archive edition: GET on each in a row
        PSDownloadButton[] buttons = {leadButton(),
                row(R.id.ps_newsstand_magazinesContainer).getChildAt(0).findViewById(R.id.ps_item_downloadButton),
                row(R.id.ps_newsstand_archiveContainer).getChildAt(0).findViewById(R.id.ps_item_downloadButton)};
        for (PSDownloadButton button : buttons) {
            // Each icon must be visible before it is clicked, so each click starts a download
            // rather than landing on a hidden view.
            assertTrue(AppRun.waitFor(() -> button.findViewById(R.id.ps_downloadButton_image).getVisibility() == View.VISIBLE, WAIT));
            button.findViewById(R.id.ps_downloadButton_image).performClick();
        }
        assertTrue("all downloaded", AppRun.waitFor(() -> downloadedEditions().size() == 3, WAIT));
        for (PSDownloadButton button : buttons) {
            ImageView icon = button.findViewById(R.id.ps_downloadButton_image);
            // Each button must end on its complete image, compared by object identity.
            assertTrue("DEL", AppRun.waitFor(() -> icon.getVisibility() == View.VISIBLE
                    && icon.getDrawable() == button.getMDownloadCompleteImage(), WAIT));
        }
        for (PageCollection edition : downloadedEditions()) {
            File files = new File(ReaderManager.getInstance().getPathManager().getCurrentPathForContent(edition));
            // Each downloaded edition's content path must be a directory with at least one entry.
            assertTrue(files.getPath(), files.isDirectory() && files.list().length > 0);
        }
    }

    @Test
    public void autoDownloadGetsLeadEditionOnceWhereDownloadsAreAllowed() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("newsstandSettingsFile", 0);
        AtomicInteger started = new AtomicInteger();
        IActionListener counter = action -> {
            // Counts only DOWNLOAD_EDITION_STARTED actions.
            if (action.getName() == Action.ActionName.DOWNLOAD_EDITION_STARTED) started.incrementAndGet();
            return false;
        };
        // Makes sure the ReaderManager exists so the observer can be added before the first
        // launch.
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
        ReaderManager.getInstance().getActionManager().addObserver(counter);
        // Off: nothing; on, but on mobile data (Robolectric's network) without its setting: nothing
        settings.edit().putBoolean("allowDownloadsOnCellular", true).commit();
        launch();
        AppRun.settle(1500);
        // Second launch: auto-download is on but cellular is not allowed.
        settings.edit().putBoolean("allowAutoDownload", true).putBoolean("allowDownloadsOnCellular", false).commit();
        launch();
        AppRun.settle(1500);
        // Neither launch started a download.
        assertEquals(0, started.get());
        assertTrue(downloadedEditions().isEmpty());

        // On where downloads are allowed: the start downloads the lead edition, the button follows it
        settings.edit().putBoolean("allowDownloadsOnCellular", true).commit();
        launch();
        ImageView icon = (ImageView) leadButtonPart(R.id.ps_downloadButton_image);
        CircularProgressBar progress = (CircularProgressBar) leadButtonPart(R.id.ps_downloadButton_progress);
        // The ring showed the download to its end, then the button shows DEL
        assertTrue("complete", AppRun.waitFor(() -> !downloadedEditions().isEmpty() && progress.getProgress() == 100f
                && icon.getVisibility() == View.VISIBLE && icon.getDrawable() == leadButton().getMDownloadCompleteImage(), WAIT));
        PageCollection lead = downloadedEditions().get(0);
        assertEquals("sd-20240605", lead.getEditionGuid());
        File files = new File(ReaderManager.getInstance().getPathManager().getCurrentPathForContent(lead));
        // The downloaded lead's content path is a non-empty directory.
        assertTrue(files.getPath(), files.isDirectory() && files.list().length > 0);

        // The app started again shows it downloaded and starts nothing
        AppRun.restart();
        // The counter is added again after the restart; the AtomicInteger keeps its count, so it
        // keeps counting from the first run.
        ReaderManager.getInstance().getActionManager().addObserver(counter);
        launch();
        AppRun.settle(1500);
        // Still 1: the start from the third launch, with none after the restart.
        assertEquals(1, started.get());
        // The restarted launcher shows the lead as already downloaded.
        assertEquals(leadButton().getMDownloadCompleteImage(), ((ImageView) leadButtonPart(R.id.ps_downloadButton_image)).getDrawable());
    }

    @Test
    public void blockedDownloadShowsMessage() {
        // No cellular setting is stored here, so the tap on the lead's icon is refused.
        launch();
        ImageView icon = (ImageView) leadButtonPart(R.id.ps_downloadButton_image);
        assertTrue(AppRun.waitFor(() -> icon.getVisibility() == View.VISIBLE, WAIT));
        icon.performClick();
        String message = mActivity.getString(R.string.error_download_disabled);
        // The refusal appears as the error_download_disabled text somewhere in the window.
        assertTrue("blocked message", AppRun.waitFor(() -> texts().contains(message), WAIT));
        // Nothing started: the icon stays, no spinner, nothing downloaded
        AppRun.settle(1000);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertFalse(leadButtonPart(R.id.ps_downloadButton_spinner).getVisibility() == View.VISIBLE);
        assertTrue(downloadedEditions().isEmpty());
    }
}
