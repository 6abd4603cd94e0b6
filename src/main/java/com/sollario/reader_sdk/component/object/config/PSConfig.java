package com.sollario.reader_sdk.component.object.config;

import java.util.ArrayList;

import com.sollario.reader_sdk.component.object.content.BaseContent;

/**
 * The app's config: the reader, articles, archive and bookmarks screens and the global flags. It
 * is content, so its url (or content dir, for a local file) tells where it came from.
 */
public class PSConfig extends BaseContent {

    public PSConfigGenericReader reader;
    public PSConfigGenericReader articles;
    public PSConfigGenericView archive;
    public PSConfigGenericView bookmarks;
    public PSConfigDefaults defaults;
    public boolean allowScreenshots;
    public boolean isRightToLeft;
    public boolean usePageDisplayName;
    public boolean useSectionPageNumbering;
    public boolean showToasts;

    /**
     * The reader and the articles start with a header and a footer that have settings, so their
     * settings can be read (and written) without null checks.
     */
    public PSConfig() {
        reader = newReader();
        articles = newReader();
    }

    private static PSConfigGenericReader newReader() {
        PSConfigGenericReader view = new PSConfigGenericReader();
        view.header = new PSConfigNavigationBar();
        view.header.settings = new PSConfigNavigationBarSettings();
        view.footer = new PSConfigNavigationBar();
        view.footer.settings = new PSConfigNavigationBarSettings();
        return view;
    }

    /**
     * The config belongs to no other content.
     */
    @Override
    public String getParentId() {
        return null;
    }

    public boolean allowScreenshots() {
        return allowScreenshots;
    }

    public boolean isRightToLeft() {
        return isRightToLeft;
    }

    public PSConfigGenericReader getReader() {
        return reader;
    }

    public PSConfigGenericReader getArticles() {
        return articles;
    }

    public PSConfigGenericView getBookmarks() {
        return bookmarks;
    }

    /**
     * Images of every screen, reader first. Null only if an exception is caught.
     */
    public ArrayList<String> getCachableImages(){

        try {
            ArrayList<String> returnValue = new ArrayList<String>();

            PSConfigGenericView[] views = {reader, articles, archive, bookmarks};
            for (PSConfigGenericView view : views) {
                ArrayList<String> cachable = view != null ? view.getCachableImages() : null;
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
}
