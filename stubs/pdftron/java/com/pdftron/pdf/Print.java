package com.pdftron.pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.pdftron.common.PDFNetException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the PDF SDK's print helper (the SDK is not available here). It hands the document's
 * own PDF bytes to Android's PrintManager as one print job.
 */
public class Print {

    /**
     * printContent and isRtl are accepted for the SDK's signature; the whole document is printed
     * as it is.
     */
    public static void startPrintJob(Context context, String jobName, PDFDoc doc, Integer printContent, Boolean isRtl) throws PDFNetException {
        if (context == null || doc == null) {
            throw new PDFNetException("Nothing to print");
        }
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            throw new PDFNetException("No print service");
        }
        final byte[] bytes = doc.getBytes();
        final int pageCount = doc.getPageCount();
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount > 0 ? pageCount : PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build();
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(bytes);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        }, null);
    }
}
