/*
 * Declares bookmark storage with two reading styles: one-shot queries that answer through
 * IContentManager listeners, and LiveData lists of ReaderPage for observers. Writes take a content
 * item, its PageCollection and the isBookmark switch, and report back through a completion
 * listener. The three openBookmarkedPage forms open a stored page either from a ReaderPage or from
 * its page id, edition guid and page type.
 */
package com.sollario.reader_sdk.component.bookmarks;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * Bookmarks and saved pages. isBookmark picks which of the two a call is about: true for a
 * bookmark, false for a saved (downloaded) page.
 */
public interface IBookmarkManager {

    void addBookmark(IContent content, PageCollection pageCollection, boolean isBookmark, IContentManager.IContentListener<IContent> completionListener);

    void removeBookmark(IContent content, PageCollection pageCollection, boolean isBookmark, IContentManager.IContentListener<IContent> completionListener);

    /**
     * Batch form of removeBookmark; the result is delivered as a list rather than as a single
     * item.
     */
    void removeBookmarks(List<IContent> bookmarks, PageCollection edition, boolean isBookmark, IContentManager.IContentListListener<List<IContent>> completionListener);

    void toggleBookmark(IContent content, PageCollection pageCollection, boolean isBookmark, IContentManager.IContentListener<IContent> listener);

    void getAllBookmarks(IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);

    /**
     * Takes the edition as a PageCollection; getBookmarksForEditionGuid takes only its guid.
     */
    void getBookmarksForEdition(PageCollection pageCollection, IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);

    void getBookmarksForEditionGuid(String guid, IContentManager.IContentListListener<List<? extends BaseReaderPage>> contentListener);

    LiveData<List<ReaderPage>> getLiveBookmarks();

    LiveData<List<ReaderPage>> getLiveBookmarksForEdition(PageCollection pageCollection);

    LiveData<List<ReaderPage>> getLiveBookmarksForEditionGuid(String guid);

    /**
     * The fullest open form: the launching and the current activity, the page's PageCollection,
     * and a listener for the reader load.
     */
    void openBookmarkedPage(AppCompatActivity launchActivity, AppCompatActivity currentActivity, ReaderPage readerPage, PageCollection pageCollection, ReaderLoadListener readerLoadListener);

    void openBookmarkedPage(AppCompatActivity launchActivity, ReaderPage readerPage);

    void openBookmarkedPage(AppCompatActivity launchActivity, String pageId, String editionGuid, String pageType);
}
