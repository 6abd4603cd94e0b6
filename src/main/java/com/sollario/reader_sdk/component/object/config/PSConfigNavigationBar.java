/*
 * Pairs a navigation bar's items with its settings and merges the cachable image references of
 * both into one list, items first and then settings. Either part may be null and is then skipped.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

public class PSConfigNavigationBar implements Serializable {

    public PSConfigNavigationBarItems items;
    public PSConfigNavigationBarSettings settings;

    public PSConfigNavigationBar() { }

    /**
     * Appends the lists without removing duplicates, so an image named by both items and settings
     * appears twice. An exception from either part is printed and yields null rather than a
     * partial list.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            if (getItems() != null) {
                ArrayList<String> cachable = getItems().getCachableImages();
                if(cachable != null){
                    returnValue.addAll(cachable);
                }
            }

            if (getSettings() != null) {
                ArrayList<String> cachable = getSettings().getCachableImages();
                if(cachable != null){
                    returnValue.addAll(cachable);
                }
            }

            returnValue.trimToSize();
            return returnValue;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public PSConfigNavigationBarItems getItems() {
        return items;
    }

    public PSConfigNavigationBarSettings getSettings() {
        return settings;
    }

    public void setItems(PSConfigNavigationBarItems items) {
        this.items = items;
    }

    public void setSettings(PSConfigNavigationBarSettings settings) {
        this.settings = settings;
    }
}
