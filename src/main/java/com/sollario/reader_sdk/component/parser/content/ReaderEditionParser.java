package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an edition JSON object into a ReaderEdition: id, publicationId, publicationName, name,
 * displayName, date (dd/MM/yyyy), url, zipUrl, popupListUrl, sections [{name, startPage}] and,
 * when pages are parsed (the default), pages [{id, pageId, iosPid, pageNum, displayName, url,
 * contentType, pageType, isEncrypted, thumbnailUrl}].
 */
public class ReaderEditionParser extends BasicParser {

    private Feed mFeed;
    private String mPublicationId;
    private boolean mParsePages = true;

    /**
     * For an edition fetched as this feed: the feed gives the id and url when the JSON has none,
     * its cached file (key, file name, directory) and its cache flags.
     */
    public ReaderEditionParser(Feed feed) {
        mFeed = feed;
    }

    /**
     * For an edition of this publication (empty: the JSON names it).
     */
    public ReaderEditionParser(String publicationId) {
        mPublicationId = publicationId;
    }

    public void setParsePages(boolean parsePages) {
        mParsePages = parsePages;
    }

    @Override
    public ReaderEdition parse(Object input) throws Exception {
        JSONObject json = toJsonObject(input);
        if (json == null) {
            return null;
        }
        ReaderEdition edition = new ReaderEdition();
        if (mFeed != null) {
            edition.setId(mFeed.getId());
            edition.setUrl(mFeed.getUrl());
            // the cached feed file is the stored edition's full path (the start-up clean-up keeps it while it exists)
            edition.setKey(mFeed.getKey());
            edition.setFileName(mFeed.getFileName());
            edition.setContentDir(mFeed.getContentDir());
            edition.setIsFromCache(mFeed.isFromCache());
            edition.setIsFromZip(mFeed.isFromZip());
        }
        edition.setPublicationId(mPublicationId);
        readContent(edition, json);
        if (json.has("publicationId")) edition.setPublicationId(json.optString("publicationId"));
        if (json.has("publicationName")) edition.setPublicationName(json.optString("publicationName"));
        if (json.has("name")) edition.setName(json.optString("name"));
        if (json.has("date")) edition.setDate(json.optString("date"));
        if (json.has("zipUrl")) edition.setZipUrl(json.optString("zipUrl"));
        if (json.has("popupListUrl")) edition.setPopupListUrl(json.optString("popupListUrl"));
        JSONArray sections = json.optJSONArray("sections");
        if (sections != null) {
            List<ReaderSection> list = new ArrayList<>();
            for (int i = 0; i < sections.length(); i++) {
                list.add(fill(new ReaderSection(), sections.getJSONObject(i)));
            }
            edition.setSections(list);
        }
        JSONArray pages = json.optJSONArray("pages");
        if (mParsePages && pages != null) {
            List<ReaderPage> list = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                ReaderPage page = new ReaderPage();
                page.setPageType("normal");
                readPage(page, pages.getJSONObject(i), edition.getId());
                page.setIsFromCache(edition.isFromCache());
                page.setIsFromZip(edition.isFromZip());
                list.add(page);
            }
            edition.setPages(list);
        }
        return edition;
    }

    /**
     * Reads the content keys and pageId, iosPid, pageNum, thumbnailUrl of a page (or popup) of the
     * edition.
     */
    static void readPage(BaseReaderPage page, JSONObject json, String editionGuid) {
        readContent(page, json);
        page.setEditionGuid(editionGuid);
        page.setPageId(json.optString("pageId", page.getId()));
        page.setIosPid(json.optString("iosPid", page.getPageId()));
        page.setPageNum(json.optInt("pageNum"));
        if (json.has("thumbnailUrl")) page.setThumbnailUrl(json.optString("thumbnailUrl"));
    }
}
