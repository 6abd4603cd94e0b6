/*
 * Tests the config manager's answers with no config set, and after a JSON config is parsed through
 * the parser manager and handed to it. Each test builds its own manager, so no state carries from
 * one test to the next. CONFIG feeds most tests. The item-state test sets a manager-level default
 * state before calling setConfig, and its assertions rely on that default being merged into the
 * nav bar items' states. The assertions also fix the order in which values win: the item's own
 * value first, then the config's defaults, then the manager default.
 */
package com.sollario.reader_sdk.component.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.component.parser.config.ConfigParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config manager's answers, from a config parsed as the content manager parses it, and without one. */
@RunWith(RobolectricTestRunner.class)
public class PSConfigManagerTest {

    /**
     * Top-level flags, a defaults block for item states, and a reader block holding settings, a
     * header nav bar with left, middle and right item lists, and a menu. The close item has
     * DEFAULT and ACTIVE states, while the search item has only ACTIVE, so the tests can check how
     * missing states and fields get filled in.
     */
    private static final String CONFIG = "{"
            + "\"isRightToLeft\": true, \"showToasts\": false,"
            + "\"defaults\": {\"defaultsItemState\": {\"textColor\": \"#FFFFFF\", \"fontSize\": 14}},"
            + "\"reader\": {\"uniqueId\": \"sample-daily\","
            + "  \"settings\": {\"backgroundColor\": \"#303030\", \"showPrevNextBtns\": true},"
            + "  \"header\": {\"items\": {\"left\": [{\"mGuid\": \"close\", \"states\": {"
            + "    \"DEFAULT\": {\"label\": \"Close\", \"fontSize\": 18},"
            + "    \"ACTIVE\": {\"textColor\": \"#FF0000\"}}}],"
            + "    \"middle\": [],"
            + "    \"right\": [{\"mGuid\": \"search\", \"states\": {\"ACTIVE\": {\"label\": \"Search\"}}}]}},"
            + "  \"menu\": {\"items\": {\"items\": [{\"mGuid\": \"bookmarks\"}]}}}"
            + "}";

    /**
     * The result is cast to PSConfig, so a parse that yields another type fails here with a
     * ClassCastException.
     */
    private static PSConfig parse(String json) {
        return (PSConfig) new PSParserManager().parse(new ConfigParser(), json, null);
    }

    @Test
    public void withoutAConfigTheAnswersAreTheDefaults() {
        PSConfigManager manager = new PSConfigManager();

        // With no config the answers are fixed: toasts are shown, layout is left to right,
        // screenshots are refused, the menu is an empty list rather than null, and the unique id
        // is null.
        assertTrue(manager.shouldShowToasts());
        assertFalse(manager.isRightToLeft());
        assertFalse(manager.allowScreenshots());
        assertTrue(manager.getMenuItems().isEmpty());
        assertNull(manager.getUniqueId());
        // The background comes back as a colour string, not as a parsed int.
        assertEquals("#000000", manager.getReaderBackgroundColor());
        // the reader settings are made on demand and stay, so a setter writes through
        manager.setReaderMagazineMode(true);
        assertTrue(manager.getReaderSettings().magazineMode);
    }

    @Test
    public void aParsedConfigGivesItsValues() {
        PSConfigManager manager = new PSConfigManager();
        PSConfig config = parse(CONFIG);
        manager.setConfig(config);

        // The manager hands back the very instance it was given.
        assertSame(config, manager.getConfig());
        assertEquals("sample-daily", manager.getUniqueId());
        assertTrue(manager.isRightToLeft());
        assertFalse(manager.shouldShowToasts());
        assertEquals("#303030", manager.getReaderBackgroundColor());
        assertTrue(manager.getReaderSettings().showPrevNextBtns);
        assertEquals("bookmarks", manager.getMenuItems().get(0).mGuid);
        assertEquals("close", manager.getReaderNavBarItems().left.get(0).mGuid);

        // A null config is ignored, so the previous config stays in place.
        manager.setConfig(null);
        assertSame(config, manager.getConfig());
    }

    @Test
    public void aConfigWithoutAReaderGivesAnEmptyMenuAndNavBar() {
        PSConfigManager manager = new PSConfigManager();
        // A null reader section leaves a config without a reader.
        manager.setConfig(parse("{\"isRightToLeft\": true, \"reader\": null}"));

        // Even without a reader the menu is an empty list, and the nav bar config exists while its
        // items are null.
        assertTrue(manager.getMenuItems().isEmpty());
        assertNotNull(manager.getReaderNavBarConfig());
        assertNull(manager.getReaderNavBarItems());
    }

    @Test
    public void itemStatesAreFilledFromTheConfigDefaultsThenTheManagerDefaultThenTheirOwnDefaultState() {
        PSConfigManager manager = new PSConfigManager();
        PSConfigItemState managerDefault = (PSConfigItemState) new PSParserManager().parse(
                new ConfigItemStateParser(), "{\"textColor\": \"#000000\", \"fontStyle\": 1, \"size\": 40}", null);
        // The manager default is set before setConfig, because these assertions expect it to be
        // merged into the states that setConfig brings in.
        manager.setDefaultConfigItemState(managerDefault);
        manager.setConfig(parse(CONFIG));

        PSConfigItem close = manager.getReaderNavBarItems().left.get(0);
        PSConfigItemState closeDefault = close.getStates().get(ITEM_STATE.DEFAULT);
        // The close item's DEFAULT state has no text colour, so the config's defaults (white) win
        // over the manager default (#000000).
        assertEquals(Color.WHITE, closeDefault.textColor);   // the config's defaults win
        assertEquals(18, closeDefault.fontSize);              // the item's own value stays
        // fontStyle and size appear only in the manager default, so 1 and 40 come from it.
        assertEquals(1, closeDefault.fontStyle);              // the manager default fills the rest
        assertEquals(40, closeDefault.size);

        PSConfigItemState closeActive = close.getStates().get(ITEM_STATE.ACTIVE);
        assertEquals(Color.RED, closeActive.textColor);
        // ACTIVE sets only its text colour; its font size of 18 comes from the item's DEFAULT
        // state, not from the config's 14, so a state falls back to its own item first.
        assertEquals(18, closeActive.fontSize);               // from the item's DEFAULT state
        assertEquals("Close", closeDefault.label);
        assertNull(closeActive.label);                        // labels are not inherited

        // an item without a DEFAULT state gets one
        PSConfigItemState searchDefault = manager.getReaderNavBarItems().right.get(0).getStates().get(ITEM_STATE.DEFAULT);
        // Search had no DEFAULT state, so the one made for it takes its font size of 14 from the
        // config's defaults.
        assertEquals(14, searchDefault.fontSize);
    }

    @Test
    public void anInvalidBackgroundColourFallsBackToBlack() {
        PSConfigManager manager = new PSConfigManager();
        // "dark" is not a hex colour, and this config has no uniqueId.
        manager.setConfig(parse("{\"reader\": {\"settings\": {\"backgroundColor\": \"dark\"}}}"));

        assertEquals("#000000", manager.getReaderBackgroundColor());
        assertNull(manager.getUniqueId());
    }
}
