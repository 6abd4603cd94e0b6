/*
 * Tests the bookmarks screen that the reader opens over its pages. Editions are downloaded and
 * pages bookmarked through LibraryRun; the lead edition is then opened and either OPEN_BOOKMARKS
 * is sent or Menu and Bookmarks are tapped, until PSBookmarksFragment fills the reader container.
 * waitForRows waits until both the adapter and the laid-out list hold the expected number of rows.
 * The tests cover removing one selected bookmark and then all, opening a bookmarked page in a new
 * reader, the empty text, and how removal shows on the reader behind and in the Library.
 */
package com.sollario.reader_sdk.fragment.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.fragment.LibraryRun;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bookmarks screen, opened from the reader. */
@RunWith(RobolectricTestRunner.class)
public class PSBookmarksFragmentTest {

    /**
     * Launcher started before each test; the lead edition is opened from it, and one test later
     * switches it to the Library tab.
     */
    private PSContainerActivity mLauncher;

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        mLauncher = LibraryRun.launch();
    }

    @Test
    public void listsTheBookmarksThenRemovesOneSelectedThenAll() {
        // Two editions, each with one bookmarked page, give two rows.
        PageCollection newer = LibraryRun.download("sd-20240605");
        PageCollection older = LibraryRun.download("sd-20240604");
        LibraryRun.bookmark(newer, 3);
        LibraryRun.bookmark(older, 2);
        PSReaderContainerActivity reader = openBookmarks();
        RecyclerView list = waitForRows(reader, 2);
        assertTrue(AppRun.visibleTexts(list).containsAll(Arrays.asList("3", "2")));
        // The first row must lie below the reader's navigation bar, not behind it.
        AppRun.assertBelow(reader.findViewById(R.id.navigationBar), list.getChildAt(0));

        // Long press: editing, with the host's selection actions; a tap selects
        View first = list.getChildAt(0);
        // The second row's first text is saved, since only that row should remain after the first
        // is removed.
        String kept = AppRun.visibleTexts(list.getChildAt(1)).get(0);
        // A long press enters editing and the following tap selects the first row, so Remove acts
        // on that row alone.
        first.performLongClick();
        first.performClick();
        LibraryRun.click(reader, "Remove");
        list = waitForRows(reader, 1);
        assertEquals(Arrays.asList(kept), AppRun.visibleTexts(list));

        // In editing, Remove all clears every row, and the empty text is shown.
        list.getChildAt(0).performLongClick();
        LibraryRun.click(reader, "Remove all");
        waitForRows(reader, 0);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.noneAvailable).getVisibility());
    }

    @Test
    public void aTapOpensTheReaderAtTheBookmarkedPage() {
        LibraryRun.bookmark(LibraryRun.download("sd-20240604"), 3);
        PSReaderContainerActivity reader = openBookmarks();
        // The tap starts a new reader activity, which must open the older edition at page 3.
        waitForRows(reader, 1).getChildAt(0).performClick();
        PSReaderContainerActivity opened = LibraryRun.readerStartedBy(reader);
        LibraryRun.waitForPage(opened, 3);
        assertEquals("sd-20240604", opened.getReader().getPageCollection().getEditionGuid());
    }

    @Test
    public void afterRemoveAllTheReaderBehindShowsItsPageUnbookmarked() {
        PSReaderContainerActivity reader = LibraryRun.openLeadEdition(mLauncher);
        // Pages 1 and 3 of the lead edition are bookmarked, with two Next taps between them.
        bookmarkShownPage(reader);
        LibraryRun.click(reader, "Next");
        LibraryRun.click(reader, "Next");
        LibraryRun.waitForPage(reader, 3);
        bookmarkShownPage(reader);
        LibraryRun.click(reader, "Menu");
        LibraryRun.click(reader, "Bookmarks");
        RecyclerView list = waitForRows(reader, 2);
        // The row reading 1 is tapped, which starts another reader; that reader is built and
        // waited for at page 1.
        list.getChildAt(AppRun.visibleTexts(list).indexOf("1")).performClick();
        Intent[] started = new Intent[1];
        assertTrue("reader started", AppRun.waitFor(() -> (started[0] = shadowOf(reader).getNextStartedActivity()) != null, LibraryRun.WAIT));
        ActivityController<PSReaderContainerActivity> opened = AppRun.build(PSReaderContainerActivity.class, started[0]);
        LibraryRun.waitForPage(opened.get(), 1);
        // Tearing it down must leave the reader behind on page 3, not on the bookmarked page just
        // opened.
        opened.pause().stop().destroy();
        assertNotNull("the reader behind stays at its page", AppRun.findText(reader.findViewById(R.id.footerNavigationBar), "Page 3 of 4"));

        // Removing all and going back must update the reader behind, so its item reads Bookmark
        // again instead of Bookmarked.
        waitForRows(reader, 2).getChildAt(0).performLongClick();
        LibraryRun.click(reader, "Remove all");
        waitForRows(reader, 0);
        reader.onBackPressed();
        assertTrue("page 3 not bookmarked", AppRun.waitFor(() -> AppRun.findText(reader.findViewById(R.id.navigationBar), "Bookmark") != null, LibraryRun.WAIT));
        // Bookmarking page 3 again must list it among the Library tab's bookmarks.
        bookmarkShownPage(reader);
        mLauncher.findViewById(R.id.ps_todaysPaper_radioGroup_library).performClick();
        assertTrue("listed in the Library", AppRun.waitWithClock(() -> AppRun.findText(mLauncher.findViewById(R.id.ps_library_bookmarksContainer), "Page 3") != null, LibraryRun.WAIT));
    }

    @Test
    public void withNothingBookmarkedTheListShowsItsEmptyText() {
        PSReaderContainerActivity reader = openBookmarks();
        assertTrue(AppRun.waitFor(() -> {
            View none = reader.findViewById(R.id.noneAvailable);
            return none != null && none.getVisibility() == View.VISIBLE;
        }, LibraryRun.WAIT));
        assertEquals(reader.getString(R.string.no_saved_content), ((TextView) reader.findViewById(R.id.noneAvailable)).getText().toString());
        // The adapter must be empty too, not only the text shown.
        assertEquals(0, ((RecyclerView) reader.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** Opens the lead edition and then, as the reader's menu does, its bookmarks screen. */
    private PSReaderContainerActivity openBookmarks() {
        PSReaderContainerActivity reader = LibraryRun.openLeadEdition(mLauncher);
        LibraryRun.send(Action.ActionName.OPEN_BOOKMARKS);
        assertTrue("bookmarks shown", AppRun.waitFor(() ->
                reader.getSupportFragmentManager().findFragmentById(R.id.reader_container) instanceof PSBookmarksFragment, LibraryRun.WAIT));
        return reader;
    }

    /** Taps the reader's Bookmark item, once the shown page has its PDF, and it turns "Bookmarked". */
    private static void bookmarkShownPage(PSReaderContainerActivity reader) {
        // The item is tapped only once the page's PDF has pages, and waiting for Bookmarked
        // confirms the tap took effect.
        assertTrue("page shown", AppRun.waitFor(() -> PopupRun.pdfView(reader) != null && PopupRun.pdfView(reader).getPageCount() > 0, LibraryRun.WAIT));
        LibraryRun.click(reader, "Bookmark");
        assertTrue(AppRun.waitFor(() -> AppRun.findText(reader.findViewById(R.id.navigationBar), "Bookmarked") != null, LibraryRun.WAIT));
    }

    private static RecyclerView waitForRows(PSReaderContainerActivity reader, int rows) {
        assertTrue(rows + " rows", AppRun.waitFor(() -> {
            RecyclerView list = reader.findViewById(R.id.recyclerView);
            // The adapter count and the laid-out children must both match, so callers can read the
            // rows right away.
            return list != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        }, LibraryRun.WAIT));
        return reader.findViewById(R.id.recyclerView);
    }
}
