/*
 * Base for edition page fragments. setupArguments copies the edition id and two display flags from
 * the fragment arguments, and subclasses read the flags back through the getters to choose a page
 * layout. Overlay loading is left to subclasses.
 */
package com.sollario.reader_sdk.fragment.page.edition;

import android.os.Bundle;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.IOverlayLoader;
import com.sollario.reader_sdk.fragment.page.PageFragment;

public abstract class EditionPageFragment extends PageFragment {

    private String mEditionGuid;
    private boolean isDualPageSpread, isFitToWidth;

    /**
     * Null until setupArguments has run with a non-null bundle that carries the edition id.
     */
    @Override
    protected String getUniqueId() {
        return mEditionGuid;
    }

    public boolean isDoublePageSpread() {
        return isDualPageSpread;
    }

    public boolean isFitToWidth() {
        return isFitToWidth;
    }

    public abstract IOverlayLoader getOverlayLoader();

    public abstract void loadOverlays();

    /**
     * Create a clickable region over an object
     */
    public void createClickableRegion(MediaObject media) {
    }

    public void setDoublePageSpread(boolean isDoublePageSpread) {
        this.isDualPageSpread = isDoublePageSpread;
    }

    public void setIsFitToWidth(boolean isFitToWidth) {
        this.isFitToWidth = isFitToWidth;
    }

    /**
     * Absent boolean keys read as false and an absent id as null. A null bundle leaves all three
     * fields as they were.
     */
    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null) {
            boolean isDualPageSpread = args.getBoolean("ARG_DOUBLESPREADSPREAD");
            boolean isFitToWidth = args.getBoolean("ARG_FIT_TO_WIDTH");
            mEditionGuid = args.getString("ARG_EDITIONID");

            setDoublePageSpread(isDualPageSpread);
            this.setIsFitToWidth(isFitToWidth);

        }
    }

    @Override
    public String getPageType() {
        return "normal";
    }

}
