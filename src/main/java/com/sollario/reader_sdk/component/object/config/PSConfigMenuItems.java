package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The item list of a menu.
 */
public class PSConfigMenuItems implements Serializable {

    public List<PSConfigItem> items;

    public PSConfigMenuItems() { }

    /**
     * Images of every item in order. Null only if an exception is caught.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            if (items != null) {
                for (PSConfigItem item : items) {
                    ArrayList<String> cachable = item.getCachableImages();
                    if(cachable != null){
                        returnValue.addAll(cachable);
                    }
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
