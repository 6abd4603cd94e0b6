/*
 * Robolectric tests of the edition reader that the launcher starts. They cover the first page
 * shown, opening at a given page id, moving by navigation items, swipes and OPEN_NEXT_PAGE,
 * landscape dual spreads, returning to the last page on reopen, the error card for a missing page,
 * and menu row binding. Most tests reach the reader through ReaderRun, which waits until the page
 * at an index is current and its PDF view has pages, and then check the page label through shows.
 * The stub content server starts before each test and stops after it. tearDown also clears the
 * content-folder property and deletes the modified copy that one test serves.
 */
package com.sollario.reader_sdk.fragment.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.adapter.PSMenuAdapter;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.config.PSConfigAction;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.viewholders.MenuViewBaseVH;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.fragment.LibraryRun;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The reader opened from the launcher: first page, paging, dual spread, reopening, page errors. */
@RunWith(RobolectricTestRunner.class)
public class PSEditionReaderTest {

    /**
     * Temporary copy of the stub content tree, used only by the missing-page test. It stays null
     * in the other tests, which tells tearDown there is nothing to delete.
     */
    private File mContentCopy;

    @Before
    public void setUp() throws Exception {
        AppRun.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
        // Cleared so that a later test's server does not pick up this test's copied folder.
        System.clearProperty("contentServer.dir");
        if (mContentCopy != null) {
            try (Stream<Path> files = Files.walk(mContentCopy.toPath())) {
                // Paths are sorted in reverse so every file and subfolder is deleted before the
                // folder that holds it, since File.delete fails on a non-empty directory.
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static boolean shows(PSReaderContainerActivity activity, String text) {
        // Polls the whole window up to ReaderRun.WAIT rather than looking once, because the page
        // label can still be updating when the page itself is already shown.
        return AppRun.waitFor(() -> AppRun.findText(activity.getWindow().getDecorView(), text) != null, ReaderRun.WAIT);
    }

    @Test
    public void tappingAnEditionOpensItsFirstPage() {
        // Collects the guid of each EDITION_OPENED action reported during the test. A
        // copy-on-write list lets the observer add entries while the test later reads the list.
        List<Object> opened = new CopyOnWriteArrayList<>();
        // Makes sure the ReaderManager instance exists, so the observer is registered before the
        // reader opens and the first EDITION_OPENED can't be missed.
        ReaderManager.checkReaderManagerAlive(RuntimeEnvironment.getApplication());
        ReaderManager.getInstance().getActionManager().addObserver(action -> {
            if (action.getName() == Action.ActionName.EDITION_OPENED) opened.add(action.getParam(Action.ActionParam.EDITION_GUID));
            return false;
        });
        PSReaderContainerActivity activity = ReaderRun.openLeadEdition(0);
        PDFViewCtrl page = ReaderRun.pdfView(activity, 0);
        // Each page fragment holds its own one-page PDF, so the view is on page 1 of 1 while the
        // reader as a whole has 4 pages.
        assertEquals(1, page.getCurrentPage());
        assertEquals(1, page.getPageCount());
        assertEquals(4, ReaderRun.reader(activity).getPageCount());
        assertTrue(shows(activity, "Page 1 of 4"));
        // The opening is reported once
        assertEquals(Collections.singletonList("sd-20240605"), opened);
    }

    @Test
    public void anEditionOpenedAtAPageIdShowsThatPage() {
        PSContainerActivity launcher = LibraryRun.launch();
        // Fetches the edition object first so loadReader is handed it directly, unlike the next
        // test, which passes only the guid.
        PageCollection edition = AppRun.await(l -> ReaderManager.getInstance().getContentManager().getEdition("sd-20240605", l));
        ContentOptions options = new ContentOptions();
        // Page ids here are the guid plus a one-based number, so page 3 is pager index 2, as the
        // wait below checks.
        options.pageId = "sd-20240605-3";
        ReaderManager.getInstance().loadReader(launcher, null, (ReaderEdition) edition, options, null);
        PSReaderContainerActivity activity = ReaderRun.readerStartedBy(launcher).get();
        ReaderRun.waitForPage(activity, 2);
        assertTrue(shows(activity, "Page 3 of 4"));
    }

    @Test
    public void anEditionOpenedByIdAtAPageIdShowsThatPageOnceItsPagesArrive() {
        PSContainerActivity launcher = LibraryRun.launch();
        ContentOptions options = new ContentOptions();
        options.pageId = "sd-20240605-3";
        // Only the guid is given, so the page id has to be applied after the edition's pages have
        // loaded, not at start.
        ReaderManager.getInstance().loadReader(launcher, "sd-20240605", options, null);
        PSReaderContainerActivity activity = ReaderRun.readerStartedBy(launcher).get();
        ReaderRun.waitForPage(activity, 2);
        assertTrue(shows(activity, "Page 3 of 4"));
    }

    @Test
    public void menuRowsWithoutATextColorShowTheirTitles() {
        PSConfigItemState header = new PSConfigItemState();
        header.label = "Sections";
        PSConfigItemState row = new PSConfigItemState();
        row.label = "Search";
        row.action = new PSConfigAction();
        // The adapter is built with null arguments and driven by hand with no activity, so only
        // view creation and binding are checked.
        PSMenuAdapter adapter = new PSMenuAdapter(null, null);
        adapter.setItems(Arrays.asList(item(header), item(row)));
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // Index 0 is the header, which has no action, and index 1 is the row, which has one. Both
        // kinds of item therefore go through creation and binding.
        for (int i = 0; i < 2; i++) {
            MenuViewBaseVH holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            TextView title = holder.itemView.findViewById(R.id.menu_title_tv);
            // The colour set by the layout is read before binding. Neither state sets a text
            // colour, so binding must leave it unchanged.
            int layoutColor = title.getCurrentTextColor();
            adapter.onBindViewHolder(holder, i);
            assertEquals(i == 0 ? "Sections" : "Search", title.getText().toString());
            assertEquals(layoutColor, title.getCurrentTextColor());
        }
    }

    private static PSConfigItem item(PSConfigItemState state) {
        PSConfigItem item = new PSConfigItem();
        item.states = new HashMap<>();
        item.states.put(PSConfigItemState.ITEM_STATE.DEFAULT, state);
        return item;
    }

    @Test
    public void navigationBarItemsMoveThroughThePages() {
        PSReaderContainerActivity activity = ReaderRun.openLeadEdition(0);
        // Next goes to index 1, Last to 3, Prev to 2 and First to 0; the labels show these as
        // one-based page numbers.
        ReaderRun.clickItem(activity, "Next");
        ReaderRun.waitForPage(activity, 1);
        assertTrue(shows(activity, "Page 2 of 4"));
        ReaderRun.clickItem(activity, "Last");
        ReaderRun.waitForPage(activity, 3);
        assertTrue(shows(activity, "Page 4 of 4"));
        ReaderRun.clickItem(activity, "Prev");
        ReaderRun.waitForPage(activity, 2);
        assertTrue(shows(activity, "Page 3 of 4"));
        ReaderRun.clickItem(activity, "First");
        ReaderRun.waitForPage(activity, 0);
        assertTrue(shows(activity, "Page 1 of 4"));
    }

    @Test
    public void swipingMovesToTheNextPage() {
        PSReaderContainerActivity activity = ReaderRun.openLeadEdition(0);
        View pager = ReaderRun.reader(activity).getViewPager();
        // The swipe runs along the vertical middle. It goes down at 90% of the width, then makes
        // eight moves 10 ms apart stepping 10% left each (80% down to 10%), then lifts at 90 ms.
        // The result is a fast leftward fling.
        float y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            float x = pager.getWidth() * (0.9f - 0.1f * i);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
        ReaderRun.waitForPage(activity, 1);
        assertTrue(shows(activity, "Page 2 of 4"));
    }

    @Test
    public void nextAtOnceAfterLeavingAnArticleShowsPage2() {
        // PopupRun opens the reader in a state where tapping the article area opens an article
        // popup.
        PSReaderContainerActivity activity = PopupRun.openReader();
        PopupRun.tapArticleArea(activity);
        PopupRun.waitForArticle(activity, "Harbour bridge reopens after repairs");
        activity.onBackPressed();
        // The popup reader must be gone before the action is sent, so the action lands in the
        // plain reader.
        assertTrue(AppRun.waitFor(() -> PopupRun.popupReader(activity) == null, ReaderRun.WAIT));
        // before the reader has reloaded the pages it shows again
        LibraryRun.send(Action.ActionName.OPEN_NEXT_PAGE);
        // Index 1 shows the action moved one page on from the first page, even though it was sent
        // before the pages reloaded.
        ReaderRun.waitForPage(activity, 1);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsDualSpreads() {
        PSReaderContainerActivity activity = ReaderRun.openLeadEdition(0);
        // The land qualifier gives a landscape configuration, in which the reader lays pages out
        // in pairs.
        assertTrue(ReaderRun.reader(activity).isDualPageSpread());
        ReaderRun.clickItem(activity, "Next");
        ReaderRun.waitForPage(activity, 1);
        // The first page stands alone at index 0, so index 1 holds pages 2 and 3, as the left and
        // right page numbers below confirm.
        assertTrue(shows(activity, "Page 2 & 3 of 4"));
        Fragment page = ((PagesAdapter) ReaderRun.reader(activity).getPagesAdapter()).getExistingFragment(1);
        assertTrue(((EditionPageFragment) page).isDoublePageSpread());
        PageGroup spread = ReaderRun.reader(activity).getPageGroups().get(1);
        assertEquals(2, spread.getLeft().getPageNum());
        assertEquals(3, spread.getRight().getPageNum());
    }

    @Test
    public void reopeningTheEditionReturnsToItsPage() {
        PSContainerActivity launcher = ReaderRun.tapLeadEdition();
        // The reader is built from the launcher's started intent, so the test holds its controller
        // and can drive its lifecycle.
        ActivityController<PSReaderContainerActivity> first = ReaderRun.readerStartedBy(launcher);
        ReaderRun.waitForPage(first.get(), 0);
        ReaderRun.clickItem(first.get(), "Next");
        ReaderRun.clickItem(first.get(), "Next");
        ReaderRun.waitForPage(first.get(), 2);
        ReaderRun.clickItem(first.get(), "Close");
        assertTrue(first.get().isFinishing());
        // Takes the closed reader through the rest of its lifecycle, as the system would, before
        // the launcher opens the edition again.
        first.pause().stop().destroy();

        launcher.findViewById(R.id.ps_newsstand_leadEdition_image).performClick();
        PSReaderContainerActivity again = ReaderRun.readerStartedBy(launcher).get();
        // Index 2 is where the first reader was left after two Next clicks.
        ReaderRun.waitForPage(again, 2);
        assertTrue(shows(again, "Page 3 of 4"));
    }

    @Test
    public void aMissingPageShowsTheErrorCardAndRetryLoadsIt() throws Exception {
        // The content is copied so that a page file can be moved aside without touching the shared
        // stub folder.
        mContentCopy = Files.createTempDirectory("content").toFile();
        Path source = new File("stubs/content-server/content").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each directory before its contents, so every folder is created
            // before files are copied into it.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = mContentCopy.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File pdf = new File(mContentCopy, "pages/sd-20240605-2.pdf");
        File aside = new File(mContentCopy, "sd-20240605-2.pdf");
        // Moving the page-2 PDF out of pages/ leaves the server without that file, while keeping
        // the file to put back later.
        assertTrue(pdf.renameTo(aside));
        System.setProperty("contentServer.dir", mContentCopy.getPath());
        // A second startServer, after the property points at the copy, so the content is served
        // from the copied folder.
        AppRun.startServer();

        PSReaderContainerActivity activity = ReaderRun.openLeadEdition(0);
        ReaderRun.clickItem(activity, "Next");
        assertTrue(AppRun.waitFor(() -> {
            // Page 2 sits at index 1. Its fragment or its view may not exist yet, so both are
            // checked before looking for the retry button.
            Fragment page = ((PagesAdapter) ReaderRun.reader(activity).getPagesAdapter()).getExistingFragment(1);
            View card = page != null && page.getView() != null ? page.getView().findViewById(R.id.reader_error_refreshbtn) : null;
            return card != null && card.isShown();
        }, ReaderRun.WAIT));

        // The file is put back before Retry is pressed, so the reload can find it.
        assertTrue(aside.renameTo(pdf));
        Fragment page = ((PagesAdapter) ReaderRun.reader(activity).getPagesAdapter()).getExistingFragment(1);
        page.getView().findViewById(R.id.reader_error_refreshbtn).performClick();
        ReaderRun.waitForPage(activity, 1);
        // Success means the page's PDF is current and showing again and the error container is no
        // longer shown.
        assertTrue(AppRun.waitFor(() -> !page.getView().findViewById(R.id.error_container).isShown(), ReaderRun.WAIT));
    }
}
