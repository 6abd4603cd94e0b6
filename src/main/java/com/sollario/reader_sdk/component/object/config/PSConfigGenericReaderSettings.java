package com.sollario.reader_sdk.component.object.config;

/**
 * Settings of the reader (and of the articles). Its backgroundColor is a colour string such as
 * "#000000"; it hides the int colour of the base class, which stays reachable through a cast.
 */
public class PSConfigGenericReaderSettings extends PSConfigGenericViewSettings {

    public String backgroundColor;
    public String uniqueId;
    public String htmlDataParserSelectors;
    public int autoHideNavBars;
    public boolean isFlatDesign;
    public boolean disableNativeShare;
    public boolean hideNavbarOnPinchToZoom;
    public boolean magazineMode;
    public boolean navbarOverlayMode;
    public boolean showSearchSuggestions;
    public boolean showPrevNextBtns;
    public boolean broadsheet;
    public PSAdvert advert;

    public PSConfigGenericReaderSettings() { }
}
