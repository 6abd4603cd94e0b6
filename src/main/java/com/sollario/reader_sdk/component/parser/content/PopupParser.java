package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

/**
 * Reads one item of an edition's popup list ("popovers") into a PopupPage: id, pageId (the page it
 * sits on), pageNum, displayName (headline), url (the article), thumbnailUrl.
 */
public class PopupParser extends BasicParser {

    private final String mEditionGuid;
    private final boolean mFromCache;
    private final boolean mFromZip;

    /**
     * For popups of this edition, read from the cache and/or a zip or not (a popup page holds no
     * publication id).
     */
    public PopupParser(String publicationId, String editionGuid, boolean fromCache, boolean fromZip) {
        mEditionGuid = editionGuid;
        mFromCache = fromCache;
        mFromZip = fromZip;
    }

    @Override
    public PopupPage parse(Object input) throws Exception {
        JSONObject json = toJsonObject(input);
        if (json == null) {
            return null;
        }
        PopupPage page = new PopupPage();
        page.setPageType("popup");
        ReaderEditionParser.readPage(page, json, mEditionGuid);
        page.setIsFromCache(mFromCache);
        page.setIsFromZip(mFromZip);
        return page;
    }
}
