/*
 * Opens the launcher's lead edition in the reader, sends the OPEN_SEARCH action and checks the
 * search fragment shown in the reader container: results for a word, tapping and sharing a result,
 * clearing the field, the no-results view and ignoring an empty query. The server is started in
 * setUp and stopped in tearDown by hand, and the base URL it returns is kept so the shared link
 * can be checked against it. The private helpers look up the query field and result list by id on
 * each call, and search waits until the list is visible with exactly the expected rows laid out.
 */
package com.sollario.readerui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.R;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search within the edition open in the reader ("evening" is in the articles of pages 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * The share test expects the shared text to hold this value followed directly by the page
     * path.
     */
    private String mBase;
    private PSReaderContainerActivity mReader;
    private SearchFragment mSearch;

    @Before
    public void setUp() throws Exception {
        // startServer stops any running server, binds a free port and points the endpoint base at
        // it, so it must come before the launch.
        mBase = AppRun.startServer();
        // openLeadEdition returns once the reader's pager holds at least one page.
        mReader = LibraryRun.openLeadEdition(LibraryRun.launch());
        // Notifies the action manager the way a reader menu item does.
        LibraryRun.send(Action.ActionName.OPEN_SEARCH);
        assertTrue("search shown", AppRun.waitFor(() -> mReader.getSupportFragmentManager()
                .findFragmentById(com.sollario.reader_sdk.R.id.reader_container) instanceof SearchFragment, LibraryRun.WAIT));
        mSearch = (SearchFragment) mReader.getSupportFragmentManager().findFragmentById(com.sollario.reader_sdk.R.id.reader_container);
        // Result pages and the shared link are checked against this edition, so the fragment must
        // be bound to it.
        assertEquals("sd-20240605", mSearch.getMEditionGuid());
    }

    @After
    public void tearDown() {
        // Also destroys the launcher and readers built through AppRun.build and waits until
        // background work is seen idle twice in a row.
        AppRun.stopServer();
    }

    @Test
    public void aWordTwoArticlesHoldListsBothResults() {
        // Each result row shows its page label and its article title.
        List<String> texts = search("evening", 2);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Page 2", "Library extends its summer hours",
                "Page 3", "Local orchestra wins national award")));
    }

    @Test
    public void tappingAResultOpensTheReaderAtItsPage() {
        search("evening", 2);
        // row climbs to the direct child of the results list, so the click lands on the whole row.
        row("Page 3").performClick();
        // A tapped result starts a new reader activity rather than turning the page in the current
        // one.
        PSReaderContainerActivity opened = LibraryRun.readerStartedBy(mReader);
        LibraryRun.waitForPage(opened, 3);
        assertEquals("sd-20240605", opened.getReader().getPageCollection().getEditionGuid());
    }

    @Test
    public void clearEmptiesTheField() {
        // The field and its buttons lie below the reader's header bar
        View bar = mReader.findViewById(R.id.navigationBar);
        // assertBelow requires each view to be shown, to have a height and to have its screen top
        // at or under the bar's bottom.
        AppRun.assertBelow(bar, query());
        AppRun.assertBelow(bar, mReader.findViewById(R.id.ps_search_closeIcon));
        AppRun.assertBelow(bar, mReader.findViewById(R.id.ps_search_icon));
        query().setText("evening");
        mReader.findViewById(R.id.ps_search_closeIcon).performClick();
        assertEquals("", query().getText().toString());
    }

    @Test
    public void aWordFoundNowhereShowsTheNoResultsView() {
        query().setText("zeppelin");
        mReader.findViewById(R.id.ps_search_icon).performClick();
        // Both conditions are needed, so a search still showing its spinner does not pass.
        assertTrue(AppRun.waitFor(() -> mReader.findViewById(R.id.ps_search_noResultsContainer).getVisibility() == View.VISIBLE
                && mReader.findViewById(R.id.ps_search_loadingSpinner).getVisibility() == View.GONE, LibraryRun.WAIT));
        assertEquals(0, results().getAdapter().getItemCount());
    }

    @Test
    public void anEmptyQueryStartsNoSearch() {
        search("evening", 2);
        query().setText("");
        mReader.findViewById(R.id.ps_search_icon).performClick();
        // There is no state to wait for, so the looper runs for a fixed half second to let any
        // started search act.
        AppRun.settle(500);
        // A search would have cleared the shown results first
        assertEquals(2, results().getAdapter().getItemCount());
        assertEquals(View.GONE, mReader.findViewById(R.id.ps_search_loadingSpinner).getVisibility());
    }

    @Test
    public void shareOnAResultSendsItsLink() {
        search("evening", 2);
        row("Page 3").findViewById(R.id.ps_item_shareButton).performClick();
        Intent[] chooser = new Intent[1];
        // The share comes as a chooser intent wrapping the ACTION_SEND intent in EXTRA_INTENT.
        assertTrue("shared", AppRun.waitFor(() -> (chooser[0] = shadowOf(mReader).getNextStartedActivity()) != null, LibraryRun.WAIT));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(mBase + "editions/sd-20240605/pages/3.pdf"));
    }

    /** Types the word, taps the search icon and waits for the results; their texts. */
    private List<String> search(String word, int results) {
        query().setText(word);
        mReader.findViewById(R.id.ps_search_icon).performClick();
        // Child count must equal item count as well, because visibleTexts reads only the rows
        // already laid out.
        assertTrue(results + " results", AppRun.waitFor(() -> results().getVisibility() == View.VISIBLE
                && results().getAdapter().getItemCount() == results && results().getChildCount() == results, LibraryRun.WAIT));
        return AppRun.visibleTexts(results());
    }

    /** The result row showing the text. */
    private View row(String text) {
        // The text view sits somewhere inside the row, so the loop climbs until its parent is the
        // list itself.
        View row = AppRun.findText(results(), text);
        while (row.getParent() != results()) row = (View) row.getParent();
        return row;
    }

    private EditText query() {
        // Looked up on each call so it follows the reader's current views.
        return mReader.findViewById(R.id.ps_search_queryText);
    }

    private RecyclerView results() {
        return mReader.findViewById(R.id.ps_search_results);
    }
}
