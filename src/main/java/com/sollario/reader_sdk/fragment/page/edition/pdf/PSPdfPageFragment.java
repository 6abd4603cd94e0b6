/*
 * Single-page PDF fragment that decrypts its document through the reader's encryption manager and
 * lays out one page at a time, fitting to width or to the whole page according to the inherited
 * flag. The cover subclasses replace only the layout step.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.os.Bundle;
import android.view.View;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;

public class PSPdfPageFragment extends PdfPageFragment {

    private static final String TAG = "PSPdfPageFragment";

    /**
     * Uses the parent id of the page content as the edition id for decryption.
     */
    @Override
    public boolean decrypt() {
          return decryptPdfDoc(mPdfDoc, mContent.getParentId());
    }

    @Override
    public boolean decryptPdfDoc(PDFDoc pdfDoc, String editionId) {
        return mReaderManager.getEncryptionManager().decryptPdf(mPdfDoc, editionId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void setupPdf() {
        super.setupPdf();

    }

    @Override
    public void updateOrientation() {
        // Does nothing until the view control exists.
        if (mPdfViewCtrl != null) {
            if (!isFitToWidth())
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
            else
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_WIDTH);

            mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);
        }
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);

    }

}
