/*
 * Checks that the downloaded-editions list opened inside the reader removes a long-pressed row
 * together with that edition's files on disk. The test downloads two editions through LibraryRun,
 * using the stub server that the rule keeps running, then opens the reader and sends
 * OPEN_DOWNLOADS. It waits for the list to reach each expected count before reading texts.
 * downloadedFiles works out an edition's folder before and after removal, and waitForRows polls
 * both the adapter and the laid-out children, so checks only read rows that exist as views.
 */
package com.sollario.reader_sdk.fragment.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.fragment.LibraryRun;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The downloaded-editions screen, opened from the reader. */
@RunWith(RobolectricTestRunner.class)
public class PSDownloadedEditionsFragmentTest {

    @Rule
    public final TestRule mServer = AppRun.server();

    @Test
    public void removesTheSelectedEditionAndItsFiles() {
        PSContainerActivity launcher = LibraryRun.launch();
        LibraryRun.download("sd-20240605");
        LibraryRun.download("sd-20240604");
        // The folder is captured before the reader opens so the later wait can watch that exact
        // path disappear. The guard below makes sure there was something to delete, and its
        // failure message is the path.
        File files = downloadedFiles("sd-20240604");
        assertTrue(files.getPath(), files.isDirectory() && files.list().length > 0);

        PSReaderContainerActivity reader = LibraryRun.openLeadEdition(launcher);
        LibraryRun.send(Action.ActionName.OPEN_DOWNLOADS);
        RecyclerView list = waitForRows(reader, 2);
        assertTrue(AppRun.visibleTexts(list).containsAll(Arrays.asList("Wednesday 5 June 2024", "Tuesday 4 June 2024")));
        // Checks, as AppRun.assertBelow judges it, that the first row lies below the navigation
        // bar.
        AppRun.assertBelow(reader.findViewById(R.id.navigationBar), list.getChildAt(0));

        // findText can return a nested label, so the loop climbs parents until it reaches the
        // list's direct child. The long click then goes to the row view and not to the inner text.
        android.view.View row = AppRun.findText(list, "Tuesday 4 June 2024");
        while (row.getParent() != list) row = (android.view.View) row.getParent();
        row.performLongClick();
        LibraryRun.click(reader, "Remove");
        list = waitForRows(reader, 1);
        assertEquals(Arrays.asList("Wednesday 5 June 2024"), AppRun.visibleTexts(list));
        // Deleting the files can trail the row's disappearance, so this is polled for up to
        // LibraryRun.WAIT instead of asserted at once.
        assertTrue("files gone", AppRun.waitFor(() -> !files.exists(), LibraryRun.WAIT));
        List<PageCollection> downloaded = LibraryRun.downloadedEditions();
        assertEquals(1, downloaded.size());
        assertEquals("sd-20240605", downloaded.get(0).getEditionGuid());
        // The kept edition's folder must still be there, which shows the removal touched only the
        // chosen edition.
        assertTrue(downloadedFiles("sd-20240605").isDirectory());
    }

    /** The folder a downloaded edition's files are kept in. */
    private static File downloadedFiles(String guid) {
        // A bare ReaderEdition carrying only the id and the downloaded flag is built just to ask
        // the path manager where that id's downloaded content lives.
        ReaderEdition edition = new ReaderEdition();
        edition.setId(guid);
        edition.setIsDownloaded(true);
        return new File(ReaderManager.getInstance().getPathManager().getCurrentPathForContent(edition));
    }

    private static RecyclerView waitForRows(PSReaderContainerActivity reader, int rows) {
        // Both counts must match. The adapter count can be right before layout has created the
        // child views, and the callers go on to read children and visible texts.
        assertTrue(rows + " rows", AppRun.waitFor(() -> {
            RecyclerView list = reader.findViewById(R.id.recyclerView);
            return list != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        }, LibraryRun.WAIT));
        // Looked up again after the wait because the view found inside the lambda isn't kept.
        return reader.findViewById(R.id.recyclerView);
    }
}
