/*
 * Stores a navigation bar's appearance and behaviour as public serializable fields, and reports
 * the images its toolbar toggle needs cached. Only bkgCornerRadius, isHeader and requiresShadow
 * have explicit initial values. A freshly constructed object therefore has a radius of zero,
 * counts as a header and needs no shadow, and the other fields keep Java defaults. radiusStyle and
 * tabBarSettings are held here but play no part in getCachableImages.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

public class PSConfigNavigationBarSettings implements Serializable {

    public int backgroundColor;
    public int bkgCornerRadius = 0;
    /**
     * Stays true until setHeader is called. The setter is named setHeader, not setIsHeader, and
     * the getter is isHeader().
     */
    public boolean isHeader = true;
    public boolean exists;
    public boolean requiresShadow = false;
    public boolean showsOnLaunch;
    public PSRadiusStyle radiusStyle;
    public PSConfigItem toolbarToggle;
    public PSConfigTabBarSettings tabBarSettings;

    public PSConfigNavigationBarSettings() { }

    /**
     * Only the toolbar toggle contributes, and tabBarSettings is never consulted. Returns an empty
     * list when there is no toggle, and null if the toggle's lookup throws.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            if (getToolbarToggle() != null) {
                ArrayList<String> cachable = getToolbarToggle().getCachableImages();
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

    public int getBackgroundColor() { return backgroundColor; }

    public int getBkgCornerRadius() {
        return bkgCornerRadius;
    }

    public PSRadiusStyle getRadiusStyle() {
        return radiusStyle;
    }

    public PSConfigTabBarSettings getTabBarSettings() {
        return tabBarSettings;
    }

    public PSConfigItem getToolbarToggle() {
        return toolbarToggle;
    }

    public boolean isExists() {
        return exists;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public boolean isRequiresShadow() {
        return requiresShadow;
    }

    public boolean isShowsOnLaunch() {
        return showsOnLaunch;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBkgCornerRadius(int bkgCornerRadius) {
        this.bkgCornerRadius = bkgCornerRadius;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public void setRadiusStyle(PSRadiusStyle radiusStyle) {
        this.radiusStyle = radiusStyle;
    }

    public void setRequiresShadow(boolean requiresShadow) {
        this.requiresShadow = requiresShadow;
    }

    public void setShowsOnLaunch(boolean showsOnLaunch) {
        this.showsOnLaunch = showsOnLaunch;
    }

    public void setTabBarSettings(PSConfigTabBarSettings tabBarSettings) {
        this.tabBarSettings = tabBarSettings;
    }

    public void setToolbarToggle(PSConfigItem toolbarToggle) {
        this.toolbarToggle = toolbarToggle;
    }
}
