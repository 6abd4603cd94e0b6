package com.sollario.reader_sdk.component.parser.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads an article (an HTML document) into a PopupContentObject: the headline is its title, the
 * author and the parent page number come from its "author" and "page" meta tags, the image is its
 * first img, and the body is the whole document (shown in a WebView). The article's URL, taken
 * from the feed it was fetched as, is its share link. The id is left to the caller (the popup's).
 */
public class PopupContentParser extends BasicParser {

    private final Feed mFeed;

    public PopupContentParser(Feed feed) {
        mFeed = feed;
    }

    @Override
    public PopupContentObject parse(Object input) {
        if (input == null || TextUtils.isEmpty(input.toString())) {
            return null;
        }
        String url = mFeed != null ? mFeed.getUrl() : null;
        Document document = Jsoup.parse(input.toString(), url != null ? url : "");
        PopupContentObject content = new PopupContentObject();
        content.setBody(input.toString());
        content.setHeadline(document.title());
        Element author = document.selectFirst("meta[name=author]");
        if (author != null) {
            content.setAuthor(author.attr("content"));
        }
        Element page = document.selectFirst("meta[name=page]");
        if (page != null && page.attr("content").matches("\\d+")) {
            content.setParentPage(Integer.parseInt(page.attr("content")));
        }
        Element image = document.selectFirst("img[src]");
        if (image != null) {
            content.setImageUrl(image.absUrl("src"));
        }
        content.setUrl(url);
        content.setShareLink(url);
        if (mFeed != null) {
            content.setIsFromCache(mFeed.isFromCache());
            content.setIsFromZip(mFeed.isFromZip());
        }
        return content;
    }
}
