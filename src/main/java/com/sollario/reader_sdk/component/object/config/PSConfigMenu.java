package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A config menu: its items and its appearance settings.
 */
public class PSConfigMenu implements Serializable {

    public PSConfigMenuItems items;
    public PSConfigMenuSettings settings;

    public PSConfigMenu() { }

    /**
     * Images from the items first, then from the settings. Null only if an exception is caught.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            if (items != null) {
                ArrayList<String> cachable = items.getCachableImages();
                if(cachable != null){
                    returnValue.addAll(cachable);
                }
            }

            if (settings != null) {
                ArrayList<String> cachable = settings.getCachableImages();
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
}
