package com.sollario.reader_sdk.fragment.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.readerui.AppRun;
import com.sollario.readerui.activity.PSContainerActivity;
import com.sollario.readerui.fragment.LibraryRun;
import org.robolectric.android.controller.ActivityController;

/** Test helper: opens the lead edition from the launcher and looks into the reader it starts. */
final class ReaderRun {

    static final long WAIT = 20000;

    private ReaderRun() { }

    /** Starts the launcher (the server must run) and taps the lead edition's cover. */
    static PSContainerActivity tapLeadEdition() {
        PSContainerActivity launcher = LibraryRun.launch();
        launcher.findViewById(R.id.ps_newsstand_leadEdition_image).performClick();
        return launcher;
    }

    /** The reader screen the launcher started, built from the intent it sent. */
    static ActivityController<PSReaderContainerActivity> readerStartedBy(PSContainerActivity launcher) {
        Intent[] started = new Intent[1];
        assertTrue("reader started", AppRun.waitFor(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null, WAIT));
        assertTrue(PSReaderContainerActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return AppRun.build(PSReaderContainerActivity.class, started[0]);
    }

    /** The launcher's reader, once its page at the index shows its PDF. */
    static PSReaderContainerActivity openLeadEdition(int shownIndex) {
        PSReaderContainerActivity reader = readerStartedBy(tapLeadEdition()).get();
        waitForPage(reader, shownIndex);
        return reader;
    }

    static IReader<?> reader(PSReaderContainerActivity activity) {
        return activity.getReader();
    }

    /** The PDF view of the page fragment at the index, null while it has none. */
    static PDFViewCtrl pdfView(PSReaderContainerActivity activity, int index) {
        IReader<?> reader = activity.getReader();
        if (reader == null || !(reader.getPagesAdapter() instanceof PagesAdapter)) return null;
        androidx.fragment.app.Fragment page = ((PagesAdapter) reader.getPagesAdapter()).getExistingFragment(index);
        View view = page != null ? page.getView() : null;
        return view != null ? view.findViewById(R.id.pdfviewctrl) : null;
    }

    /** Waits until the reader is at the index and that page shows its document. */
    static void waitForPage(PSReaderContainerActivity activity, int index) {
        assertTrue("page " + index + " shown", AppRun.waitFor(() -> {
            IReader<?> reader = activity.getReader();
            PDFViewCtrl view = pdfView(activity, index);
            return reader != null && reader.getViewPager() != null && reader.getViewPager().getCurrentItem() == index
                    && view != null && view.getVisibility() == View.VISIBLE && view.getPageCount() > 0;
        }, WAIT));
    }

    /** Clicks the item (navigation bar or menu) labelled with the text. */
    static void clickItem(PSReaderContainerActivity activity, String label) {
        assertTrue("item " + label, AppRun.waitFor(() -> AppRun.findText(activity.getWindow().getDecorView(), label) != null, WAIT));
        View view = AppRun.findText(activity.getWindow().getDecorView(), label);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull("clickable " + label, view);
        view.performClick();
    }
}
