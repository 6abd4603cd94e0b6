package com.sollario.reader_sdk.component.reader.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.reader_sdk.component.object.content.MediaObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The PDF view of a reader page, declared in pspdf_page_fragment. It keeps the overlays laid over
 * the shown page (set by the overlay loader) so that a tap can find the one under it.
 */
public class PSPdfViewCtrl extends PDFViewCtrl {

    protected List<MediaObject> mOverlays = new ArrayList<>();

    public PSPdfViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverlays(List<MediaObject> overlays) {
        mOverlays = overlays != null ? new ArrayList<>(overlays) : new ArrayList<>();
    }

    /**
     * The overlay under a point of this view, or null. Overlay bounds are fractions of the page,
     * which is shown centred across the view and from its top when taller than the view.
     */
    public MediaObject getOverlayAt(float x, float y) {
        float pageWidth = getCanvasWidth();
        float pageHeight = getCanvasHeight();
        if (pageWidth <= 0 || pageHeight <= 0) {
            return null;
        }
        float pageX = (x - (getWidth() - pageWidth) / 2f) / pageWidth;
        float pageY = (y - Math.max(0, (getHeight() - pageHeight) / 2f)) / pageHeight;
        for (MediaObject overlay : mOverlays) {
            if (overlay.getBounds() != null && overlay.getBounds().contains(pageX, pageY)) {
                return overlay;
            }
        }
        return null;
    }
}
