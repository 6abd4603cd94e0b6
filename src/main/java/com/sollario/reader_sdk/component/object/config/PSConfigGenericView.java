/*
 * Gathers the image URLs of one screen's bars and menus by asking each part for its own list and
 * appending the results. PSConfig calls it once per screen, and PSConfigGenericReader overrides
 * getSettings to cast the settings to its own type.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Config of one screen: its header and footer bars, menus and settings.
 */
public class PSConfigGenericView implements Serializable {

    public PSConfigNavigationBar header;
    public PSConfigNavigationBar footer;
    public PSConfigMenu menu;
    public PSConfigFloatingMenu floatingMenu;
    /**
     * Typed as the base settings class, but a PSConfigGenericReader casts it in getSettings, so a
     * reader's settings must be a PSConfigGenericReaderSettings or that call throws
     * ClassCastException.
     */
    public PSConfigGenericViewSettings settings;

    public PSConfigGenericView() { }

    /**
     * Images of the header, footer, menu and floating menu, in that order. Null only if an
     * exception is caught.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            // Any part may be absent from config; a part whose own collection failed returns null
            // and adds nothing, so the other parts still contribute.
            ArrayList<String> cachable = header != null ? header.getCachableImages() : null;
            if(cachable != null){
                returnValue.addAll(cachable);
            }

            cachable = footer != null ? footer.getCachableImages() : null;
            if(cachable != null){
                returnValue.addAll(cachable);
            }

            cachable = menu != null ? menu.getCachableImages() : null;
            if(cachable != null){
                returnValue.addAll(cachable);
            }

            cachable = floatingMenu != null ? floatingMenu.getCachableImages() : null;
            if(cachable != null){
                returnValue.addAll(cachable);
            }

            // Drops spare capacity: a header with 2 images and a footer with 1 give a list of
            // exactly 3.
            returnValue.trimToSize();
            return returnValue;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public PSConfigFloatingMenu getFloatingMenu() {
        return floatingMenu;
    }

    public PSConfigNavigationBar getFooter() {
        return footer;
    }

    public PSConfigGenericViewSettings getSettings() {
        return settings;
    }
}
