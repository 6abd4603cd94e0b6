/*
 * Holds a menu's display settings as public serializable fields with matching getters and setters,
 * and gathers the image references that its overflow header reports for caching. The only nested
 * object is overflowHeader, so getCachableImages hands off to it and returns an empty list when it
 * is absent. The fields are public as well as reachable through accessors, so callers can bypass
 * the setters. Nothing here checks colours or sizes.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

public class PSConfigMenuSettings implements Serializable {

    public int backgroundColor;
    public int dividerColor;
    public boolean exists;
    public int menuHeight;
    public int menuWidth;
    public boolean autoCloseOnItemClick;
    public boolean shouldRevealBackground;
    public boolean shouldBlockOutsideTouch;
    public int blockTouchBackgroundColour;
    public PSConfigItem overflowHeader;
    public String originates;

    public PSConfigMenuSettings() { }

    /**
     * Returns a new list holding whatever the overflow header reports as cachable. The list is
     * empty when there is no header or when the header reports null. Any exception is printed and
     * turns the whole result into null, so callers must handle both an empty list and null.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            // Without this check a missing header would throw inside the try, and the catch would
            // then return null instead of an empty list.
            if (getOverflowHeader() != null) {
                ArrayList<String> cachable = getOverflowHeader().getCachableImages();
                if(cachable != null){
                    returnValue.addAll(cachable);
                }
            }

            // Shrinks the backing array to the element count; the contents are unchanged.
            returnValue.trimToSize();
            return returnValue;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public int getBackgroundColor() { return backgroundColor; }

    public int getBlockTouchBackgroundColour() {
        return blockTouchBackgroundColour;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getMenuHeight() {
        return menuHeight;
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public String getOriginates() {
        return originates;
    }

    public PSConfigItem getOverflowHeader() {
        return overflowHeader;
    }

    public boolean isAutoCloseOnItemClick() {
        return autoCloseOnItemClick;
    }

    public boolean isExists() {
        return exists;
    }

    public boolean isShouldBlockOutsideTouch() {
        return shouldBlockOutsideTouch;
    }

    public boolean isShouldRevealBackground() {
        return shouldRevealBackground;
    }

    public void setAutoCloseOnItemClick(boolean autoCloseOnItemClick) {
        this.autoCloseOnItemClick = autoCloseOnItemClick;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBlockTouchBackgroundColour(int blockTouchBackgroundColour) {
        this.blockTouchBackgroundColour = blockTouchBackgroundColour;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setMenuHeight(int menuHeight) {
        this.menuHeight = menuHeight;
    }

    public void setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
    }

    public void setOriginates(String originates) {
        this.originates = originates;
    }

    public void setOverflowHeader(PSConfigItem overflowHeader) {
        this.overflowHeader = overflowHeader;
    }

    public void setShouldBlockOutsideTouch(boolean shouldBlockOutsideTouch) {
        this.shouldBlockOutsideTouch = shouldBlockOutsideTouch;
    }

    public void setShouldRevealBackground(boolean shouldRevealBackground) {
        this.shouldRevealBackground = shouldRevealBackground;
    }
}
