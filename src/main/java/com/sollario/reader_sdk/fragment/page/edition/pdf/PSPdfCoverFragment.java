/*
 * Shows the cover fitted as a whole page in the facing-cover presentation mode, ignoring the
 * fit-to-width flag that the standard page fragment uses.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import com.pdftron.pdf.PDFViewCtrl;

public class PSPdfCoverFragment extends PSPdfPageFragment {

    @Override
    public void updateOrientation() {
        if (mPdfViewCtrl != null) {
            mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
            mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING_COVER);
        }
    }
}
