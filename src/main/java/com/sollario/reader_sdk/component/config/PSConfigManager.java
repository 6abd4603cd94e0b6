/*
 * Keeps one reader configuration object and answers settings lookups against it, handing back
 * newly built default objects whenever a branch of the configuration is missing. setConfig stores
 * a configuration and repairs the item states of the reader header, menu and floating menu, so
 * unset fields inherit first from the config's own defaults, then from the manager-wide default
 * state, and then from each item's DEFAULT state. Getters that go through getConfig or getReader
 * create an empty configuration on first use, while those reading mConfig directly return fixed
 * fallbacks without creating one. setDefaultConfigItemState must be called before setConfig for
 * that default to reach the items.
 */
package com.sollario.reader_sdk.component.config;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigDefaults;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarSettings;
import com.sollario.reader_sdk.component.object.config.PSRadiusStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lookups along possibly missing branches are guarded either by null checks or by try/catch blocks
 * that log through logConfigError and return a fallback value.
 */
public class PSConfigManager implements IConfigManager {
    private static final String TAG = "PS_" + PSConfigManager.class.getSimpleName();

    //Holder for which config has been set, or falls back to defaults if null
    private PSConfig mConfig;
    /**
     * Used only while setConfig repairs item states, as the second fallback after the config's own
     * defaults.
     */
    private PSConfigItemState mDefaultConfigItemState;
    /**
     * Created once in the constructor; getEditionState always hands out this same instance.
     */
    private EditionState mEditionState;

    public PSConfigManager() {
        mEditionState = new EditionState();
    }

    /**
     * Fills the unset fields of currentState in place from defaultCurrentState. For the three
     * colors the unset marker is 1, for size, minWidth, heightPercentage, fontSize, fontStyle and
     * priority it is -1, and for font, action and url it is null. Fields already set are never
     * overwritten, so the first default applied wins. Example: fontSize -1 with a default of 14
     * becomes 14, while fontSize 18 stays 18. Nothing happens when either argument is null.
     */
    private void fixState(PSConfigItemState currentState, PSConfigItemState defaultCurrentState) {
        if (currentState != null && defaultCurrentState != null) {
            if (currentState.backgroundColor == 1) {
                currentState.backgroundColor = defaultCurrentState.backgroundColor;
            }

            if (currentState.textColor == 1) {
                currentState.textColor = defaultCurrentState.textColor;
            }

            if (currentState.tintColor == 1) {
                currentState.tintColor = defaultCurrentState.tintColor;
            }

            if (currentState.font == null) {
                currentState.font = defaultCurrentState.font;
            }

            if (currentState.fontSize == -1) {
                currentState.fontSize = defaultCurrentState.fontSize;
            }

            if (currentState.fontStyle == -1) {
                currentState.fontStyle = defaultCurrentState.fontStyle;
            }

            if (currentState.priority == -1) {
                currentState.priority = defaultCurrentState.priority;
            }

            if (currentState.size == -1) {
                currentState.size = defaultCurrentState.size;
            }

            if (currentState.minWidth == -1) {
                currentState.minWidth = defaultCurrentState.minWidth;
            }

            if (currentState.heightPercentage == -1) {
                currentState.heightPercentage = defaultCurrentState.heightPercentage;
            }

            if (currentState.action == null) {
                currentState.action = defaultCurrentState.action;
            }

            if (currentState.url == null) {
                currentState.url = defaultCurrentState.url;
            }
        }
    }

    /**
     * The reset text is only written to the log; this method changes no state.
     */
    private void logConfigError(String errorSection, String reset) {
        Log.e(TAG, "Missing config - " + errorSection + ": defaulting to " + reset);
    }

    /**
     * For each item that has a state map, makes sure a DEFAULT entry exists, completes it from the
     * config defaults and then from the manager default, and finally fills every other state from
     * that completed DEFAULT. Example: a SELECTED state with textColor 1 takes the DEFAULT's
     * textColor only after DEFAULT itself was filled, so values cascade config defaults, manager
     * default, DEFAULT, other states. Items whose getStates() returns null are skipped.
     */
    private void tryFixStates(List<PSConfigItem> items, PSConfigDefaults defaultConfigItem) {
        PSConfigItemState.ITEM_STATE key = PSConfigItemState.ITEM_STATE.DEFAULT;
        for (PSConfigItem configItem : items) {
            HashMap<PSConfigItemState.ITEM_STATE, PSConfigItemState> stateMap = configItem.getStates();
            if (stateMap != null) {
                // The other keys are copied before a DEFAULT entry may be inserted, and DEFAULT is
                // removed from the copy, so the later loop visits only the non-default states.
                List<PSConfigItemState.ITEM_STATE> allOtherStates = new ArrayList<>(stateMap.keySet());
                allOtherStates.remove(key);

                PSConfigItemState currentConfigDefaultState = stateMap.get(key);
                if (currentConfigDefaultState == null) {
                    // The new empty state is put into the item's own map, so the item keeps a
                    // DEFAULT state from now on.
                    currentConfigDefaultState = new PSConfigItemState();
                    stateMap.put(key, currentConfigDefaultState);
                }

                if (defaultConfigItem != null && defaultConfigItem.defaultsItemState != null) {
                    fixState(currentConfigDefaultState, defaultConfigItem.defaultsItemState);
                }

                // Runs after the config defaults, so it only fills what those left unset; when no
                // manager default was set, fixState returns without change.
                fixState(currentConfigDefaultState, this.getDefaultConfigItemState());

                for (PSConfigItemState.ITEM_STATE otherKey : allOtherStates) {
                    if (otherKey != null) {
                        PSConfigItemState otherState = stateMap.get(otherKey);
                        if (otherState != null) {
                            fixState(otherState, currentConfigDefaultState);
                        }
                    }
                }
            }
        }
    }

    /*
    START Interface implementation
     */

    @Override
    public boolean allowScreenshots() {
        // Reads mConfig directly, so no configuration is created; false when none is set.
        if (mConfig != null) {
            return mConfig.allowScreenshots();
        }
        return false;
    }

    @Override
    public void applyFlatDesign(boolean set) {
        try {
            // getReaderSettings attaches a settings object when one is missing; the catch covers
            // failures along that chain and logs the value that was requested.
            getReaderSettings().isFlatDesign = set;
        } catch (Exception ex) {
            logConfigError("reader navbar setIsFlatDesign", "" + set);
        }
    }

    @Override
    public void disableNativeShare(boolean set) {
        try {
            getReaderSettings().disableNativeShare = set;
        } catch (Exception ex) {
            logConfigError("reader navbar disableNativeShare", "" + set);
        }
    }

    @Override
    public PSAdvert getAdvert() {
        if (getReaderSettings() != null) {
            // getReaderSettings is called again here, returning the same attached object when the
            // reader is stored in the config.
            return getReaderSettings().advert;
        }
        return null;
    }

    @Override
    public PSConfigNavigationBar getArticleNavBarConfig() {
        PSConfigGenericView articlesConfig = getArticles();
        if (articlesConfig != null) {
            // The header is returned as stored and may be null; the new empty bar is used only
            // when the articles branch is missing.
            return articlesConfig.header;
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public PSRadiusStyle getArticleNavBarFooterRadius() {
        try {
            // The setting lookup runs up to three times, each walking the article footer chain
            // again.
            if (getArticleNavBarFooterSetting() != null && getArticleNavBarFooterSetting().radiusStyle != null)
                return getArticleNavBarFooterSetting().radiusStyle;
        } catch (Exception e) {
            logConfigError("getArticleNavBarFooterRadius ", e.getMessage());
        }
        return null;
    }

    /**
     * Falls back to the settings of a newly built PSConfig, which this manager does not hold, so a
     * radius written to it through setArticleNavBarFooterRadius is not seen by later reads. A null
     * anywhere in that fallback chain throws, and the callers catch it.
     */
    protected PSConfigNavigationBarSettings getArticleNavBarFooterSetting() {
        if (getArticles() != null && getArticles().footer != null && getArticles().footer.settings != null)
            return getArticles().footer.settings;
        else
            return new PSConfig().articles.footer.settings;
    }

    @Override
    public PSRadiusStyle getArticleNavBarHeaderRadius() {
        try {
            if (getArticleNavBarHeaderSetting() != null && getArticleNavBarHeaderSetting().radiusStyle != null)
                return getArticleNavBarHeaderSetting().radiusStyle;
        } catch (Exception e) {
            logConfigError("getArticleNavBarHeaderRadius ", e.getMessage());
        }
        return null;
    }

    /**
     * Same fallback rule as the footer variant, applied to the article header.
     */
    protected PSConfigNavigationBarSettings getArticleNavBarHeaderSetting() {
        if (getArticles() != null && getArticles().header != null && getArticles().header.settings != null)
            return getArticles().header.settings;
        else
            return new PSConfig().articles.header.settings;
    }

    @Override
    public PSConfigNavigationBarItems getArticleNavBarItems() {
        // getArticleNavBarConfig can return a null header, which this check turns into an empty
        // items object.
        PSConfigNavigationBar articleNavBar = getArticleNavBarConfig();
        if (articleNavBar != null) {
            return articleNavBar.items;
        }
        return new PSConfigNavigationBarItems();
    }

    @Override
    public PSConfigGenericReaderSettings getArticleSettings() {
        PSConfigGenericReader articlesConfig = getArticles();
        if (articlesConfig != null && articlesConfig.settings != null) {
            return articlesConfig.getSettings();
        }
        return new PSConfigGenericReaderSettings();
    }

    @Override
    public PSConfigGenericReader getArticles() {
        // Returns mConfig.articles as stored, which may itself be null; callers such as
        // getArticleNavBarConfig treat null as missing.
        if (mConfig != null) {
            return mConfig.articles;
        }
        return new PSConfigGenericReader();
    }

    @Override
    public PSConfigFloatingMenu getArticlesFloatingMenu() {
        PSConfigGenericView articlesConfig = getArticles();
        if (articlesConfig != null) {
            return articlesConfig.floatingMenu;
        }
        return new PSConfigFloatingMenu();
    }

    @Override
    public PSConfigNavigationBar getArticlesNavigationBar() {
        if (mConfig != null) {
            // Unlike getArticleNavBarConfig, this also replaces a null header with a new empty
            // bar.
            PSConfigGenericView config = mConfig.getArticles();
            if (config != null && config.header != null) {
                return config.header;
            }
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public PSConfig getConfig() {
        // Lazy creation means any path through getConfig, including getReader and every reader
        // settings getter and setter, leaves mConfig non-null afterwards.
        if (mConfig == null) {
            mConfig = new PSConfig();
        }
        return mConfig;
    }

    @Override
    public PSConfigItemState getDefaultConfigItemState() {
        return mDefaultConfigItemState;
    }

    @Override
    public EditionState getEditionState() {
        return mEditionState;
    }

    @Override
    public boolean getFlatDesign() {
        try {
            return getReaderSettings().isFlatDesign;
        } catch (Exception ex) {
            logConfigError("reader navbar setIsFlatDesign", "false");
        }
        return false;
    }

    @Override
    public PSConfigMenu getMenu() {
        if (mConfig != null && mConfig.reader != null) {
            return mConfig.reader.menu;
        }
        // With no config or no reader, a floating menu is returned in place of the plain menu type.
        return new PSConfigFloatingMenu();
    }

    @Override
    public List<PSConfigItem> getMenuItems() {
        // The nested items list is returned as stored, so it may be null when the items object
        // holds none.
        PSConfigMenu menu = getMenu();
        if (menu != null && menu.items != null) {
            return menu.items.items;
        }
        return new ArrayList<PSConfigItem>();
    }

    @Override
    public PSConfigGenericReader getReader() {
        // getConfig never returns null, so only the reader check matters; a missing reader yields
        // a new reader that is not stored in the config, so settings written to it are not kept.
        PSConfig config = getConfig();
        if (config != null && config.reader != null) {
            return config.reader;
        }
        return new PSConfigGenericReader();
    }

    @Override
    public int getReaderAutoHideNavBars() {
        try {
            return getReaderSettings().autoHideNavBars;
        } catch (Exception ex) {
            logConfigError("reader navbar overlay mode", "false");
        }
        // -999 is the result only when the settings lookup throws.
        return -999;
    }

    @Override
    public boolean getReaderAutoHideNavBarsOnPinchToZoom() {
        try {
            return getReaderSettings().hideNavbarOnPinchToZoom;
        } catch (Exception ex) {
            logConfigError("reader hide Navbar On Pinch To Zoom mode", "false");
        }
        return false;
    }

    @Override
    public String getReaderBackgroundColor() {
        String color = "#000000";
        try {
            PSConfigGenericReaderSettings settings = getReaderSettings();
            // Throws for a missing or invalid color, keeping the default
            Color.parseColor(settings.backgroundColor);

            // Reached only after parsing succeeds: "#FF8800" is returned as given, while "#12"
            // throws and the result stays "#000000". The stored string is returned, not a
            // normalised form.
            color = settings.backgroundColor;
        } catch (Exception ex) {
            Log.e(TAG, "getReaderBackgroundColor: invalid color - reader background, defaulting to " + color);
        }

        return color;
    }

    @Override
    public PSConfigFloatingMenu getReaderFloatingMenu() {
        PSConfigGenericView readerConfig = getReader();
        // getReader never returns null, so the fallback below is not reached through this path.
        if (readerConfig != null) {
            return readerConfig.getFloatingMenu();
        }
        return new PSConfigFloatingMenu();
    }

    @Override
    public PSConfigNavigationBar getReaderFooter() {
        PSConfigGenericView readerConfig = getReader();
        if (readerConfig != null) {
            return readerConfig.getFooter();
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public boolean getReaderMagazineMode() {

        try {
            if (mConfig != null) {
                // A null reader or settings throws here and is caught, giving false.
                return mConfig.getReader().getSettings().magazineMode;
            }
        } catch (Exception ex) {
            logConfigError("reader magazine mode", "false");
        }
        return false;
    }

    @Override
    public PSConfigNavigationBar getReaderNavBarConfig() {
        if (mConfig != null && mConfig.reader != null) {
            // The header is returned as stored and may be null; the empty bar covers only a
            // missing config or reader.
            return mConfig.reader.header;
        }
        return new PSConfigNavigationBar();
    }

    @Override
    public PSRadiusStyle getReaderNavBarFooterRadius() {
        try {
            if (getReaderNavBarFooterSetting() != null && getReaderNavBarFooterSetting().radiusStyle != null)
                return getReaderNavBarFooterSetting().radiusStyle;
        } catch (Exception e) {
            logConfigError("getReaderNavBarFooterRadius ", e.getMessage());
        }
        return null;
    }

    protected PSConfigNavigationBarSettings getReaderNavBarFooterSetting() {
        // Same fallback rule as the article settings, applied to the reader footer.
        if (getConfig() != null && getConfig().reader != null && getConfig().reader.footer != null && getConfig().reader.footer.settings != null)
            return getConfig().reader.footer.settings;
        else
            return new PSConfig().reader.footer.settings;
    }

    @Override
    public PSRadiusStyle getReaderNavBarHeaderRadius() {
        try {
            if (getReaderNavBarHeaderSetting() != null && getReaderNavBarHeaderSetting().radiusStyle != null)
                return getReaderNavBarHeaderSetting().radiusStyle;
        } catch (Exception e) {
            logConfigError("getReaderNavBarHeaderRadius ", e.getMessage());
        }
        return null;
    }

    protected PSConfigNavigationBarSettings getReaderNavBarHeaderSetting() {
        if (getConfig() != null && getConfig().reader != null && getConfig().reader.header != null && getConfig().reader.header.settings != null)
            return getConfig().reader.header.settings;
        else
            return new PSConfig().reader.header.settings;
    }

    @Override
    public PSConfigNavigationBarItems getReaderNavBarItems() {
        PSConfigNavigationBar readerNavBar = getReaderNavBarConfig();
        if (readerNavBar != null) {
            return readerNavBar.items;
        }
        return new PSConfigNavigationBarItems();
    }

    @Override
    public boolean getReaderNavbarOverlayMode() {
        try {
            return getReaderSettings().navbarOverlayMode;
        } catch (Exception e) {
            logConfigError("reader navbar overlay mode", "false");
        }
        return false;
    }

    @Override
    public PSConfigGenericReaderSettings getReaderSettings() {
        // getReader never returns null, so reader can be dereferenced directly.
        PSConfigGenericView reader = getReader();
        try {
            if (reader.settings == null)
                reader.settings = new PSConfigGenericReaderSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast sits outside the try, so a settings object of another type throws
        // ClassCastException to the caller.
        return (PSConfigGenericReaderSettings) reader.settings;

    }

    @Override
    public String getUniqueId() {
        // The reader's own uniqueId takes precedence over the one in its settings;
        // TextUtils.isEmpty treats null and "" alike, so an empty id falls through, and null is
        // returned when neither is set.
        PSConfigGenericReader reader = getReader();

        if (reader != null) {
            String id = reader.uniqueId;
            if (!TextUtils.isEmpty(id)) {
                return id;
            }

            PSConfigGenericReaderSettings settings = reader.getSettings();
            if (settings != null && !TextUtils.isEmpty(settings.uniqueId)) {
                return settings.uniqueId;
            }
        }

        return null;
    }

    @Override
    public boolean getUsePageDisplayName() {
        if (mConfig != null) {
            return mConfig.usePageDisplayName;
        }
        return false;
    }

    @Override
    public boolean getUseSectionPageNumbering() {
        if (mConfig != null) {
            return mConfig.useSectionPageNumbering;
        }
        return false;
    }

    @Override
    public boolean isRightToLeft() {
        if (mConfig != null) {
            return mConfig.isRightToLeft();
        }
        return false;
    }

    @Override
    public void setAdvert(PSAdvert advert) {
        if (getReaderSettings() != null) {
            getReaderSettings().advert = advert;
        }
    }

    @Override
    public void setAllowScreenshots(boolean allow) {
        // A later setConfig replaces mConfig entirely, so flags set here before it are discarded.
        if (mConfig == null) {
            mConfig = new PSConfig();
        }
        mConfig.allowScreenshots = allow;
    }

    @Override
    public void setArticleNavBarFooterRadius(PSRadiusStyle radiusStyle) {
        try {
            if (getArticleNavBarFooterSetting() != null) {
                getArticleNavBarFooterSetting().radiusStyle = radiusStyle;
            }
        } catch (Exception ex) {
            logConfigError("setArticleNavBarFooterRadius ", ex.getMessage());
        }
    }

    @Override
    public void setArticleNavBarHeaderRadius(PSRadiusStyle radiusStyle) {
        try {
            if (getArticleNavBarHeaderSetting() != null) {
                getArticleNavBarHeaderSetting().radiusStyle = radiusStyle;
            }
        } catch (Exception ex) {
            logConfigError("setArticleNavBarHeaderRadius ", ex.getMessage());
        }
    }

    @Override
    public void setConfig(PSConfig config) {
        // A null argument is ignored and the current configuration stays in place.
        if (config != null) {
            mConfig = config;

            PSConfigDefaults defaultConfigItem = null;
            if (config.defaults != null) {
                defaultConfigItem = config.defaults;
            }

            if (config.reader != null) {
                // Header items are split into left, middle and right lists, each repaired
                // separately with the same defaults.
                if (mConfig.reader.header != null && mConfig.reader.header.items != null) {
                    List<PSConfigItem> items = mConfig.reader.header.items.left;
                    tryFixStates(items, defaultConfigItem);

                    items = mConfig.reader.header.items.middle;
                    tryFixStates(items, defaultConfigItem);

                    items = mConfig.reader.header.items.right;
                    tryFixStates(items, defaultConfigItem);
                }
                // Menu and floating menu items are repaired only when their item lists exist.
                if (mConfig.reader.menu != null && mConfig.reader.menu.items != null && mConfig.reader.menu.items.items != null) {
                    List<PSConfigItem> items = mConfig.reader.menu.items.items;
                    tryFixStates(items, defaultConfigItem);
                }

                if (mConfig.reader.floatingMenu != null && mConfig.reader.floatingMenu.items != null && mConfig.reader.floatingMenu.items.items != null) {
                    List<PSConfigItem> items = mConfig.reader.floatingMenu.items.items;
                    tryFixStates(items, defaultConfigItem);
                }
            }
        }


    }

    @Override
    public void setDefaultConfigItemState(PSConfigItemState state) {
        // Only applied during setConfig; setting it afterwards does not update items already
        // stored.
        mDefaultConfigItemState = state;
    }

    @Override
    public void setHtmlDataParserSelectors(String dataParserSelectors) {
        // getArticleSettings returns a new object when the articles or their settings are missing,
        // so the selectors are then not stored.
        if (getArticleSettings() != null) {
            getArticleSettings().htmlDataParserSelectors = dataParserSelectors;
        }
    }

    @Override
    public void setIsRightToLeft(boolean isRTL) {
        if (mConfig == null) {
            mConfig = new PSConfig();
        }
        mConfig.isRightToLeft = isRTL;
    }

    @Override
    public void setReaderAutoHideNavBars(int autoHideNavBars) {
        // These reader setters have no try block; they rely on getReaderSettings returning an
        // object, which it attaches to the reader when missing.
        getReaderSettings().autoHideNavBars = autoHideNavBars;
    }

    @Override
    public void setReaderAutoHideNavBarsOnPinchToZoom(boolean hideNavbarOnPinchToZoom) {
        getReaderSettings().hideNavbarOnPinchToZoom = hideNavbarOnPinchToZoom;
    }

    @Override
    public void setReaderMagazineMode(boolean enable) {
        getReaderSettings().magazineMode = enable;
    }

    @Override
    public void setReaderNavBarFooterRadius(PSRadiusStyle radiusStyle) {
        try {
            if (getReaderNavBarFooterSetting() != null) {
                getReaderNavBarFooterSetting().radiusStyle = radiusStyle;
            }
        } catch (Exception ex) {
            logConfigError("setReaderNavBarFooterRadius ", ex.getMessage());
        }
    }

    @Override
    public void setReaderNavBarHeaderRadius(PSRadiusStyle radiusStyle) {
        try {
            if (getReaderNavBarHeaderSetting() != null) {
                getReaderNavBarHeaderSetting().radiusStyle = radiusStyle;
            }
        } catch (Exception ex) {
            logConfigError("setReaderNavBarHeaderRadius ", ex.getMessage());
        }
    }

    @Override
    public void setReaderNavbarOverlayMode(boolean enable) {
        getReaderSettings().navbarOverlayMode = enable;
    }

    @Override
    public void setShowToasts(boolean showToasts) {
        // getConfig creates an empty configuration if none exists, so the flag always has
        // somewhere to go.
        getConfig().showToasts = showToasts;
    }

    @Override
    public boolean shouldShowSearchSuggestions() {
        // Reads mConfig without creating it; false when any link in the chain is missing.
        if (mConfig != null && mConfig.getReader() != null && mConfig.getReader().getSettings() != null) {
            return mConfig.getReader().getSettings().showSearchSuggestions;
        }
        return false;
    }

    @Override
    public boolean shouldShowToasts() {
        if (mConfig != null) {
            return mConfig.showToasts;
        }
        // Toasts default to shown when no configuration exists, unlike the other flags here, which
        // default to false.
        return true;
    }
}
