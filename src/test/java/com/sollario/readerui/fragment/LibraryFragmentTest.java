package com.sollario.readerui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.sollario.contentserver.ContentServer;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.fragment.page.popup.PopupRun;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.R;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.widget.PSDownloadButton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Library tab with two editions downloaded and two pages bookmarked. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

    /**
     * Replaced by a freshly built launcher in the restart test.
     */
    private PSContainerActivity mLauncher;
    /**
     * Taken from TodaysPaperFragment after the tab click; tests set its sort order and reload it
     * directly.
     */
    private LibraryFragment mLibrary;

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        // launch returns only once the lead edition's cover has a click listener, so the newsstand
        // has loaded before any download starts.
        mLauncher = LibraryRun.launch();
        // Each download returns only after the edition manager delivers the finished
        // PageCollection, so the library sees both editions as downloaded.
        PageCollection newer = LibraryRun.download("sd-20240605");
        PageCollection older = LibraryRun.download("sd-20240604");
        // Page 3 of the newer edition and page 1 of the older; the bookmark test expects each page
        // label next to its own edition's title.
        LibraryRun.bookmark(newer, 3);
        LibraryRun.bookmark(older, 1);

        mLauncher.findViewById(R.id.ps_todaysPaper_radioGroup_library).performClick();
        TodaysPaperFragment paper = (TodaysPaperFragment) mLauncher.getSupportFragmentManager().findFragmentById(R.id.ps_container_fragmentTarget);
        mLibrary = paper.getMLibrary();
        // waitWithClock moves the main looper's clock on so posted reloads run; count gives -1
        // until the RecyclerView has laid out as many children as its adapter has items, so 2
        // means both rows are on screen.
        assertTrue("library lists both", AppRun.waitWithClock(() -> count(R.id.ps_library_bookmarksContainer) == 2
                && count(R.id.ps_library_downloadsContainer) == 2, LibraryRun.WAIT));
    }

    @Test
    public void listsBothBookmarksAndBothEditionsInEachSortOrder() {
        List<String> bookmarks = AppRun.visibleTexts(mLauncher.findViewById(R.id.ps_library_bookmarksContainer));
        assertTrue(bookmarks.toString(), bookmarks.containsAll(Arrays.asList("Page 3", "The Sample Daily, 5 Jun 2024",
                "Page 1", "The Sample Daily, 4 Jun 2024")));

        // After each order change loadDownloads re-renders the list, and waitForDownloads requires
        // the exact shown order, not just both dates.
        mLibrary.setMSortOrder(LibraryFragment.SORTORDER.DATE_ASC);
        mLibrary.loadDownloads();
        waitForDownloads("4 Jun 2024", "5 Jun 2024");
        mLibrary.setMSortOrder(LibraryFragment.SORTORDER.DATE);
        mLibrary.loadDownloads();
        waitForDownloads("5 Jun 2024", "4 Jun 2024");
        // For MOST_RECENT only the presence of both dates is checked, not their order.
        mLibrary.setMSortOrder(LibraryFragment.SORTORDER.MOST_RECENT);
        mLibrary.loadDownloads();
        assertTrue(AppRun.waitWithClock(() -> shownDates().containsAll(Arrays.asList("4 Jun 2024", "5 Jun 2024")), LibraryRun.WAIT));
    }

    @Test
    public void bookmarkTapOpensTheReaderAtItsPage() {
        // click climbs from the text view to its first clickable ancestor, so the whole bookmark
        // row gets the tap.
        LibraryRun.click(mLauncher, "Page 3");
        PSReaderContainerActivity reader = LibraryRun.readerStartedBy(mLauncher);
        LibraryRun.waitForPage(reader, 3);
        // readerStartedBy builds the reader from the launcher's next started intent; waitForPage
        // has already required pager index 2.
        assertEquals("sd-20240605", reader.getReader().getPageCollection().getEditionGuid());
    }

    @Test
    public void downloadsStayDownloadedAfterARestart() throws Exception {
        // restart drops ReaderManager's singleton, builds a new one and waits past its start-up
        // database clean-up, so the downloads must survive that clean-up.
        AppRun.restart();
        mLauncher = LibraryRun.launch();
        PSDownloadButton lead = mLauncher.findViewById(R.id.ps_newsstand_leadEdition_downloadButton);
        ImageView icon = lead.findViewById(R.id.ps_downloadButton_image);
        // The download button showing its complete image means the new manager still sees the lead
        // edition as downloaded.
        assertTrue("DEL", AppRun.waitFor(() -> icon.getDrawable() == lead.getMDownloadCompleteImage(), LibraryRun.WAIT));

        mLauncher.findViewById(R.id.ps_todaysPaper_radioGroup_library).performClick();
        assertTrue("library lists both", AppRun.waitWithClock(() -> count(R.id.ps_library_downloadsContainer) == 2, LibraryRun.WAIT));

        // and opens in the reader from its files
        ContentServer.stop();
        // With the server stopped the page can only come from the stored files.
        LibraryRun.click(mLauncher, "5 Jun 2024");
        PSReaderContainerActivity reader = LibraryRun.readerStartedBy(mLauncher);
        assertTrue("page shown", AppRun.waitFor(() -> PopupRun.pdfView(reader) != null && PopupRun.pdfView(reader).getPageCount() > 0, LibraryRun.WAIT));
    }

    /** Dates are dd/MM/yyyy: the date orders follow the calendar, not the text, across months. */
    @Test
    public void dateOrdersFollowTheCalendarAcrossMonths() {
        // Three editions carrying only a date, sorted by getSortedDownloadsList without any list
        // view or database.
        List<PageCollection> editions = new ArrayList<>();
        for (String date : new String[]{"30/05/2024", "01/06/2024", "15/05/2023"}) {
            ReaderEdition edition = new ReaderEdition();
            edition.setDate(date);
            editions.add(edition);
        }
        mLibrary.setMSortOrder(LibraryFragment.SORTORDER.DATE);
        // As plain text the first-of-month string would sort ahead of the thirtieth and the year
        // would count last; DATE must instead put the newest day first and the year-earlier
        // edition last, and DATE_ASC the reverse.
        assertEquals(Arrays.asList("01/06/2024", "30/05/2024", "15/05/2023"), dates(mLibrary.getSortedDownloadsList(editions)));
        mLibrary.setMSortOrder(LibraryFragment.SORTORDER.DATE_ASC);
        assertEquals(Arrays.asList("15/05/2023", "30/05/2024", "01/06/2024"), dates(mLibrary.getSortedDownloadsList(editions)));
    }

    private static List<String> dates(List<ReaderEdition> editions) {
        List<String> out = new ArrayList<>();
        for (ReaderEdition edition : editions) out.add(edition.getDate());
        return out;
    }

    private void waitForDownloads(String... dates) {
        // The failure message is built before the wait starts, so it shows the dates as they were
        // then, not at timeout.
        assertTrue(shownDates().toString(), AppRun.waitWithClock(() -> shownDates().equals(Arrays.asList(dates)), LibraryRun.WAIT));
    }

    /** The dates shown under the downloaded editions, in list order. */
    private List<String> shownDates() {
        List<String> out = new ArrayList<>();
        for (String text : AppRun.visibleTexts(mLauncher.findViewById(R.id.ps_library_downloadsContainer))) {
            // Only texts ending in the year of the test data count as dates, which drops titles
            // and other labels.
            if (text.endsWith("2024")) out.add(text);
        }
        return out;
    }

    private int count(int containerId) {
        View container = mLauncher.findViewById(containerId);
        RecyclerView list = container != null ? container.findViewById(R.id.ps_titledContent_recycler) : null;
        // Gives -1 when the container, recycler or adapter is missing or when fewer rows are laid
        // out than the adapter holds.
        return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount() ? list.getAdapter().getItemCount() : -1;
    }
}
