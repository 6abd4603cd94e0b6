package com.sollario.reader_sdk.component.object.config;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One item of a navigation bar or menu: an id and its look per state.
 */
public class PSConfigItem implements Serializable {

    public String mGuid;
    public HashMap<PSConfigItemState.ITEM_STATE, PSConfigItemState> states;

    public PSConfigItem() { }

    /**
     * The image URL of every state that has one. Null only if an exception is caught.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            if (getStates() != null) {
                for (PSConfigItemState state : getStates().values()) {
                    if (state != null && !TextUtils.isEmpty(state.url)) {
                        returnValue.add(state.url);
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

    /**
     * Null when the item has no states or none for this one.
     */
    public PSConfigItemState getState(PSConfigItemState.ITEM_STATE state) {
        return states != null ? states.get(state) : null;
    }

    public HashMap<PSConfigItemState.ITEM_STATE, PSConfigItemState> getStates() {
        return states;
    }
}
