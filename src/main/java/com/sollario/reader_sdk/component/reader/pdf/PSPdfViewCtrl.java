package com.sollario.reader_sdk.component.reader.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.pdftron.pdf.PDFViewCtrl;

/**
 * The PDF view of a reader page, declared in pspdf_page_fragment.
 */
public class PSPdfViewCtrl extends PDFViewCtrl {


    public PSPdfViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
