/*
 * Tests the reader's bookmark, share and print items, with the reader opened at its first page
 * before each test and the stub server run by the rule. A Robolectric shadow replaces
 * PrintManager.print and stores each call's job name and document adapter in static lists. setUp
 * clears those lists because they outlive each test, and the print test then drives the stored
 * adapter's onWrite itself. Shares are read from the chooser intent the reader starts. The two
 * landscape tests go through choosePageOf, which moves to the spread of pages 2 and 3 and answers
 * the dialog that asks which page is meant.
 */
package com.sollario.reader_sdk.fragment.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.readerui.AppRun;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bookmarking, sharing and printing from the reader opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderShareTest.RecordingPrintManager.class)
public class ReaderShareTest {

    /** Robolectric has no print service: this records the print jobs asked for. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read the recorded calls without a handle on the shadow instance;
         * setUp clears both lists.
         */
        static final List<String> sJobNames = new ArrayList<>();
        static final List<PrintDocumentAdapter> sAdapters = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            sJobNames.add(printJobName);
            sAdapters.add(documentAdapter);
            // The tests read only the recorded lists, not the returned job.
            return null;
        }
    }

    private PSReaderContainerActivity mActivity;

    @Rule
    public final TestRule mServer = AppRun.server();

    @Before
    public void setUp() throws Exception {
        AppRun.clearFileProviderCache();
        RecordingPrintManager.sJobNames.clear();
        RecordingPrintManager.sAdapters.clear();
        mActivity = ReaderRun.openLeadEdition(0);
    }

    /**
     * Polls because the share intent can be started after the click returns. Each call takes one
     * intent off Robolectric's queue of started activities.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        assertTrue("activity started", AppRun.waitFor(() -> (started[0] = shadowOf(mActivity).getNextStartedActivity()) != null, ReaderRun.WAIT));
        return started[0];
    }

    @Test
    public void bookmarkingAPageMarksItAndAgainRemovesIt() {
        ReaderRun.clickItem(mActivity, "Bookmark");
        assertTrue(AppRun.waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()), ReaderRun.WAIT));
        assertTrue(AppRun.waitFor(() -> AppRun.findText(mActivity.getWindow().getDecorView(), "Bookmarked") != null, ReaderRun.WAIT));
        // The page model must agree with the toast and the label.
        assertTrue(ReaderRun.reader(mActivity).getCurrentPage().isBookmarked());

        ReaderRun.clickItem(mActivity, "Bookmarked");
        assertTrue(AppRun.waitFor(() -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast()), ReaderRun.WAIT));
        // The label goes back to Bookmark, and the page model drops the mark.
        assertTrue(AppRun.waitFor(() -> AppRun.findText(mActivity.getWindow().getDecorView(), "Bookmark") != null, ReaderRun.WAIT));
        assertFalse(ReaderRun.reader(mActivity).getCurrentPage().isBookmarked());
    }

    @Test
    public void sharingAPageSendsTitleLinkAndImage() {
        ReaderRun.clickItem(mActivity, "Share");
        Intent chooser = nextStarted();
        // The reader wraps its ACTION_SEND intent in a chooser, which is read back through
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The Sample Daily, Wednesday 5 June 2024 - Page 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected link comes from the same endpoint manager for edition sd-20240605, page 1,
        // so the test does not fix the link format.
        String link = ReaderManager.getInstance().getEndpointManager().getShareLink("sd-20240605", 1).toString();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The page image is a content URI under this provider authority, and its file is named
        // after the page id.
        assertEquals("com.sollario.readerui.shareProvider", image.getAuthority());
        assertTrue(image.getPath().endsWith("sd-20240605-1.jpeg"));
    }

    @Test
    public void sharingTheEditionSendsItsLink() {
        ReaderRun.clickItem(mActivity, "Menu");
        // Share edition is a menu item, so the menu is opened first.
        ReaderRun.clickItem(mActivity, "Share edition");
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Page 1 is used because the reader is still on the first page.
        String link = ReaderManager.getInstance().getEndpointManager().getShareLink("sd-20240605", 1).toString();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void printingStartsAPrintJobForThePage() throws Exception {
        ReaderRun.clickItem(mActivity, "Menu");
        ReaderRun.clickItem(mActivity, "Print page");
        assertTrue(AppRun.waitFor(() -> !RecordingPrintManager.sJobNames.isEmpty(), ReaderRun.WAIT));
        assertEquals(1, RecordingPrintManager.sJobNames.size());
        // Exactly one job, named Reader.
        assertEquals("Reader", RecordingPrintManager.sJobNames.get(0));

        // The job prints the page's own PDF.
        File out = File.createTempFile("print", ".pdf");
        // The adapter closes the descriptor's stream itself.
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
        // Calls onWrite directly, as the print framework would, for all pages into the temporary
        // file. The callback overrides nothing.
        RecordingPrintManager.sAdapters.get(0).onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination,
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() { });
        // The printed output must match the stub server's page-1 PDF byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content-server/content/pages/sd-20240605-1.pdf").toPath()),
                Files.readAllBytes(out.toPath()));
        out.delete();
    }

    /** In landscape, on the spread of pages 2 and 3, the item asks which page is meant: answers one. */
    private void choosePageOf(String item, int button) {
        // In landscape, index 1 is the spread of pages 2 and 3.
        ReaderRun.clickItem(mActivity, "Next");
        ReaderRun.waitForPage(mActivity, 1);
        ReaderRun.clickItem(mActivity, item);
        // The question dialog is taken as the latest dialog shown, and it must be an AlertDialog
        // that is showing.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), ReaderRun.WAIT));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    @Config(qualifiers = "land")
    public void bookmarkingTheLeftPageOfASpreadMarksThatPageOnly() {
        // Here the negative button picks the left page, so only page 2 gets the mark.
        choosePageOf("Bookmark", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppRun.waitFor(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()), ReaderRun.WAIT));
        PageGroup spread = ReaderRun.reader(mActivity).getPageGroups().get(1);
        assertTrue(spread.getLeft().isBookmarked());
        assertFalse(spread.getRight().isBookmarked());
    }

    @Test
    @Config(qualifiers = "land")
    public void sharingTheRightPageOfASpreadSharesThatPage() {
        // The positive button picks the right page, page 3, which the subject and link confirm.
        choosePageOf("Share", DialogInterface.BUTTON_POSITIVE);
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The Sample Daily, Wednesday 5 June 2024 - Page 3", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = ReaderManager.getInstance().getEndpointManager().getShareLink("sd-20240605", 3).toString();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}
