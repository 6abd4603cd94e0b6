package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;

import java.util.HashMap;
import java.util.List;

/**
 * The state of every item of the header and footer bars, by item guid, kept while the bars are
 * rebuilt. A bar's left, middle and right maps are handed to the bar, which updates them.
 */
public class EditionState {

    private final HashMap<String, ITEM_STATE> mHeaderLeftStates = new HashMap<>();
    private final HashMap<String, ITEM_STATE> mHeaderMiddleStates = new HashMap<>();
    private final HashMap<String, ITEM_STATE> mHeaderRightStates = new HashMap<>();
    private final HashMap<String, ITEM_STATE> mFooterLeftStates = new HashMap<>();
    private final HashMap<String, ITEM_STATE> mFooterMiddleStates = new HashMap<>();
    private final HashMap<String, ITEM_STATE> mFooterRightStates = new HashMap<>();

    public EditionState() { }

    /**
     * Same as setupNavBarStates(config, true), for the header bar.
     */
    public void setupNavBarStates(PSConfigNavigationBar config) {
        setupNavBarStates(config, true);
    }

    /**
     * Gives every item of the bar a DEFAULT state unless it already has a state, so states set
     * earlier survive a rebuild of the bar.
     */
    public void setupNavBarStates(PSConfigNavigationBar config, boolean isHeader) {
        if (config != null && config.items != null) {
            addDefaults(getLeftStates(isHeader), config.items.left);
            addDefaults(getMiddleStates(isHeader), config.items.middle);
            addDefaults(getRightStates(isHeader), config.items.right);
        }
    }

    private void addDefaults(HashMap<String, ITEM_STATE> states, List<PSConfigItem> items) {
        if (items != null) {
            for (PSConfigItem item : items) {
                if (item != null && item.mGuid != null && !states.containsKey(item.mGuid)) {
                    states.put(item.mGuid, ITEM_STATE.DEFAULT);
                }
            }
        }
    }

    public HashMap<String, ITEM_STATE> getLeftStates(boolean isHeader) {
        return isHeader ? mHeaderLeftStates : mFooterLeftStates;
    }

    public HashMap<String, ITEM_STATE> getMiddleStates(boolean isHeader) {
        return isHeader ? mHeaderMiddleStates : mFooterMiddleStates;
    }

    public HashMap<String, ITEM_STATE> getRightStates(boolean isHeader) {
        return isHeader ? mHeaderRightStates : mFooterRightStates;
    }
}
