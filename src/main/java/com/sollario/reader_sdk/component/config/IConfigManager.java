/*
 * Declares access to one PSConfig along with the reader and article settings answered from it.
 * Reader and article settings come as parallel getters: settings, floating menu, nav bar config,
 * nav bar items, and header and footer radius. Several values have a setter paired with a getter
 * or a should-query. getEditionState exposes the per-guid item states of the header and footer
 * bars, which EditionState keeps across bar rebuilds.
 */
package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;

import java.util.List;

/**
 * Holds the loaded config and answers the reader's and the articles' settings from it, with
 * defaults where the config has none.
 */
public interface IConfigManager {

    boolean allowScreenshots();
    void applyFlatDesign(boolean set);
    /**
     * Has no matching getter in this interface.
     */
    void disableNativeShare(boolean set);
    PSAdvert getAdvert();
    PSConfigNavigationBar getArticleNavBarConfig();
    PSRadiusStyle getArticleNavBarFooterRadius();
    PSRadiusStyle getArticleNavBarHeaderRadius();
    PSConfigNavigationBarItems getArticleNavBarItems();
    PSConfigGenericReaderSettings getArticleSettings();
    PSConfigGenericReader getArticles();
    PSConfigFloatingMenu getArticlesFloatingMenu();
    PSConfigNavigationBar getArticlesNavigationBar();
    PSConfig getConfig();
    PSConfigItemState getDefaultConfigItemState();
    EditionState getEditionState();
    boolean getFlatDesign();
    PSConfigMenu getMenu();
    /**
     * Returns PSConfigItem lists of the type PSMenuAdapter.setItems takes.
     */
    List<PSConfigItem> getMenuItems();
    PSConfigGenericReader getReader();
    int getReaderAutoHideNavBars();
    boolean getReaderAutoHideNavBarsOnPinchToZoom();
    String getReaderBackgroundColor();
    PSConfigFloatingMenu getReaderFloatingMenu();
    PSConfigNavigationBar getReaderFooter();
    boolean getReaderMagazineMode();
    PSConfigNavigationBar getReaderNavBarConfig();
    PSRadiusStyle getReaderNavBarFooterRadius();
    PSRadiusStyle getReaderNavBarHeaderRadius();
    PSConfigNavigationBarItems getReaderNavBarItems();
    boolean getReaderNavbarOverlayMode();
    PSConfigGenericReaderSettings getReaderSettings();
    String getUniqueId();
    boolean getUsePageDisplayName();
    boolean getUseSectionPageNumbering();
    boolean isRightToLeft();
    void setAdvert(PSAdvert advert);
    void setAllowScreenshots(boolean allow);
    /**
     * Radius styles are set per bar and per context: reader and articles each have separate header
     * and footer setters.
     */
    void setArticleNavBarFooterRadius(PSRadiusStyle radiusStyle);
    void setArticleNavBarHeaderRadius(PSRadiusStyle radiusStyle);
    void setConfig(PSConfig config);
    void setDefaultConfigItemState(PSConfigItemState state);
    void setHtmlDataParserSelectors(String dataParserSelectors);
    void setIsRightToLeft(boolean isRTL);
    void setReaderAutoHideNavBars(int autoHideNavBars);
    void setReaderAutoHideNavBarsOnPinchToZoom(boolean hideNavbarOnPinchToZoom);
    void setReaderMagazineMode(boolean enable);
    void setReaderNavBarFooterRadius(PSRadiusStyle radiusStyle);
    void setReaderNavBarHeaderRadius(PSRadiusStyle radiusStyle);
    void setReaderNavbarOverlayMode(boolean enable);
    void setShowToasts(boolean showToasts);
    /**
     * Has no setter here, unlike shouldShowToasts, which pairs with setShowToasts.
     */
    boolean shouldShowSearchSuggestions();
    boolean shouldShowToasts();
}
