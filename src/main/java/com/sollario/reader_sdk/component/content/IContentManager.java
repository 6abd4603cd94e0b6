/*
 * Declares the content API the reader works through: each request names what it wants by edition
 * guid, page id, page number, page type or URL, optionally narrowed by a ContentOptions, and
 * answers through one of the nested listener types or a returned LiveData. Single objects come
 * back through IContentListener, whose type is bounded by IContent, while lists and other results
 * use IContentListListener. Reads, database writes, moves of cached files and deletions all share
 * this listener style. Apart from the LiveData getters, only the two guid lookups return a value
 * directly.
 */
package com.sollario.reader_sdk.component.content;

import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.listener.BaseListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.util.Date;
import java.util.List;

/**
 * Source of config, publications, editions, pages, popups and search results, from the network,
 * the cache or the content database. Results arrive through the listeners, usually on a worker
 * thread.
 */
public interface IContentManager {

    /**
     * Receives one piece of content.
     */
    interface IContentListener<T extends IContent> extends BaseListener {
        /**
         * T is bounded by IContent, so once erased, as in the raw IContentProgressListener below,
         * this method takes an IContent.
         */
        void deliverContent(T content);
    }

    /**
     * Receives a list (or any other non-content result).
     */
    interface IContentListListener<T> extends BaseListener {
        /**
         * T has no bound here, which is what lets this listener carry List results such as the
         * lists of editions, pages, zones and search results below.
         */
        void deliverContent(T content);
    }

    /**
     * A content listener that is also told the progress of a download. Raw on purpose: it is
     * handed to methods that take an IContentListener of any content type.
     */
    @SuppressWarnings("rawtypes")
    interface IContentProgressListener extends IContentListener {
        /**
         * Same shape as IDownloadsManager.IDownloaderWithProgressListener.progressUpdate, without
         * the request argument.
         */
        void progressUpdate(String key, int percentage, PSDownloadState state);
    }

    // ---- Config
    /** Loads the config from the URL (http, content:, file: or file:///android_asset/), by default from the endpoint manager. */
    void getConfig(IContentListener<PSConfig> contentListener);

    /**
     * Overload for a config address held as a String; the Uri overload below takes the same
     * address already parsed.
     */
    void getConfig(String configUrl, IContentListener<PSConfig> contentListener);

    void getConfig(Uri configUri, IContentListener<PSConfig> contentListener);

    /** Fetches the config's http images into the cache. */
    void cacheConfigResources(PSConfig config, CompleteFailedListener successListener);

    // ---- Publications and zones
    /** The editions of a publication (options: uniqueId, date "yyyy" or a month, count, downloaded). */
    void getPublication(ContentOptions contentOptions, IContentListener<ReaderPublication> contentListener);

    /**
     * Two ways to name the zones request: a ContentOptions, or the publication guid and date that
     * IEndpointManager.getZonesEndpoint also takes.
     */
    void getZones(ContentOptions contentOptions, IContentListListener<List<ReaderPublication>> contentListener);

    void getZones(String pubguid, Date date, IContentListListener<List<ReaderPublication>> contentListener);

    // ---- Editions
    /** The edition, from the cache when it is downloaded, else from its endpoint; kept in the database. */
    void getEdition(String editionGuid, ContentOptions options, IContentListener<PageCollection> listener);

    /**
     * getEdition comes as guid alone, guid with a page type, or guid with a ContentOptions; a bare
     * null as the second argument of a three-argument form does not compile, since both String and
     * ContentOptions match, so it has to be cast to pick one.
     */
    void getEdition(String editionGuid, IContentListener<PageCollection> contentListener);

    void getEdition(String editionGuid, String pageType, IContentListener<PageCollection> listener);

    /**
     * Takes an edition the caller already holds rather than a guid, and answers with a
     * PageCollection through the listener.
     */
    void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> contentListener);

    /**
     * Unlike the listener methods, LiveData hands values to its observers on the main thread and
     * only while their lifecycle is active; the wildcard means an observer reads each value as a
     * PageCollection.
     */
    LiveData<? extends PageCollection> getLiveEdition(String editionGuid, ContentOptions contentOptions);

    LiveData<? extends PageCollection> getDistinctLiveEdition(String editionGuid, ContentOptions contentOptions);

    <T extends IContent> void getEditionListFromDb(List<String> editionGuids, Boolean downloadedOnly, IContentListListener<List<T>> listener);

    /**
     * The generic form lets the caller choose the element type T of the delivered list, while
     * these overloads fix it to PageCollection; downloadedOnly is a boxed Boolean, so null is
     * accepted here.
     */
    void getEditionListFromDb(Boolean downloadedOnly, IContentListListener<List<PageCollection>> listener);

    void getEditionListFromDb(IContentListListener<List<PageCollection>> listener);

    void getEditionListFromDb(List<String> editionGuids, IContentListListener<List<PageCollection>> listener);

    /**
     * hasEdition answers with a PageCollection rather than a boolean, and hasEditions answers for
     * several guids with a single list.
     */
    void hasEdition(String editionGuid, IContentListener<PageCollection> listener);

    void hasEditions(List<String> editionGuids, IContentListListener<List<? extends PageCollection>> listener);

    /**
     * These two lookups return their value directly instead of through a listener, so the call
     * runs on the caller's thread for as long as the implementation takes.
     */
    String getPopupListUrlForEditionGuid(String editionGuid);

    String getPubGuidForEditionGuid(String editionGuid);

    // ---- Pages
    void getFirstPage(String editionGuid, ContentOptions options, IContentListener<BaseReaderPage> listener);

    /**
     * Plural counterpart of getFirstPage: one list of pages for several edition guids.
     */
    void getFirstPageList(List<String> editionGuids, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    /**
     * As with getEdition, a bare null second argument to the three-argument getPageList,
     * getPageListFeed, getPageListFromEndpoint or getLivePageList is ambiguous between
     * ContentOptions and String pageType.
     */
    void getPageList(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    void getPageList(String editionGuid, IContentListListener<List<? extends BaseReaderPage>> listener);

    void getPageList(String editionGuid, String pageType, IContentListListener<List<? extends BaseReaderPage>> listener);

    /**
     * The Feed variants take the same arguments as getPageList but deliver one Feed object through
     * an IContentListener, not a list.
     */
    void getPageListFeed(String editionGuid, ContentOptions options, IContentListener<Feed> listener);

    void getPageListFeed(String editionGuid, IContentListener<Feed> listener);

    void getPageListFeed(String editionGuid, String pageType, IContentListener<Feed> listener);

    /**
     * Several-guid and one-guid forms of the page list read from the database.
     */
    void getPageListFromDb(List<String> editionGuids, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    void getPageListFromDb(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    void getPageListFromEndpoint(String editionGuid, ContentOptions opts, IContentListListener<List<? extends BaseReaderPage>> listener);

    void getPageListFromEndpoint(String editionGuid, String pageType, IContentListListener<List<? extends BaseReaderPage>> listener);

    /**
     * getPageFromDb overloads tell pageId (String) from pageNum (int) by type, so (guid, "3") asks
     * for page id "3" and (guid, 3) for page number 3; the form with ContentOptions alone names
     * the page entirely through the options.
     */
    void getPageFromDb(ContentOptions options, IContentListener<BaseReaderPage> listener);

    void getPageFromDb(String editionGuid, ContentOptions options, IContentListener<BaseReaderPage> listener);

    void getPageFromDb(String editionGuid, String pageId, IContentListener<BaseReaderPage> listener);

    void getPageFromDb(String editionGuid, int pageNum, IContentListener<BaseReaderPage> listener);

    void getPageFromDb(String editionGuid, int pageNum, String pageType, IContentListener<BaseReaderPage> listener);

    void getPageFromDb(String pageId, IContentListener<BaseReaderPage> listener);

    /**
     * getLivePage overloads mirror getPageFromDb but return a LiveData of ReaderPage instead of
     * using a listener; (guid, ContentOptions) and (guid, String pageId) again make a bare null
     * second argument ambiguous.
     */
    LiveData<ReaderPage> getLivePage(ContentOptions options);

    LiveData<ReaderPage> getLivePage(String editionGuid, ContentOptions options);

    LiveData<ReaderPage> getLivePage(String editionGuid, String pageId);

    /**
     * pageType comes before pageNum here, while getPageFromDb takes it after.
     */
    LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, int pageNum);

    LiveData<ReaderPage> getLivePage(String editionGuid, int pageNum);

    LiveData<ReaderPage> getLivePage(String pageId);

    LiveData<List<ReaderPage>> getLivePageList(String editionGuid);

    LiveData<List<ReaderPage>> getLivePageList(String editionGuid, ContentOptions options);

    LiveData<List<ReaderPage>> getLivePageList(String editionGuid, String pageType);

    /**
     * getLivePageListFromDb has one-argument forms for a Boolean and for a String, so a lone null
     * does not compile; the two-argument forms likewise clash on null between Boolean,
     * ContentOptions and String.
     */
    LiveData<List<ReaderPage>> getLivePageListFromDb(Boolean bookmarked);

    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid);

    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, Boolean bookmarked);

    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, ContentOptions options);

    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, String pageType);

    LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, String pageType, Boolean bookmarks);

    /**
     * Its flag is a primitive boolean, so it cannot be null as the Boolean flags of the other
     * page-list reads can.
     */
    LiveData<List<ReaderPage>> getLivePageListOfAllEditionsFromDb(String pageType, boolean isBookmarked);

    // ---- Page and popup content
    void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> contentListener);

    /**
     * SimpleContent<?> gives the caller no static type for SimpleContent's type argument.
     */
    void getPageContent(BaseReaderPage page, String pageType, IContentListener<SimpleContent<?>> listener);

    void getPopupContent(BaseReaderPage page, IContentListener<SimpleContent<?>> contentListener);

    /**
     * Same page argument as getPopupContent, but the result is typed as PopupContentObject.
     */
    void getPopupContentObject(BaseReaderPage page, IContentListener<PopupContentObject> contentListener);

    // ---- Raw fetches
    void getFeed(String url, ContentOptions options, IContentListener<Feed> contentListener);

    void getFeed(String url, IContentListener<Feed> contentListener);

    void getBytesFromUrl(String url, ContentOptions options, IContentListener<ByteContent> contentListener);

    void getBytesFromUrl(String url, IContentListener<ByteContent> contentListener);

    void getImage(String url, ContentOptions options, IContentListener<ByteContent> contentListener);

    void getImage(String url, IContentListener<ByteContent> listener);

    /** A zip as a big download; progress reaches an IContentProgressListener. */
    void getZip(String url, ContentOptions options, IContentListener<ByteContent> contentListener);

    /**
     * The listener is a raw IContentListener, so an IContentProgressListener, itself raw, is
     * passed without an unchecked conversion.
     */
    void getZip(String url, IContentListener contentListener);

    /** Cancels the download of the URL. */
    void cancel(String url);

    // ---- Search
    void getSearchResults(String endpoint, IContentListListener<List<SearchResult>> contentListener);

    /**
     * These parameters are the ones IEndpointManager.getSearchEndpoint takes; the one-String form
     * takes an endpoint URL instead.
     */
    void getSearchResults(String phrase, String pubguid, boolean isClient, IContentListListener<List<SearchResult>> listListener);

    // ---- Database writes
    void insertEdition(PageCollection edition, IContentListener<PageCollection> contentListener);

    void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener);

    void insertPages(List<BaseReaderPage> pages, String pageType, IContentListListener<? extends BaseReaderPage> contentListener);

    void updateEdition(PageCollection edition, IContentListener<PageCollection> contentListener);

    void updatePage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener);

    /** Moves the content's cached files to the directory. */
    void moveContent(IContent content, String content_dir, IContentListener<IContent> contentListener);

    // ---- Deletion and clean-up
    void deleteEdition(PageCollection edition, IContentListener<PageCollection> contentListener);

    /**
     * Answers with a list of PageCollection, unlike deleteEdition, which takes and answers with
     * one edition.
     */
    void deleteCachedEditions(IContentListListener<List<PageCollection>> listener);

    void deletePage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener);

    /**
     * Takes the download id as a long, like IDownloadsManager.IBigDownloadManager.removeDownload,
     * whereas IDownloadsManager.cancelDownload takes it as a String.
     */
    void deleteTempZip(long downloadId, IContentListener<PageCollection> contentListener);

    /** Start-up: deletes the editions whose files are gone. */
    void dbCleanup(ReaderManager.StartupListener startupListener);
}
