/*
 * Fetches, caches and stores reader content: configs, publications, editions with their pages and
 * popup articles, page bytes, zips, zones and search results. Network reads go through getFeed or
 * getBytesFromUrl, which record the caller's listener in mContentListeners under the URL, start a
 * download, and send the result back by looking that pair up again. Content that is downloaded or
 * came from a zip is read from the cache first, and the network is used when the cached object is
 * missing, empty, or expired without being from a zip. Parsed editions take the stored bookmark
 * and download flags, then are written through insertEditionIfNeeded, which skips a write when the
 * edition's hashCode matches the last one recorded. Most database and network work is submitted to
 * PSThreadManager, so results arrive on listener callbacks, except for the LiveData getters.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.android.volley.Request;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager.IDownloaderListener;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager.IDownloaderWithProgressListener;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager.CacheDaoListener;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.listener.BaseListener;
import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SearchResults;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.object.db.ContentDatabase;
import com.sollario.reader_sdk.component.object.db.dao.BaseReaderPageDao;
import com.sollario.reader_sdk.component.object.db.dao.PageCollectionDao;
import com.sollario.reader_sdk.component.object.db.dao.PopupPageDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderPageDao;
import com.sollario.reader_sdk.component.parser.IParserListener;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.ListParser;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.component.parser.config.ConfigParser;
import com.sollario.reader_sdk.component.parser.content.PopupContentParser;
import com.sollario.reader_sdk.component.parser.content.PopupParser;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.component.parser.content.ReaderPublicationParser;
import com.sollario.reader_sdk.component.parser.content.SearchResultsParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;
import com.sollario.utilities.Listeners.CompleteFailedListener;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance opens its own ContentDatabase and keeps its own listener map and edition-hash map.
 * Both maps are plain HashMaps that are read and written from tasks submitted to PSThreadManager
 * and from download and cache callbacks.
 */
public class PSContentManager implements IContentManager {

    /**
     * Used as the tag for logging, and passed as the source string into most ContentException
     * instances built here.
     */
    private static final String TAG = "PS_" + PSContentManager.class.getSimpleName();
    /**
     * Marks a config URI that names an app asset. getConfig removes this prefix to get the asset
     * name, so the prefix followed by "config.json" is loaded as the asset "config.json".
     */
    private static final String ASSETS_PATH = "file:///android_asset/";
    /**
     * Supplies every requestedPath set here: a temp dir for transient fetches, a persistent dir
     * for bookmarked or downloaded lists, and the current path of a stored item for page and
     * edition content.
     */
    private final IPathManager mPathManager;

    /**
     * Holds pages of the "normal" type. getPageDao returns it for any page type other than the
     * exact string "popup".
     */
    private ReaderPageDao mReaderPageDao;
    /**
     * Holds popup article pages. getPageDao returns it only when the page type is exactly "popup".
     */
    private PopupPageDao mPopupDao;
    private ReaderEditionDao mReaderEditionDao;

    /**
     * Taken once from ReaderManager in the constructor. Some methods call
     * mReaderManager.getCacheManager() again instead of using this field.
     */
    private ICacheManager mCacheManager;
    /**
     * Maps "editionGuid_pageType" to the hashCode of the edition last written under that key. It
     * lives only in memory, so after a new instance is built the first insertEditionIfNeeded for
     * each edition always writes. deleteEdition removes both the normal and popup keys.
     */
    private final HashMap<String, Integer> mEditionHashes;
    private final ReaderManager mReaderManager;
    private IEndpointManager mEndpointManager;
    private IDownloadsManager mDownloadsManager;
    private IParserManager mParserManager;
    private Application mApplication;
    protected int total = 0;

    /**
     * Static and shared by all instances. getPublication sets it to the id of each publication it
     * parses, and getEdition(editionGuid, pageType, listener) reads it to build the temp dir. The
     * path therefore depends on the last publication fetched, and it is null until one has been.
     */
    public static String sCurrentPubGuid;
    /**
     * Maps a request URL to pairs of download-manager listener and caller listener. Each getFeed
     * or getBytesFromUrl call makes a new downloader listener, so concurrent requests for the same
     * URL keep separate entries under one key.
     */
    private final HashMap<String, HashMap<IDownloaderListener, IContentListener>> mContentListeners;

    /**
     * Dependencies are passed in, except ReaderManager and its cache manager, which come from the
     * singleton. ReaderManager.getInstance() must already supply a cache manager at this point, or
     * mCacheManager stays null.
     */
    public PSContentManager(Application application,
                            IEndpointManager endpointManager,
                            IDownloadsManager downloadManager,
                            IParserManager parserManager,
                            IPathManager pathManager) {

        // The database is created here and the three DAOs are taken from it once. They are used
        // for the life of the instance.
        ContentDatabase db = ContentDatabase.create(application);
        mReaderPageDao = db.getReaderPageDao();
        mPopupDao = db.getPopupDao();
        mReaderEditionDao = db.getReaderEditionDao();
        mReaderManager = ReaderManager.getInstance();
        mDownloadsManager = downloadManager;
        mEndpointManager = endpointManager;
        mParserManager = parserManager;
        mPathManager = pathManager;
        mApplication = application;
        mCacheManager = mReaderManager.getCacheManager();
        mEditionHashes = new HashMap<>();
        mContentListeners = new HashMap<>();
    }

    /**
     * Returns the edition DAO for every page type. A popup type gets it too, because popups are
     * kept as articles of an edition.
     */
    private PageCollectionDao getCollectionDao(String pageType) {
        if ("popup".equals(pageType)) {
            //popups use the edition dao as well.
            return mReaderEditionDao;
        }
        return mReaderEditionDao;
    }

    /**
     * Builds the mEditionHashes key from the guid and the page type. For example, "abc" and
     * "popup" give "abc_popup", so the normal and popup forms of one edition are tracked apart.
     */
    private String getEditionHashKey(String editionGuid, String pageType) {
        return editionGuid + "_" + pageType;
    }

    /**
     * Only the exact string "popup" selects the popup DAO. A null type, "normal" and any other
     * value all fall to the reader page DAO.
     */
    private BaseReaderPageDao getPageDao(String pageType) {
        if ("popup".equals(pageType)) {
            return mPopupDao;
        }
        return mReaderPageDao;
    }

    /**
     * Writes the edition and its pages only when the edition's hashCode differs from the one
     * recorded for this id and page type. The writes are submitted as tasks, and the hash is
     * recorded right after they are submitted rather than after they finish. The listener is used
     * only for an exception thrown here; a write is never reported as done.
     */
    private void insertEditionIfNeeded(PageCollection edition,
                                       List<BaseReaderPage> pages,
                                       String pageType,
                                       BaseListener listener) {
        try {
            //have we seen this one before? or is it a new one
            boolean insertCollection = true;
            // For example, if "e1" was last stored with hash 42 under "e1_normal" and the new
            // edition's hashCode is also 42, nothing is written.
            Integer hash = mEditionHashes.get(getEditionHashKey(edition.getId(), pageType));
            int newHash = edition.hashCode();
            // hash is an Integer and newHash an int, so == unboxes and compares the values, not
            // object identity.
            if (hash != null && hash == newHash) {
                //cached one is up to date, no need to insert again.
                insertCollection = false;
            }

            //do we have a new one? then insert.
            if (insertCollection) {
                // Both calls pass a null listener, so nothing is told when the submitted upsert
                // and insert finish. Null pages skip the page insert but still write the edition.
                insertEdition(edition, null);
                if (pages != null) {
                    insertPages(pages, pageType, null);
                }
                // The key uses edition.getId(), which the delete path also uses when it clears
                // this entry.
                mEditionHashes.put(getEditionHashKey(edition.getId(), pageType), newHash);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Creates the inner map for a new URL, stores the pair and puts the map back. A second
     * registration with the same downloader listener under the same URL replaces its caller
     * listener.
     */
    protected void addToContentListeners(String key, IDownloaderListener listener, IContentListener contentListener) {
        try {
            if (mContentListeners != null) {
                HashMap<IDownloaderListener, IContentListener> listeners = mContentListeners.get(key);
                if (listeners == null) {
                    listeners = new HashMap<>();
                }
                listeners.put(listener, contentListener);
                mContentListeners.put(key, listeners);
                Log.d(TAG, "addToDownloadListeners: " + listeners.size() + "   " + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the caller listener registered for this URL and downloader listener. When the URL
     * has no inner map, the get on null throws and is caught, so the result is null and the caller
     * skips delivery.
     */
    protected IContentListener getDownloadListener(String key, IDownloaderListener listener) {
        try {
            if (mContentListeners != null) {
                return mContentListeners.get(key).get(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Drops one pair, and drops the whole URL entry once its inner map is empty so the outer map
     * does not keep dead keys. With no inner map for the key, the size call throws and is caught,
     * and nothing changes.
     */
    protected void removeContentListener(String key, IDownloaderListener downloaderListener) {
        try {
            if (mContentListeners != null) {
                HashMap<IDownloaderListener, IContentListener> listeners = mContentListeners.get(key);
                if (listeners != null) {
                    listeners.remove(downloaderListener);
                }
                Log.d(TAG, "removeContentListener: " + listeners.size() + "   " + key);
                if (listeners.isEmpty()) {
                    mContentListeners.remove(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pre-fetches the config's cachable images through getImage. It counts each URL's success or
     * failure and calls complete once every unique http URL has reported, so some failed images
     * still end in complete. failed is called only for a null config or a thrown exception.
     */
    @Override
    public void cacheConfigResources(PSConfig config, CompleteFailedListener successListener) {
        try {
            if (config != null) {
                ArrayList<String> cachableImages = config.getCachableImages();
                if (cachableImages != null && cachableImages.size() > 0) {
                    cachableImages.trimToSize();
                    // The map's keys remove duplicates. Two copies of one http URL plus one local
                    // path leave a single URL to fetch, so finalImageUrlCount is 1.
                    HashMap<String, Boolean> map = new HashMap<>();

                    for (String url : cachableImages) {
                        // The prefix test also accepts https. Entries without an http prefix are
                        // dropped and never fetched.
                        if (url.startsWith("http")) {
                            map.put(url, null);
                        }
                    }

                    // HashMap keys come back in no set order, so images are requested in an order
                    // unrelated to the config list.
                    cachableImages = new ArrayList<>(map.keySet());
                    final int finalImageUrlCount = cachableImages.size();

                    if (finalImageUrlCount > 0) {
                        IContentProgressListener listener = new IContentProgressListener() {
                            // One counter is shared by all callbacks of this listener. It reaches
                            // finalImageUrlCount only if each URL reports exactly once, either by
                            // delivering or by failing.
                            int current = 0;

                            @Override
                            public void progressUpdate(String url, int percentage, PSDownloadState state) {
                            }

                            @Override
                            public void deliverContent(IContent content) {
                                current += 1;
                                // Compared with ==, so complete fires once, on the callback that
                                // brings the count to the number of unique URLs.
                                if (current == finalImageUrlCount) {
                                    if (successListener != null) {
                                        successListener.complete();
                                    }
                                }
                            }

                            @Override
                            public void failed(ContentException exception) {
                                current += 1;
                                if (current == finalImageUrlCount) {
                                    if (successListener != null) {
                                        successListener.complete();
                                    }
                                }
                            }
                        };

                        for (String imageUrl : cachableImages) {
                            // Every URL shares the same counting listener. getImage goes through
                            // getBytesFromUrl, so each fetch is a separate download tracked in
                            // mContentListeners.
                            getImage(imageUrl, listener);
                        }
                    } else {
                        if (successListener != null) {
                            successListener.complete();
                        }
                    }
                } else {
                    if (successListener != null) {
                        successListener.complete();
                    }
                }


            } else {
                // A null config is the only case reported as failed before any work starts.
                if (successListener != null) {
                    successListener.failed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (successListener != null) {
                successListener.failed();
            }
        }
    }

    @Override
    public void cancel(String url) {
        // Only the downloads manager is told to cancel. Any pair registered for this URL in
        // mContentListeners stays until a download callback removes it.
        mDownloadsManager.cancelDownload(url);
    }

    /**
     * Merges the stored bookmark and download state into freshly parsed pages.
     */
    protected void checkReaderPages(PageCollection edition, String pageType) {
        // For "popup" the pages are the page of each article group of a ReaderEdition; otherwise
        // they are edition.getPages(). Stored rows are fetched by page id from the matching DAO
        // and matched to fresh pages by getId. A matched page is replaced by a new object that
        // also takes the stored content and the stored bookmark and download flags. Any exception
        // is only printed, which leaves the edition as it was.
        try {
            List<String> pageIds = new ArrayList<>();
            List<BaseReaderPage> pages;
            // A null pageType throws here and is caught, so nothing is merged.
            if (pageType.equals("popup")) {
                // The popup path casts to ReaderEdition, so any other PageCollection type throws
                // ClassCastException and is caught without merging.
                ReaderEdition readerEdition = (ReaderEdition) edition;
                pages = new ArrayList<>();
                Iterator<PageGroup> groupIterator = readerEdition.getArticles().iterator();
                while (groupIterator.hasNext()) {
                    BaseReaderPage page = groupIterator.next().getPage();
                    pages.add(page);
                    pageIds.add(page.getPageId());
                }
            } else if (edition.getPages() != null && edition.getPages().size() > 0) {
                pages = edition.getPages();
                for (BaseReaderPage page : pages) {
                    pageIds.add(page.getPageId());
                }
            } else {
                // With no pages, pageIds stays empty and the DAO is not queried.
                pages = null;
            }

            if (pageIds.size() > 0 && pages != null) {
                if (pageType.equals("popup")) {
                    // The DAO is queried with getPageId values, but the match below compares getId
                    // values.
                    List<PopupPage> storedPages = mPopupDao.getPages(pageIds);
                    List mergedPages = new ArrayList<>();
                    for (BaseReaderPage page : pages) {
                        PopupPage storedPage = null;
                        // A linear scan over the stored rows for each fresh page, so n fresh pages
                        // and m stored rows take up to n times m comparisons.
                        for (PopupPage candidate : storedPages) {
                            if (candidate.getId().equals(page.getId())) {
                                storedPage = candidate;
                                break;
                            }
                        }
                        if (storedPage != null) {
                            // A new PopupPage is built from the parsed page and takes its place in
                            // the list, rather than the parsed object being changed.
                            PopupPage mergedPage = new PopupPage((PopupPage) page);
                            mergedPage.addContent(storedPage);
                            // The stored bookmark and download flags replace the parsed values, so
                            // a bookmark made on the device survives a fresh fetch.
                            mergedPage.setIsBookmarked(storedPage.isBookmarked());
                            mergedPage.setIsDownloaded(storedPage.isDownloaded());
                            mergedPages.add(mergedPage);
                        } else {
                            // A page with no stored row is kept exactly as parsed.
                            mergedPages.add(page);
                        }
                    }
                    // The merged list gets one entry per fresh page, and the articles are replaced
                    // only when that count matches.
                    if (mergedPages.size() == pages.size()) {
                        ((ReaderEdition) edition).setArticles(new PageGroups(mergedPages));
                    }
                } else {
                    // Same merge as the popup branch, using the reader page DAO and ReaderPage
                    // copies. The result goes into the edition's page list.
                    List<ReaderPage> storedPages = mReaderPageDao.getPages(pageIds);
                    List mergedPages = new ArrayList<>();
                    for (BaseReaderPage page : pages) {
                        ReaderPage storedPage = null;
                        for (ReaderPage candidate : storedPages) {
                            if (candidate.getId().equals(page.getId())) {
                                storedPage = candidate;
                                break;
                            }
                        }
                        if (storedPage != null) {
                            ReaderPage mergedPage = new ReaderPage((ReaderPage) page);
                            mergedPage.addContent(storedPage);
                            mergedPage.setIsBookmarked(storedPage.isBookmarked());
                            mergedPage.setIsDownloaded(storedPage.isDownloaded());
                            mergedPages.add(mergedPage);
                        } else {
                            mergedPages.add(page);
                        }
                    }
                    if (mergedPages.size() == pages.size()) {
                        edition.setPages(mergedPages);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * =============================================================================================
     * --------------------------------------- DB manipulation -----------------------------------
     * =============================================================================================
     */

    @Override
    public void dbCleanup(ReaderManager.StartupListener startupListener) {
        // Runs on the caller's thread. It reads every stored edition and queues those whose full
        // path is null or no longer exists on disk. Those are removed through deleteEditions, and
        // the verdict is true once it reports back. When nothing is stale the verdict is true at
        // once. If the DAO throws, the exception is only printed and startupListener gets no
        // verdict.
        try {
            List<ReaderEdition> editions = mReaderEditionDao.getEditions();
            List<PageCollection> editionsToDelete = new ArrayList<>();

            Iterator<ReaderEdition> iterator = editions.iterator();
            while (iterator.hasNext()) {
                ReaderEdition edition = iterator.next();
                String fullPath = edition.getFullPath();
                // A null full path counts as stale, the same as a path whose file is gone.
                if (fullPath != null) {
                    boolean exists = new File(fullPath).exists();
                    if (!exists) {
                        editionsToDelete.add(edition);
                    }
                } else {
                    editionsToDelete.add(edition);
                }
            }

            if (!editionsToDelete.isEmpty()) {
                // deleteEditions reports through deliverContent whether each delete succeeded or
                // failed, so the verdict here is true in both cases.
                deleteEditions(editionsToDelete, new IContentListListener<List<PageCollection>>() {
                    @Override
                    public void deliverContent(List<PageCollection> content) {
                        startupListener.startupVerdict(true);
                    }

                    @Override
                    public void failed(ContentException exception) {
                        startupListener.startupVerdict(false);
                    }
                });
            } else {
                startupListener.startupVerdict(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteCachedEditions(IContentListListener<List<PageCollection>> listener) {
        // Passes false as the downloaded filter to the edition DAO and deletes every edition it
        // returns. A lookup failure is passed on to the listener.
        try {
            getEditionListFromDb(false, new IContentListListener<List<PageCollection>>() {
                @Override
                public void deliverContent(List<PageCollection> pageCollections) {
                    deleteEditions(pageCollections, listener);
                }

                @Override
                public void failed(ContentException exception) {
                    if (listener != null) {
                        listener.failed(exception);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteEdition(PageCollection edition, IContentListener<PageCollection> contentListener) {
        // Runs on a worker thread. It deletes the edition row, then its normal pages and its popup
        // pages, then the edition's cached content dir. The cache step decides which callback is
        // used. Both cache outcomes clear the normal and popup hash keys, so a later
        // insertEditionIfNeeded writes this edition again.
        PSThreadManager.getInstance().submit(() -> {
            // The cast means only a ReaderEdition gets past this line. Any other type throws
            // inside the task and reaches no callback.
            mReaderEditionDao.delete((ReaderEdition) edition);
            getPageDao("normal").deletePages(edition.getEditionGuid(), null, null, 0);

            if (edition instanceof ReaderEdition) {
                getPageDao("popup").deletePages(edition.getEditionGuid(), null, null, 0);
            }
            // Cache deletion is the last step and the only one that reports back. A failure here
            // is reported as CACHE_ERROR even though the database rows are already gone.
            mCacheManager.deleteCachedDir(edition.getContentDir(), new ICacheManager.CacheDaoListener() {
                @Override
                public void failure(String message) {
                    if (mEditionHashes != null) {
                        mEditionHashes.remove(getEditionHashKey(edition.getId(), "normal"));
                        mEditionHashes.remove(getEditionHashKey(edition.getId(), "popup"));
                    }
                    if (contentListener != null) {
                        contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, message));
                    }
                }

                @Override
                public void success(CachedObject cachedObject) {
                    if (mEditionHashes != null) {
                        mEditionHashes.remove(getEditionHashKey(edition.getId(), "normal"));
                        mEditionHashes.remove(getEditionHashKey(edition.getId(), "popup"));
                    }
                    if (contentListener != null) {
                        contentListener.deliverContent(edition);
                    }
                }
            });
        });
    }

    /**
     * Deletes each edition and collects one boolean per outcome. When all have reported, it calls
     * deliverContent with the whole input list, whether each delete succeeded or failed; failed is
     * never used. For example, with three editions where two succeed and one fails, the third
     * callback brings the size to 3 and triggers deliverContent. An empty list delivers at once,
     * and a null list calls nothing.
     */
    public void deleteEditions(List<PageCollection> editions, IContentListListener<List<PageCollection>> listener) {
        try {
            // The outcome list is shared by every per-edition callback. Its size, not its values,
            // decides when to deliver.
            List<Boolean> deleted = new ArrayList<>();
            if (editions != null) {
                final int editionCount = editions.size();
                if (editionCount > 0) {
                    for (PageCollection edition : editions) {
                        deleteEdition(edition, new IContentListener<PageCollection>() {

                            @Override
                            public void failed(ContentException exception) {
                                deleted.add(false);
                                if (listener != null && deleted.size() == editionCount) {
                                    listener.deliverContent(editions);
                                }
                            }

                            @Override
                            public void deliverContent(PageCollection edition) {
                                deleted.add(true);
                                if (listener != null && deleted.size() == editionCount) {
                                    listener.deliverContent(editions);
                                }
                            }
                        });
                    }
                } else {
                    // Here editionCount is 0 and deleted is empty, so the size test always passes
                    // for a non-null listener.
                    if (listener != null && deleted.size() == editionCount) {
                        listener.deliverContent(editions);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the named editions with false as the downloaded filter, then passes the result to
     * deleteEditions. A lookup failure is passed on.
     */
    public void deleteEditionsByGuid(List<String> editionGuids, IContentListListener<List<PageCollection>> listener) {
        try {
            getEditionListFromDb(editionGuids, false, new IContentListListener<List<PageCollection>>() {
                @Override
                public void deliverContent(List<PageCollection> editions) {
                    deleteEditions(editions, listener);
                }

                @Override
                public void failed(ContentException exception) {
                    if (listener != null) {
                        listener.failed(exception);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deletePage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener) {
        // On a worker thread it removes the row from the DAO that matches the page's own type,
        // then the cached file stored under page.getKey(). Only the cache step reports back. If
        // the row delete throws, it is printed and the listener is never called.
        PSThreadManager.getInstance().submit(() -> {
            try {
                getPageDao(page.getPageType()).delete(page);

                mCacheManager.deleteCachedFile(page.getKey(), new ICacheManager.CacheDaoListener() {
                    @Override
                    public void failure(String message) {
                        if (contentListener != null) {
                            contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, message));
                        }
                    }

                    @Override
                    public void success(CachedObject cachedObject) {
                        if (contentListener != null) {
                            contentListener.deliverContent(page);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * downloadId is the big download manager's id. The content listener is not called.
     */
    @Override
    public void deleteTempZip(long downloadId, IContentListener<PageCollection> contentListener) {
        // The removal runs on a worker thread and goes through the big download manager using its
        // own id.
        PSThreadManager.getInstance().submit(() -> {
            mDownloadsManager.getBigDownloadManager().removeDownload(downloadId);
        });
    }

    /**
     * =============================================================================================
     * --------------------------------------- Network ---------------------------------------------
     * =============================================================================================
     */

    /**
     * Helper method to download and then save an edition's articles.
     */
    protected void downloadEditionArticles(final String editionGuid, ContentOptions options, PageCollection edition, final List<BaseReaderPage> pages, final IContentListener<PageCollection> contentListener) {
        // Loads the popup list for an edition and attaches it as the edition's articles, using the
        // cache first when the edition is downloaded. It then writes the result if changed and
        // delivers it. A popup list that is not JSON is reported as failed.
        try {
            // Handles the popup list feed. The edition is read again from the edition DAO by
            // editionGuid, and the articles are attached only when that stored row is a
            // ReaderEdition and the parse returns a List. Otherwise the result is
            // INVALID_ARTICLES. Bad JSON becomes EXCEPTION.
            IContentListener<Feed> popupsListener = new IContentListener<Feed>() {
                @Override
                public void failed(ContentException exception) {
                    if (contentListener != null) {
                        contentListener.failed(exception);
                    }
                }

                @Override
                public void deliverContent(Feed content) {
                    try {
                        // This shadows the edition parameter with the stored row, so the delivered
                        // edition is the one in the database rather than the object passed in.
                        PageCollection edition = mReaderEditionDao.getEdition(editionGuid);
                        JSONObject jsonObject = new JSONObject(content.getContent());
                        // optJSONArray gives null when "popovers" is missing or is not an array.
                        // That null is passed to the parser as it is.
                        JSONArray articlesArray = jsonObject.optJSONArray("popovers");
                        // The parser is given the publication id, the edition guid and the feed's
                        // cache and zip flags, so each article records where it came from.
                        PopupParser parser = new PopupParser(edition.getPublicationId(), editionGuid, content.isFromCache(), content.isFromZip());
                        ListParser listParser = new ListParser<>(parser);
                        ReaderEdition freshEdition = null;
                        Object object = mParserManager.parse(listParser, articlesArray, null);
                        List<BaseReaderPage> pageList = null;
                        if (object instanceof List && edition instanceof ReaderEdition) {
                            freshEdition = (ReaderEdition) edition;
                            freshEdition.setArticles(new PageGroups((List) object));
                            // The stored bookmark and download flags are merged into the fresh
                            // articles before the page list is read back from them.
                            checkReaderPages(freshEdition, "popup");
                            pageList = freshEdition.getArticles().getPageList();
                        }

                        if (freshEdition != null && pageList != null) {
                            // Puts the caller's normal page list back on the edition, so the
                            // delivered edition carries both its pages and its articles.
                            freshEdition.setPages(pages);
                            for (BaseReaderPage page : pageList) {
                                // Each article takes the edition's cache flag, not the flag of the
                                // popup feed.
                                page.setIsFromCache(freshEdition.isFromCache());
                            }
                            // Written under options.pageType, so with "popup" the articles go to
                            // the popup DAO and the edition row is upserted again.
                            insertEditionIfNeeded(freshEdition, pageList, options.pageType, contentListener);
                            contentListener.deliverContent(freshEdition);
                        } else {
                            contentListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (contentListener != null) {
                            contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                }
            };

            // Fills additionalUrl from the edition's popup list URL when it is empty. This changes
            // the caller's options object.
            if (TextUtils.isEmpty(options.additionalUrl)) {
                if (edition instanceof ReaderEdition) {
                    options.additionalUrl = ((ReaderEdition) edition).getPopupListUrl();
                }
            }

            final String edGuid = edition.getEditionGuid();
            // A downloaded edition first looks up the popup list in the cache by additionalUrl.
            // Other editions go straight to getPageListFeed.
            if (edition.isDownloaded()) {

                CacheDaoListener cacheListener = new CacheDaoListener() {
                    @Override
                    public void failure(String message) {
                        // A failed cache lookup falls back to fetching the list over the network.
                        getPageListFeed(edGuid, options, popupsListener);
                    }

                    @Override
                    public void success(CachedObject cachedObject) {
                        if (cachedObject != null) {
                            try {
                                // An expired entry is refetched unless it came from a zip, in
                                // which case it is still used. So an expired zip entry is
                                // delivered and an expired network entry is not.
                                if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                    getPageListFeed(edGuid, options, popupsListener);
                                    return;
                                }

                                cachedObject.setIsFromCache(true);
                                // In-memory data is used first. Otherwise the bytes are read from
                                // the entry's dir path. If both are missing, or the disk read
                                // gives null, the code falls through to the network fetch.
                                if (cachedObject.data != null) {
                                    Feed feed = new Feed(cachedObject);
                                    popupsListener.deliverContent(feed);
                                    return;
                                } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                    byte[] bytesFromDisk = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                    if (bytesFromDisk != null) {
                                        cachedObject.data = bytesFromDisk;
                                        Feed feed = new Feed(cachedObject);
                                        popupsListener.deliverContent(feed);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        getPageListFeed(edGuid, options, popupsListener);
                    }
                };

                mReaderManager.getCacheManager().getCachedObjectByUrl(options.additionalUrl, cacheListener);
            } else {
                // getPageListFeed uses additionalUrl only when options.pageType is "popup", and it
                // needs a non-null pageType.
                getPageListFeed(edGuid, options, popupsListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a page's raw bytes into the path the path manager gives for that page, with a 30,000
     * timeout.
     */
    protected void downloadPageContent(BaseReaderPage page, IContentListener<ByteContent> listener) {
        ContentOptions options = new ContentOptions();
        options.requestedPath = mPathManager.getCurrentPathForContent(page);
        options.timeout = 30000;

        getBytesFromUrl(page.getUrl(), options, listener);
    }

    /**
     * Fetches a popup's text as a Feed into the page's current path, using the default options
     * timeout.
     */
    protected void downloadPopupContent(BaseReaderPage page, IContentListener<Feed> listener) {
        ContentOptions options = new ContentOptions();
        options.requestedPath = mPathManager.getCurrentPathForContent(page);
        getFeed(page.getUrl(), options, listener);
    }

    @Override
    public void getBytesFromUrl(String url, IContentListener<ByteContent> contentListener) {
        // Uses default ContentOptions, so no requested path or timeout is set here.
        getBytesFromUrl(url, new ContentOptions(), contentListener);
    }

    @Override
    public void getConfig(IContentListener<PSConfig> contentListener) {
        // A null Uri makes getConfig(Uri) use the endpoint manager's config endpoint.
        getConfig((Uri) null, contentListener);
    }

    @Override
    public LiveData<? extends PageCollection> getDistinctLiveEdition(String editionGuid, ContentOptions contentOptions) {
        LiveData<? extends PageCollection> liveData = null;

        try {
            DistinctLiveData<PageCollection> distinctLiveData = new DistinctLiveData<PageCollection>() {
                @Override
                protected LiveData<PageCollection> load() {
                    return (LiveData<PageCollection>) getLiveEdition(editionGuid, contentOptions);
                }

                @Override
                protected boolean equals(PageCollection first, PageCollection second) {
                    if (first != null) {
                        return first.equals(second);
                    }
                    return false;
                }
            };
            liveData = distinctLiveData.asLiveData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return liveData;
    }

    @Override
    public void getEdition(String editionGuid, IContentListener<PageCollection> contentListener) {
        // Uses the "normal" page type, so popup articles are not loaded.
        getEdition(editionGuid, "normal", contentListener);
    }

    /**
     * Fills in missing options from the edition: the popup list URL, the publication id as
     * uniqueId, and the edition's current path. A null options object is replaced. Only a
     * non-normal pageType uses these values, because getPageList reads from the database when the
     * type is empty or "normal".
     */
    public void getEditionAdditionalContent(ReaderEdition edition, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> contentListener) {
        if (options == null) {
            options = new ContentOptions();
        }
        if (TextUtils.isEmpty(options.additionalUrl)) {
            options.additionalUrl = edition.getPopupListUrl();
        }
        if (TextUtils.isEmpty(options.uniqueId)) {
            options.uniqueId = edition.getPublicationId();
        }
        if (TextUtils.isEmpty(options.requestedPath)) {
            options.requestedPath = mPathManager.getCurrentPathForContent(edition);
        }

        getPageList(edition.getId(), options, contentListener);
    }

    @Override
    public void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                if (edition instanceof ReaderEdition) {
                    ReaderEdition activeEdition = (ReaderEdition) edition;
                    final String editionGuid = activeEdition.getEditionGuid();
                    final List<BaseReaderPage> pages = activeEdition.getPages();

                    ContentOptions options = new ContentOptions();
                    options.requestedPath = mPathManager.getCurrentPathForContent(edition);
                    options.pageType = "popup";
                    options.additionalUrl = activeEdition.getPopupListUrl();
                    options.timeout = 10000;

                    downloadEditionArticles(editionGuid, options, edition, pages, contentListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void getEditionListFromDb(IContentListListener<List<PageCollection>> listener) {
        getEditionListFromDb(null, null, listener);
    }

    @Override
    public void getFeed(String url, IContentListener<Feed> contentListener) {
        getFeed(url, new ContentOptions(), contentListener);
    }

    @Override
    public void getFirstPage(String editionGuid, ContentOptions options, IContentListener<BaseReaderPage> listener) {
        if (listener != null) {
            options.pageNum = 1;
            if (!TextUtils.isEmpty(editionGuid)) {
                getPageFromDb(editionGuid, options, listener);
            } else {
                listener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
            }
        }
    }

    @Override
    public void getFirstPageList(List<String> editionGuids, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        if (listener != null) {
            options.pageNum = 1;
            if (editionGuids != null) {
                getPagesForEditions(editionGuids, options, listener);
            } else {
                listener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        }
    }

    @Override
    public void getImage(String url, IContentListener<ByteContent> listener) {
        getImage(url, new ContentOptions(), listener);
    }

    @Override
    public LiveData<? extends PageCollection> getLiveEdition(String editionGuid, ContentOptions contentOptions) {
        if (editionGuid != null) {
            return mReaderEditionDao.getLiveEdition(editionGuid);
        }
        return null;
    }

    @Override
    public LiveData<ReaderPage> getLivePage(ContentOptions options) {
        return getLivePage(null, options);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageList(String editionGuid) {
        return getLivePageList(editionGuid, "normal");
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid) {
        return getLivePageListFromDb(editionGuid, new ContentOptions());
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListOfAllEditionsFromDb(String pageType, boolean isBookmarked) {
        return getLivePageListFromDb(null, pageType, isBookmarked);
    }

    @Override
    public void getPageContent(BaseReaderPage page, String pageType, IContentListener<SimpleContent<?>> listener) {
        try {
            if ("popup".equals(pageType)) {
                getPopupContent(page, listener);
            } else {
                getPageContent(page, listener);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    @Override
    public void getPageFromDb(String pageId, IContentListener<BaseReaderPage> listener) {
        ContentOptions options = new ContentOptions();
        options.pageId = pageId;

        getPageFromDb(options, listener);
    }

    @Override
    public void getPageList(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        //the only difference between page type normal and popup is the datasource.
        if (TextUtils.isEmpty(options.pageType) || options.pageType.equals("normal")) {
            // An empty or "normal" type reads stored pages. Any other type fetches and parses the
            // list from the network each time, and that path does not store the result.
            getPageListFromDb(editionGuid, options, listener);
        } else {
            getPageListFromEndpoint(editionGuid, options, listener);
        }
    }

    @Override
    public void getPageListFeed(String editionGuid, ContentOptions options, IContentListener<Feed> listener) {
        try {

            String popupsUrl = null;
            String uniqueId = options.uniqueId;
            if (TextUtils.isEmpty(uniqueId)) {
                // uniqueId defaults to the publication guid stored for this edition. It keys the
                // directory chosen below.
                uniqueId = getPubGuidForEditionGuid(editionGuid);
            }

            if (options.pageType.equals("popup")) {
                if (!TextUtils.isEmpty(options.additionalUrl)) {
                    popupsUrl = options.additionalUrl;
                } else {
                    popupsUrl = getPopupListUrlForEditionGuid(editionGuid);
                }
            }


            // An existing requestedPath is kept. Otherwise bookmarked or downloaded set to true
            // selects the persistent dir and anything else selects the temp dir. For example,
            // bookmarked null with downloaded true gives the persistent dir. The choice is written
            // back into the caller's options.
            if (TextUtils.isEmpty(options.requestedPath)) {
                if (options.bookmarked != null && options.bookmarked) {
                    options.requestedPath = mPathManager.getPersistentDirFor(uniqueId, editionGuid);
                } else if (options.downloaded != null && options.downloaded) {
                    options.requestedPath = mPathManager.getPersistentDirFor(uniqueId, editionGuid);
                } else {
                    options.requestedPath = mPathManager.getTempDirFor(uniqueId, editionGuid);
                }
            }

            getFeed(popupsUrl, options, listener);
        } catch (Exception e) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    @Override
    public void getPageListFromDb(List<String> editionGuids, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        // Runs on a worker thread and returns all pages of the listed editions from the DAO for
        // the page type. Any exception becomes INVALID_PAGES.
        PSThreadManager.getInstance().submit(() -> {
            try {
                BaseReaderPageDao pageDao = getPageDao(options.pageType);
                List<? extends BaseReaderPage> pages = pageDao.getPages(editionGuids, options.pageType);
                if (listener != null) {
                    listener.deliverContent(pages);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG, e));
                }
            }
        });
    }

    @Override
    public void getPageListFromEndpoint(String editionGuid, ContentOptions opts, IContentListListener<List<? extends BaseReaderPage>> listener) {
        try {

            //get pubguid for content dir.
            String uniqueId = opts.uniqueId;
            // The guid resolved here is handed to PopupParser as its first argument, the same
            // place where downloadEditionArticles passes the publication id.
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = getPubGuidForEditionGuid(editionGuid);
            }
            String finalUniqueId = uniqueId;
            IContentListener<Feed> feedListener = new IContentListener<Feed>() {
                @Override
                public void deliverContent(Feed content) {
                    try {
                        // Bad JSON becomes EXCEPTION. opts.pageType is read inside the callback,
                        // so it must still be non-null when the feed arrives.
                        JSONObject jo = new JSONObject(content.getContent());
                        JSONArray jsonArray = null;
                        Object parse = null;
                        //only popup lists are parsed from the feed
                        if (opts.pageType.equals("popup")) {
                            jsonArray = jo.optJSONArray("popovers");
                            if (jsonArray != null) {
                                ListParser<PopupPage> listParser = new ListParser<>(new PopupParser(finalUniqueId, editionGuid, content.isFromCache(), content.isFromZip()));
                                parse = mParserManager.parse(listParser, jsonArray, null);
                            }
                        }

                        if (parse instanceof List) {
                            @SuppressWarnings("unchecked")
                            List<BaseReaderPage> parsedPages = (List<BaseReaderPage>) parse;
                            if (listener != null) {
                                listener.deliverContent(parsedPages);
                            }
                        } else {
                            if (listener != null) {
                                listener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                            }
                        }

                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    if (listener != null) {
                        listener.failed(exception);
                    }
                }
            };

            getPageListFeed(editionGuid, opts, feedListener);
        } catch (Exception e) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    public void getPagesForEditions(List<String> editionGuids, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        // Runs on a worker thread and reads the page numbered options.pageNum from each listed
        // edition. A null DAO result gets no callback. A null or empty guid list fails with
        // INVALID_EDITION, and a null listener does nothing.
        PSThreadManager.getInstance().submit(() -> {
            if (listener != null) {
                if (editionGuids != null && editionGuids.size() > 0) {
                    List<? extends BaseReaderPage> pages = getPageDao(options.pageType).getPages(editionGuids, options.pageType, options.pageNum);
                    if (pages != null) {
                        listener.deliverContent(pages);
                    }
                } else {
                    listener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            }
        });
    }

    @Override
    public void getPopupContent(BaseReaderPage page, IContentListener<SimpleContent<?>> contentListener) {
        if (contentListener != null) {
            try {
                // Raw type so it can be passed to downloadPopupContent, which expects a Feed
                // listener.
                IContentListener internalListener = new IContentListener<Feed>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void deliverContent(Feed feed) {
                        Object o = mParserManager.parse(new PopupContentParser(feed), feed.getContent(), null);
                        if (o instanceof PopupContentObject) {
                            PopupContentObject popupContent = (PopupContentObject) o;
                            String pageId = popupContent.getId();
                            if (TextUtils.isEmpty(pageId) || pageId.equals("0")) { //default guid
                                // The parsed id is replaced by the page's id, so the delivered
                                // content can be matched to the page it belongs to.
                                popupContent.setId(page.getId());
                            }
                            contentListener.deliverContent(popupContent);
                        } else {
                            contentListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        contentListener.failed(exception);
                    }
                };


                String contentUrl = page.getUrl();
                //if not from zip, then we can assume it has to come from network. otherwise go by downloaded value.
                // if our file is in the cache and expired, go to the network
                // if our file is in cache and not expired, deliver it.
                if (page.isFromZip() || page.isDownloaded()) {
                    ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void failure(String message) {
                            // If the cache lookup fails, the content is fetched over the network
                            // instead.
                            downloadPopupContent(page, internalListener);
                        }

                        @Override
                        public void success(CachedObject cachedObject) {
                            if (cachedObject != null) {
                                try {
                                    // An expired entry from the network is refetched, while an
                                    // expired zip entry is still used.
                                    if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                        downloadPopupContent(page, internalListener);
                                        return;
                                    }

                                    cachedObject.setIsFromCache(true);
                                    // In-memory bytes are used first, then bytes read from the
                                    // entry's dir path. A missing or null read falls through to
                                    // the download below.
                                    if (cachedObject.data != null) {
                                        Feed feed = new Feed(cachedObject);
                                        internalListener.deliverContent(feed);
                                        return;
                                    } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                        byte[] bytesFromDisk = mCacheManager.getCachedBytesFromDisk(cachedObject);
                                        if (bytesFromDisk != null) {
                                            cachedObject.data = bytesFromDisk;
                                            Feed feed = new Feed(cachedObject);
                                            internalListener.deliverContent(feed);
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            downloadPopupContent(page, internalListener);
                        }
                    };

                    mCacheManager.getCachedObjectByUrl(contentUrl, cacheListener);
                } else {
                    downloadPopupContent(page, internalListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getPopupContentObject(BaseReaderPage page, IContentListener<PopupContentObject> contentListener) {
        if (contentListener != null) {
            try {
                IContentListener internalListener = new IContentListener<Feed>() {
                    @Override
                    public void failed(ContentException exception) {
                        contentListener.failed(exception);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void deliverContent(Feed feed) {
                        Object o = mParserManager.parse(new PopupContentParser(feed), feed.getContent(), null);
                        if (o instanceof PopupContentObject) {
                            PopupContentObject popupContent = (PopupContentObject) o;
                            contentListener.deliverContent(popupContent);
                        } else {
                            contentListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    }
                };


                String contentUrl = page.getUrl();
                //if not from zip, then we can assume it has to come from network. otherwise go by downloaded value.
                // if our file is in the cache and expired, go to the network
                // if our file is in cache and not expired, deliver it.
                if (page.isFromZip() || page.isDownloaded()) {
                    // The choice between cache and network uses the page's own zip and downloaded
                    // flags, as in getPopupContent.
                    ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void failure(String message) {
                            downloadPopupContent(page, internalListener);
                        }

                        @Override
                        public void success(CachedObject cachedObject) {
                            if (cachedObject != null) {
                                try {
                                    // An expired network entry is refetched; an expired zip entry
                                    // is still used.
                                    if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                        downloadPopupContent(page, internalListener);
                                        return;
                                    }

                                    cachedObject.setIsFromCache(true);
                                    if (cachedObject.data != null) {
                                        Feed feed = new Feed(cachedObject);
                                        internalListener.deliverContent(feed);
                                        return;
                                    } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                        byte[] bytesFromDisk = mCacheManager.getCachedBytesFromDisk(cachedObject);
                                        if (bytesFromDisk != null) {
                                            cachedObject.data = bytesFromDisk;
                                            Feed feed = new Feed(cachedObject);
                                            internalListener.deliverContent(feed);
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            downloadPopupContent(page, internalListener);
                        }
                    };

                    mCacheManager.getCachedObjectByUrl(contentUrl, cacheListener);
                } else {
                    downloadPopupContent(page, internalListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getPopupListUrlForEditionGuid(String editionGuid) {
        return mReaderEditionDao.getPopupListUrlForEditionGuid(editionGuid);
    }

    @Override
    public String getPubGuidForEditionGuid(String editionGuid) {
        return mReaderEditionDao.getPubGuidForEditionGuid(editionGuid);
    }

    @Override
    public void getPublication(ContentOptions contentOptions, IContentListener<ReaderPublication> contentListener) {
        try {
            String uniqueId = contentOptions.uniqueId;
            Boolean localEditions = contentOptions.downloaded;
            String date = contentOptions.date;
            int editionCount = contentOptions.count;
            if (!TextUtils.isEmpty(uniqueId)) {
                final ReaderPublication publication = new ReaderPublication();
                publication.setId(uniqueId);
                IContentListener<Feed> feedListener = new IContentListener<Feed>() {

                    @Override
                    public void failed(ContentException exception) {
                        if (contentListener != null) {
                            contentListener.failed(exception);
                        }
                    }

                    @Override
                    public void deliverContent(Feed content) {
                        ReaderPublicationParser parser = new ReaderPublicationParser(publication.getId());
                        // The parser listener is empty; success is judged only by the type of the
                        // returned object.
                        Object parse = mParserManager.parse(parser, content.getContent(), new IParserListener() {
                            @Override
                            public void successful() {
                            }

                            @Override
                            public void failed() {
                            }
                        });

                        if (parse instanceof ReaderPublication) {
                            final ReaderPublication pub = (ReaderPublication) parse;
                            // Set before delivery, so getEdition calls made from the caller's
                            // callback already use this publication's temp dir.
                            sCurrentPubGuid = pub.getId();
                            // The condition reduces to downloaded being null or true, and those
                            // cases compare editions. false skips the comparison and delivers the
                            // parsed publication as it is.
                            if (localEditions == null || (localEditions != null && localEditions)) {
                                //compare and update entries in db if they have new
                                IContentListListener<List<ReaderEdition>> listener = new IContentListListener<List<ReaderEdition>>() {
                                    @Override
                                    public void deliverContent(List<ReaderEdition> content) {
                                        try {
                                            if (content != null && content.size() > 0) {
                                                // Only a non-empty comparison result replaces the
                                                // edition list and count. An empty result leaves the
                                                // parsed list in place.
                                                pub.setEditionCount(content.size());
                                                pub.setEditions(content);
                                            }

                                            if (contentListener != null) {
                                                contentListener.deliverContent(pub);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failed(ContentException exception) {
                                        // A failed comparison is not an error; the parsed
                                        // publication is delivered unchanged.
                                        if (contentListener != null) {
                                            contentListener.deliverContent(pub);
                                        }
                                    }
                                };


                                mReaderManager.getComparisonManager()
                                        .compareEditions(pub.getEditions(), listener);
                            } else {
                                if (contentListener != null) {
                                    contentListener.deliverContent(pub);
                                }
                            }

                        } else {
                            if (contentListener != null) {
                                contentListener.failed(new ContentException(ContentException.Reason.INVALID_PUBLICATION, TAG));
                            }
                        }
                    }
                };

                ContentOptions options = new ContentOptions();
                options.requestedPath = mPathManager.getTempDirFor(uniqueId);
                options.cacheStrategy = "prefer_network";

                //what type do we fetch?
                Uri endpoint = null;
                if (!TextUtils.isEmpty(date)) {
                    // A date containing "/" and longer than four characters selects the months
                    // endpoint, with the date string appended to that URL. Any other non-empty
                    // date, such as a four-character year, selects the year endpoint.
                    if (date.contains("/") && date.length() > 4) {
                        //months endpoint
                        endpoint = mEndpointManager.getEditionsForMonthsEndpoint(publication, false);
                        endpoint = Uri.parse(endpoint.toString() + date);
                    } else {
                        //years endpoint
                        endpoint = mEndpointManager.getEditionsForYearEndpoint(publication, date, false);
                    }
                } else {
                    // Without a date, the edition count is passed to the publication endpoint. The
                    // else branch passes -1.
                    if (editionCount != -1) {
                        //edition count filter
                        endpoint = mEndpointManager.getEditionsForPublicationEndpoint(publication, editionCount, false);
                    } else {
                        //publication
                        endpoint = mEndpointManager.getEditionsForPublicationEndpoint(publication, -1, false);
                    }
                }

                getFeed(endpoint.toString(), options, feedListener);
            } else {
                if (contentListener != null) {
                    contentListener.failed(new ContentException(ContentException.Reason.INVALID_PUBLICATION, TAG));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getSearchResults(String phrase, String pubguid, boolean isClient, IContentListListener<List<SearchResult>> listListener) {
        try {
            Uri searchEndpoint = mReaderManager.getEndpointManager().getSearchEndpoint(phrase, pubguid, isClient);
            getSearchResults(searchEndpoint.toString(), listListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getZip(String url, IContentListener contentListener) {
        getZip(url, null, contentListener);
    }

    @Override
    public void getZones(ContentOptions contentOptions, IContentListListener<List<ReaderPublication>> contentListener) {
        PSThreadManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    Uri uri = mReaderManager.getEndpointManager().getZonesEndpoint(contentOptions.uniqueId, dateFormat.parse(contentOptions.date));
                    mReaderManager.getContentManager().getFeed(uri.toString(), new IContentListener<Feed>() {
                        @Override
                        public void failed(ContentException exception) {
                            if (contentListener != null) {
                                contentListener.failed(exception);
                            }
                        }

                        @Override
                        public void deliverContent(Feed content) {
                            try {
                                ReaderPublicationParser parser = new ReaderPublicationParser(contentOptions.uniqueId);
                                ListParser<ReaderPublication> listParser = new ListParser<>(parser);
                                List<ReaderPublication> pubs = (List<ReaderPublication>) mParserManager.parse(listParser, content.getContent(), null);
                                if (contentListener != null) {
                                    contentListener.deliverContent(pubs);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * =============================================================================================
     * --------------------------------------- DB Manipulation -------------------------------------
     * =============================================================================================
     */
    @Override
    public void hasEdition(String editionGuid, IContentListener<PageCollection> listener) {
        // Pages are loaded from the normal page DAO only. A missing edition throws, and is
        // reported as failed.
        PSThreadManager.getInstance().submit(() -> {
            // A null listener skips the lookup entirely.
            if (listener != null) {
                try {
                    ReaderEdition edition = mReaderEditionDao.getEdition(editionGuid);
                    edition.setPages(mReaderPageDao.getPages(edition.getEditionGuid(), "normal"));
                    listener.deliverContent(edition);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    /**
     * As in hasEdition, a failure here is reported to the listener.
     */
    @Override
    public void hasEditions(List<String> editionGuids, IContentListListener<List<? extends PageCollection>> listener) {
        // Runs on a worker thread. Each returned edition is filled with its normal pages, one DAO
        // query per edition.
        PSThreadManager.getInstance().submit(() -> {
            if (listener != null) {
                try {
                    List<ReaderEdition> editions = mReaderEditionDao.getEditions(editionGuids);
                    for (PageCollection edition : editions) {
                        edition.setPages(mReaderPageDao.getPages(edition.getEditionGuid(), "normal"));
                    }
                    listener.deliverContent(editions);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    @Override
    public void insertEdition(PageCollection edition, IContentListener<PageCollection> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                mReaderEditionDao.upsert((ReaderEdition) edition);
                if (contentListener != null) {
                    contentListener.deliverContent(edition);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                getPageDao(page.getPageType()).upsert(page);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void insertPages(List<BaseReaderPage> pages, String pageType, IContentListListener<? extends BaseReaderPage> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                getPageDao(pageType).insert(pages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void moveContent(IContent content, String content_dir, IContentListener<IContent> contentListener) {
        if (content != null) {
            ICacheManager cacheManager = mReaderManager.getCacheManager();
            final String key = content.getKey();
            if (key != null) {
                cacheManager.getCachedObject(key, new ICacheManager.CacheDaoListener() {
                    @Override
                    public void failure(String message) {
                        if (contentListener != null) {
                            contentListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                        }
                    }

                    @Override
                    public void success(CachedObject cachedObject) {
                        // updateCache moves the entry. The returned object's dir path is then the
                        // new location, which is compared with the content's dir below.
                        cacheManager.updateCache(cachedObject, content_dir, new ICacheManager.CacheDaoListener() {
                            @Override
                            public void failure(String message) {
                                if (contentListener != null) {
                                    contentListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                                }
                            }

                            @Override
                            public void success(CachedObject cachedObject) {
                                if (content instanceof BaseReaderPage) {
                                    BaseReaderPage page = (BaseReaderPage) content;
                                    // The dir is set only when it differs. updatePage then upserts
                                    // the page whether or not it changed.
                                    if (!content.getContentDir().equals(cachedObject.getDirPath())) {
                                        page.setContentDir(cachedObject.getDirPath());
                                    }
                                    // Null listeners here mean the save is not awaited before
                                    // deliverContent below.
                                    updatePage(page, null);
                                } else if (content instanceof ReaderEdition) {
                                    ReaderEdition edition = (ReaderEdition) content;
                                    if (!content.getContentDir().equals(cachedObject.getDirPath())) {
                                        edition.setContentDir(cachedObject.getDirPath());
                                    }
                                    updateEdition(edition, null);
                                }

                                if (contentListener != null) {
                                    contentListener.deliverContent(content);
                                }
                            }
                        });
                    }
                });
            } else {
                if (contentListener != null) {
                    contentListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                }
            }

            // Runs right after the key lookup is started, so these moves do not wait for the first
            // part and may finish in any order with it.
            if (content instanceof ReaderPage) {
                if ("normal".equals(((ReaderPage) content).getPageType())) {
                    //now move the existing jpg and pxml file to the new location, if they exist.
                    CacheDaoListener cacheDaoListener = new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            cacheManager.updateCache(cachedObject, content_dir, null);
                        }

                        @Override
                        public void failure(String message) {
                        }
                    };

                    BaseReaderPage page = (BaseReaderPage) content;
                    // The jpg URL is built from the page's getIosPid and encryption flag, so the
                    // cache entry is found under the same URL it was downloaded from.
                    Uri pageUri = mEndpointManager.getPageJpgEndpoint(page.getIosPid(), page.isEncrypted());
                    cacheManager.getCachedObject(pageUri.toString(), cacheDaoListener);
                    pageUri = mEndpointManager.getPXMLEndpoint(page);
                    cacheManager.getCachedObject(pageUri.toString(), cacheDaoListener);
                }
            }
        }
    }

    @Override
    public void updateEdition(PageCollection edition, IContentListener<PageCollection> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                mReaderEditionDao.update((ReaderEdition) edition);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    @Override
    public void updatePage(BaseReaderPage page, IContentListener<BaseReaderPage> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                getPageDao(page.getPageType()).upsert(page);
                if (contentListener != null) {
                    contentListener.deliverContent(page);
                }
            } catch (Exception e) {
                if (contentListener != null) {
                    contentListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG, e));
                }
                e.printStackTrace();
            }
        });

    }

    @Override
    public void getBytesFromUrl(String url, ContentOptions options, IContentListener<ByteContent> contentListener) {
        try {
            PSThreadManager.getInstance().submit(() -> {
                IDownloaderWithProgressListener downloaderListener = new IDownloaderWithProgressListener() {

                    @Override
                    public void downloadComplete(String key, CachedObject cachedObject, GenericRequest<?> originalRequest) {
                        try {
                            // The whole cached object becomes a ByteContent, and the pair is
                            // removed after delivery so the map does not grow with finished
                            // requests.
                            ByteContent bytes = new ByteContent(cachedObject);
                            IContentListener contentListener = getDownloadListener(key, this);
                            if (contentListener != null) {
                                contentListener.deliverContent(bytes);
                            }
                            removeContentListener(key, this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(String key, GenericRequest<?> originalRequest, ContentException exception) {
                        try {
                            IContentListener contentListener = getDownloadListener(key, this);
                            if (contentListener != null) {
                                contentListener.failed(exception);
                            }
                            // Unlike getFeed's failure path, the download is not cancelled here;
                            // only the pair is removed.
                            removeContentListener(key, this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void progressUpdate(String key, int progress, PSDownloadState state, GenericRequest<?> originalRequest) {
                        try {
                            // Progress reaches the caller only when it implements
                            // IContentProgressListener. The pair is kept, because the download is
                            // still running.
                            IContentListener contentListener = getDownloadListener(key, this);
                            if (contentListener instanceof IContentProgressListener) {
                                ((IContentProgressListener) contentListener).progressUpdate(key, progress, state);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                addToContentListeners(url, downloaderListener, contentListener);
                mDownloadsManager.download(mApplication, url, options, downloaderListener);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getConfig(String configUrl, IContentListener<PSConfig> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                Uri uri = Uri.parse(configUrl);
                getConfig(uri, contentListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void getEdition(String editionGuid, String pageType, IContentListener<PageCollection> listener) {
        ContentOptions options = new ContentOptions();
        options.requestedPath = mPathManager.getTempDirFor(sCurrentPubGuid, editionGuid);
        options.pageType = pageType;
        getEdition(editionGuid, options, listener);
    }

    @Override
    public void getEditionListFromDb(Boolean downloadedOnly, IContentListListener<List<PageCollection>> listener) {
        getEditionListFromDb(null, downloadedOnly, listener);
    }

    @Override
    public void getImage(String url, ContentOptions options, IContentListener<ByteContent> contentListener) {
        IContentListener<ByteContent> byteListener = new IContentListener<ByteContent>() {
            @Override
            public void failed(ContentException exception) {
                if (contentListener != null) {
                    contentListener.failed(exception);
                }
            }

            @Override
            public void deliverContent(ByteContent imgBytes) {
                if (imgBytes != null) {
                    contentListener.deliverContent(imgBytes);
                }
            }
        };

        PSUtils.isValidUrl(url);

        getBytesFromUrl(url, options, byteListener);
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String pageId) {
        ContentOptions options = new ContentOptions();
        options.pageId = pageId;
        return getLivePage(options);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageList(String editionGuid, String pageType) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        return getLivePageList(editionGuid, options);
    }

    @Override
    public void getPageListFromDb(String editionGuid, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener) {
        PSThreadManager.getInstance().submit(() -> {
            BaseReaderPageDao pageDao = getPageDao(options.pageType);
            try {
                List<? extends BaseReaderPage> pages;
                // downloaded set to false takes the same branches as null, so it never filters out
                // downloaded pages.
                if (options.downloaded != null && options.downloaded) {
                    if (TextUtils.isEmpty(editionGuid)) {
                        pages = pageDao.getDownloadedPages(options.downloaded);
                    } else {
                        pages = pageDao.getDownloadedPages(editionGuid, options.downloaded);
                    }
                } else {
                    if (options.bookmarked == null) {
                        if (TextUtils.isEmpty(editionGuid)) {
                            pages = pageDao.getPages(options.pageType);
                        } else {
                            pages = pageDao.getPages(editionGuid, options.pageType);
                        }
                    } else {
                        if (TextUtils.isEmpty(editionGuid)) {
                            pages = pageDao.getPagesOfAllEditions(options.pageType, options.bookmarked);
                        } else {
                            pages = pageDao.getPages(editionGuid,
                                    options.pageType,
                                    options.bookmarked);
                        }
                    }
                }


                if (listener != null) {
                    listener.deliverContent(pages);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    @Override
    public void getZip(String url, ContentOptions options, IContentListener<ByteContent> contentListener) {
        IContentListener<ByteContent> baseContentListener = new IContentListener<ByteContent>() {
            @Override
            public void failed(ContentException exception) {
                if (contentListener != null) {
                    contentListener.failed(exception);
                }
            }

            @Override
            public void deliverContent(ByteContent content) {
                if (contentListener != null) {
                    contentListener.deliverContent(content);
                }
            }
        };

        if (options == null) {
            options = new ContentOptions();
        }

        //now set the options
        options.isGonnaBeBig = true;
        options.cacheStrategy = "network_only";
        if (TextUtils.isEmpty(options.requestedPath)) {
            options.requestedPath = mPathManager.getTempDirFor("zip");
        }

        getBytesFromUrl(url, options, contentListener);
    }

    @Override
    public void getZones(String pubguid, Date date, IContentListListener<List<ReaderPublication>> contentListener) {
        ContentOptions options = new ContentOptions();
        options.uniqueId = pubguid;
        options.date = date.getDate() + "/" + (date.getMonth() + 1) + "/" + (date.getYear() + 1900);
        getZones(options, contentListener);
    }

    @Override
    public void getConfig(Uri configUri, IContentListener<PSConfig> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                Uri uri = configUri;
                if (uri == null) {
                    uri = mEndpointManager.getConfigEndpoint();
                }

                if (uri != null) {
                    //first, do we know anything about the config we are trying to get
                    String defaultStateJson = FileManipUtils.loadAssetTextAsString(mReaderManager.getApplicationContext(), "defaultState.json");
                    // A missing or empty default-state asset is skipped, and the config is still
                    // loaded.
                    if (!TextUtils.isEmpty(defaultStateJson)) {
                        Object parse = mReaderManager.getParserManager().parse(new ConfigItemStateParser(), defaultStateJson, null);

                        if (parse instanceof PSConfigItemState) {
                            mReaderManager.getConfigManager().setDefaultConfigItemState((PSConfigItemState) parse);
                        }
                    }


                    final String configEndpointString = uri.toString();
                    //Get the scheme or we might be looking file for the config
                    String scheme = "/";
                    if (!TextUtils.isEmpty(configEndpointString) || !configEndpointString.startsWith("/")) {
                        scheme = uri.getScheme();
                    }
                    final String finalScheme = scheme;
                    IContentListener<Feed> configContentListener = new IContentListener<Feed>() {

                        @Override
                        public void failed(ContentException exception) {
                            contentListener.failed(exception);
                        }

                        @Override
                        public void deliverContent(Feed content) {
                            Object parse = mParserManager.parse(new ConfigParser(), content.getContent(), null);
                            if (parse instanceof PSConfig) {
                                PSConfig config = (PSConfig) parse;
                                // The URL reported by the feed is used first. Otherwise the
                                // endpoint string becomes the config's URL for an http scheme, or
                                // its content dir for any other source.
                                if (!TextUtils.isEmpty(content.getUrl())) {
                                    config.setUrl(content.getUrl());
                                } else if (!TextUtils.isEmpty(configEndpointString)) {
                                    if (!TextUtils.isEmpty(finalScheme) && finalScheme.startsWith("http")) {
                                        config.setUrl(configEndpointString);
                                    } else {
                                        config.setContentDir(configEndpointString);
                                    }
                                }
                                contentListener.deliverContent(config);
                            } else {
                                contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                            }
                        }
                    };

                    // A URI with no scheme, such as a bare path, has a null scheme and is read as
                    // an asset name. A URI that starts with the asset prefix is also read from
                    // assets.
                    if (!TextUtils.isEmpty(finalScheme) && !configEndpointString.startsWith(ASSETS_PATH)) {
                        if (finalScheme.startsWith("http")) {
                            //Get it from url
                            ContentOptions options = new ContentOptions();
                            options.cacheStrategy = "prefer_network";
                            // prefer_network is passed to the downloads manager for remote
                            // configs, the same strategy getPublication and search use.
                            getFeed(configEndpointString, options, configContentListener);
                        } else {
                            // Other schemes, such as content or file, are opened through the
                            // ContentResolver. The text is read as UTF-8 and the stream is closed
                            // in finally even when reading throws.
                            InputStream inputStream = mApplication.getContentResolver().openInputStream(uri);
                            if (inputStream != null) {
                                //we can read the config as a string here.
                                String configString;
                                try {
                                    configString = IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
                                } finally {
                                    inputStream.close();
                                }
                                Feed content = new Feed();
                                content.setContent(configString);

                                configContentListener.deliverContent(content);
                            } else {
                                configContentListener.failed(new ContentException(ContentException.Reason.UNKNOWN));
                            }
                        }
                    } else {
                        //Get it from Assets.
                        String configString = FileManipUtils.loadAssetTextAsString(mReaderManager.getApplicationContext(), configEndpointString.replace(ASSETS_PATH, ""));
                        if (!TextUtils.isEmpty(configString)) {
                            Feed content = new Feed();
                            content.setContent(configString);

                            configContentListener.deliverContent(content);
                        } else {
                            configContentListener.failed(new ContentException(ContentException.Reason.UNKNOWN));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void getEditionListFromDb(List<String> editionGuids, IContentListListener<List<PageCollection>> listener) {
        getEditionListFromDb(editionGuids, null, listener);
    }

    @Override
    public void getFeed(String url, ContentOptions options, final IContentListener<Feed> contentListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                IDownloaderListener downloaderListener = new IDownloaderListener() {
                    @Override
                    public void downloadComplete(String key, CachedObject cachedObject, GenericRequest<?> originalRequest) {
                        try {
                            // The Feed is built before the caller is looked up, so it is made even
                            // when no listener is registered.
                            Feed feed = new Feed(cachedObject);
                            IContentListener contentListener = getDownloadListener(key, this);
                            if (contentListener != null) {
                                contentListener.deliverContent(feed);
                            }

                            removeContentListener(key, this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(String key, GenericRequest<?> originalRequest, ContentException exception) {
                        try {
                            IContentListener contentListener = getDownloadListener(key, this);
                            if (contentListener != null) {
                                contentListener.failed(exception);
                            }

                            mDownloadsManager.cancelDownload(key);
                            removeContentListener(key, this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                addToContentListeners(url, downloaderListener, contentListener);
                mDownloadsManager.download(mApplication, url, options, downloaderListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, Boolean bookmarked) {
        return getLivePageListFromDb(editionGuid, "normal", bookmarked);
    }

    @Override
    public <T extends IContent> void getEditionListFromDb(List<String> editionGuids, Boolean downloadedOnly, IContentListListener<List<T>> listener) {
        PSThreadManager.getInstance().submit(() -> {
            List<ReaderEdition> editions = null;
            if (editionGuids == null) {
                if (downloadedOnly == null) {
                    editions = mReaderEditionDao.getEditions();
                } else {
                    editions = mReaderEditionDao.getEditions(downloadedOnly.booleanValue());
                }
            } else {
                if (downloadedOnly == null) {
                    editions = mReaderEditionDao.getEditions(editionGuids);
                } else {
                    editions = mReaderEditionDao.getEditions(editionGuids, downloadedOnly);
                }
            }

            if (listener != null) {
                try {
                    if (editions != null) {
                        listener.deliverContent((List<T>) editions);
                    } else {
                        listener.failed(new ContentException(ContentException.Reason.CANT_RECOVER, TAG));
                    }
                } catch (Exception e) {
                    listener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG, e));
                }

            }
        });
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, String pageType) {
        return getLivePageListFromDb(editionGuid, pageType, null);
    }

    @Override
    public void getPageFromDb(String editionGuid, String pageId, IContentListener<BaseReaderPage> listener) {
        ContentOptions options = new ContentOptions();
        options.pageId = pageId;
        getPageFromDb(editionGuid, options, listener);
    }

    @Override
    public void getPageList(String editionGuid, IContentListListener<List<? extends BaseReaderPage>> listener) {
        getPageList(editionGuid, new ContentOptions(), listener);
    }

    @Override
    public void getSearchResults(String endpoint, final IContentListListener<List<SearchResult>> contentListener) {
        try {
            Log.w(TAG, "Search: " + endpoint);
            ContentOptions options = new ContentOptions();
            options.requestedPath = ReaderManager.getInstance().getPathManager().getTempDirFor("search");
            options.cacheStrategy = "prefer_network";
            getFeed(endpoint, options, new IContentListener<Feed>() {
                @Override
                public void deliverContent(Feed content) {
                    if (content != null && !TextUtils.isEmpty(content.getContent())) {
                        Object o = mReaderManager.getParserManager().parse(new SearchResultsParser(), content.getContent(), null);
                        if (o instanceof SearchResults) {
                            if (contentListener != null) {
                                contentListener.deliverContent(((SearchResults) o).results);
                            }
                        } else {
                            if (contentListener != null) {
                                contentListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                            }
                        }
                    } else {
                        if (contentListener != null) {
                            contentListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                        }
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    if (contentListener != null) {
                        contentListener.failed(exception);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, String pageId) {
        ContentOptions options = new ContentOptions();
        options.pageId = pageId;
        return getLivePage(editionGuid, options);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageList(String editionGuid, ContentOptions options) {
        if (!TextUtils.isEmpty(options.pageType)) {
            if (!options.pageType.equals("normal")) {
                PSThreadManager.getInstance().submit(() -> {
                    getPageListFromEndpoint(editionGuid, options, null);
                });
            }
        }
        return getLivePageListFromDb(editionGuid, options);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, String pageType, Boolean bookmarks) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        options.bookmarked = bookmarks;
        return getLivePageListFromDb(editionGuid, options);
    }

    @Override
    public void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> contentListener) {
        //Check if we already have the file in our cache
        IContentListener<ByteContent> internalListener = new IContentListener<ByteContent>() {
            @Override
            public void deliverContent(ByteContent content) {
                if (content != null) {
                    final String id = content.getId();
                    //jpg content may come without a guid, so fall back to the page's id.
                    if (TextUtils.isEmpty(id) || id.equals("0")) { //default guid
                        content.setId(page.getId());
                    }

                    if (contentListener != null) {
                        contentListener.deliverContent(content);
                    }
                }
            }

            @Override
            public void failed(ContentException exception) {
                if (contentListener != null) {
                    contentListener.failed(exception);
                }
            }
        };

        String contentUrl = page.getUrl();
        //if not from zip, then we can assume it has to come from network. otherwise go by downloaded value.
        // if our file is in the cache and expired, go to the network
        // if our file is in cache and not expired, deliver it.
        if (page.isFromZip() || page.isDownloaded()) {
            CacheDaoListener cacheListener = new CacheDaoListener() {
                @Override
                public void failure(String message) {
                    downloadPageContent(page, internalListener);
                }

                @Override
                public void success(CachedObject cachedObject) {
                    if (cachedObject != null) {
                        try {
                            // An expired entry from the network is refetched; an expired zip entry
                            // is still delivered.
                            if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                downloadPageContent(page, internalListener);
                                return;
                            }

                            cachedObject.setIsFromCache(true);
                            // In-memory bytes are used first, then the entry's file on disk. If
                            // neither gives bytes, the page is downloaded below.
                            if (cachedObject.data != null) {
                                ByteContent byteContent = new ByteContent(cachedObject);
                                internalListener.deliverContent(byteContent);
                                return;
                            } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                byte[] bytesFromDisk = mCacheManager.getCachedBytesFromDisk(cachedObject);
                                if (bytesFromDisk != null) {
                                    cachedObject.data = bytesFromDisk;
                                    ByteContent byteContent = new ByteContent(cachedObject);
                                    internalListener.deliverContent(byteContent);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    downloadPageContent(page, internalListener);
                }
            };

            mCacheManager.getCachedObjectByUrl(contentUrl, cacheListener);
        } else {
            downloadPageContent(page, internalListener);
        }
    }

    @Override
    public void getPageList(String editionGuid, String pageType, IContentListListener<List<? extends BaseReaderPage>> listener) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        getPageList(editionGuid, options, listener);
    }

    @Override
    public void getPageListFromEndpoint(String editionGuid, String pageType, IContentListListener<List<? extends BaseReaderPage>> listener) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        getPageListFromEndpoint(editionGuid, options, listener);
    }

    @Override
    public void getEdition(String editionGuid, ContentOptions options, IContentListener<PageCollection> listener) {
        //first, make sure we are running this off the main thread
        //this will make blocking network calls.
        PSThreadManager.getInstance().submit(() -> {
            if (listener != null) {
                try {

                    Uri uri = mEndpointManager.getEditionEndpoint(editionGuid);
                    // Raises the timeout to at least 10,000 and keeps a larger value, so 5,000
                    // becomes 10,000 and 30,000 stays. The change is made in the caller's options.
                    if (options.timeout < 10000) {
                        options.timeout = 10000; //default to more for edition requests.
                    }

                    IContentListener<Feed> feedListener = new IContentListener<Feed>() {
                        @Override
                        public void deliverContent(Feed content) {
                            try {
                                // The feed's id is set to the requested guid before parsing, so
                                // the parser sees the right edition id even for cached content.
                                content.setId(editionGuid);
                                ReaderEditionParser editionParser = new ReaderEditionParser(content);
                                // Pages are parsed only when a page type is given. An empty type
                                // gives an edition without pages, which ends below in CACHE_ERROR.
                                editionParser.setParsePages(!TextUtils.isEmpty(options.pageType));
                                Object parse = mParserManager.parse(editionParser, content.getContent(), null);
                                // A parse result that is not a PageCollection is reported as
                                // PARSE_FAILED.
                                if (parse instanceof PageCollection) {
                                    PageCollection newEdition = (PageCollection) parse;
                                    PageCollection oldEdition = mReaderEditionDao.getEdition(newEdition.getId());
                                    PageCollection editionToUse;
                                    // Stored bookmark and download flags are merged into the fresh
                                    // pages first. The fresh edition is then merged into the
                                    // stored row, which becomes the edition that is used.
                                    checkReaderPages(newEdition, "normal");

                                    if (oldEdition != null) {
                                        //merge new into old
                                        oldEdition.addContent(newEdition);
                                    }
                                    editionToUse = (oldEdition != null) ? oldEdition : newEdition;

                                    List<BaseReaderPage> pages = editionToUse.getPages();
                                    if (pages != null) {
                                        for (BaseReaderPage page : pages) {
                                            page.setIsFromCache(editionToUse.isFromCache());
                                        }
                                        if (options != null) {
                                            // Non-null bookmark and download flags in the options
                                            // override the edition's own flags before it is
                                            // written.
                                            if (options.bookmarked != null) {
                                                editionToUse.setIsBookmarked(options.bookmarked);
                                            }
                                            if (options.downloaded != null) {
                                                editionToUse.setIsDownloaded(options.downloaded);
                                            }
                                        }
                                        // Always written under "normal", even when the request
                                        // type is "popup", because these are the edition's normal
                                        // pages.
                                        insertEditionIfNeeded(editionToUse, pages, "normal", listener);
                                        if ("popup".equals(options.pageType)) {
                                            // For "popup", downloadEditionArticles delivers to the
                                            // listener itself, so this branch does not deliver
                                            // here.
                                            downloadEditionArticles(editionGuid, options, editionToUse, pages, listener);
                                        } else {
                                            listener.deliverContent(editionToUse);
                                        }
                                    } else {
                                        listener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                                    }
                                } else {
                                    listener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                            }
                        }

                        @Override
                        public void failed(ContentException exception) {
                            if (listener != null) {
                                listener.failed(exception);
                            }
                        }
                    };
                    // Volley's GET constant, set on the shared options before either the cache or
                    // the network path runs.
                    options.httpRequestMethod = Request.Method.GET;

                    // Read on this worker thread before any fetch. Only a stored edition marked
                    // downloaded is looked for in the cache, under its endpoint URL.
                    BaseContent localEdition = mReaderEditionDao.getEdition(editionGuid);
                    if (localEdition != null && localEdition.isDownloaded()) {
                        // A fresh copy of a downloaded edition is kept where its download lives.
                        options.requestedPath = mPathManager.getCurrentPathForContent(localEdition);
                        CacheDaoListener cacheListener = new CacheDaoListener() {
                            @Override
                            public void failure(String message) {
                                getFeed(uri.toString(), options, feedListener);
                            }

                            @Override
                            public void success(CachedObject cachedObject) {
                                if (cachedObject != null) {
                                    try {
                                        // An expired network entry is refetched from the endpoint,
                                        // while an expired zip entry is still parsed.
                                        if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                            getFeed(uri.toString(), options, feedListener);
                                            return;
                                        }

                                        cachedObject.setIsFromCache(true);
                                        // In-memory data is used first, then the entry's dir path
                                        // on disk. If neither gives data, the edition is fetched
                                        // from the network below.
                                        if (cachedObject.data != null) {
                                            Feed feed = new Feed(cachedObject);
                                            feedListener.deliverContent(feed);
                                            return;
                                        } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                            byte[] bytesFromDisk = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                            if (bytesFromDisk != null) {
                                                cachedObject.data = bytesFromDisk;
                                                Feed feed = new Feed(cachedObject);
                                                feedListener.deliverContent(feed);
                                                return;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                getFeed(uri.toString(), options, feedListener);
                            }
                        };

                        mReaderManager.getCacheManager().getCachedObjectByUrl(uri.toString(), cacheListener);

                    } else {
                        //go to network
                        getFeed(uri.toString(), options, feedListener);
                    }
                } catch (Exception e) {
                    // Any exception while setting up the request, including from the endpoint
                    // manager or the DAO, is reported as EXCEPTION.
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    @Override
    public void getPageFromDb(String editionGuid, ContentOptions options, IContentListener<BaseReaderPage> listener) {
        PSThreadManager.getInstance().submit(() -> {
            BaseReaderPage page = null;
            try {
                // The DAO follows options.pageType, so a null type searches only normal pages.
                BaseReaderPageDao pageDao = getPageDao(options.pageType);
                if (editionGuid != null) {
                    if (!TextUtils.isEmpty(options.pageId)) {
                        page = pageDao.getPage(editionGuid, options.pageType, options.pageId);
                    } else {
                        page = pageDao.getPage(editionGuid, options.pageType, options.pageNum);
                    }
                } else {
                    if (!TextUtils.isEmpty(options.pageId)) {
                        page = pageDao.getPage(options.pageId);
                    } else {
                        if (listener != null) {
                            listener.failed(new ContentException(ContentException.Reason.CANT_RECOVER, TAG));
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.deliverContent(page);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });


    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(Boolean bookmarked) {
        return getLivePageListFromDb(null, bookmarked);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageListFromDb(String editionGuid, ContentOptions options) {
        BaseReaderPageDao pageDao = getPageDao(options.pageType);
        MediatorLiveData<List<ReaderPage>> mediatorLiveData = null;
        try {
            mediatorLiveData = new MediatorLiveData<>();

            // The DAO query is chosen once, when the mediator is built. Later changes to options
            // do not change the source.
            mediatorLiveData.addSource(options.bookmarked != null ?
                            (TextUtils.isEmpty(editionGuid) ?
                                    pageDao.getLivePagesOfAllEditions(options.pageType, options.bookmarked) :
                                    pageDao.getLivePages(editionGuid, options.pageType, options.bookmarked)) :
                            pageDao.getLivePages(editionGuid, options.pageType),

                    mediatorLiveData::setValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mediatorLiveData;
    }

    @Override
    public void getPageFromDb(String editionGuid, int pageNum, IContentListener<BaseReaderPage> listener) {
        ContentOptions options = new ContentOptions();
        options.pageNum = pageNum;
        getPageFromDb(editionGuid, options, listener);
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, int pageNum) {
        ContentOptions options = new ContentOptions();
        options.pageNum = pageNum;
        return getLivePage(editionGuid, options);
    }

    @Override
    public void getPageListFeed(String editionGuid, IContentListener<Feed> listener) {
        // With "normal", getPageListFeed sets no URL, because only the "popup" type resolves a
        // list URL.
        getPageListFeed(editionGuid, "normal", listener);
    }

    @Override
    public void getPageListFeed(String editionGuid, String pageType, IContentListener<Feed> listener) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        getPageListFeed(editionGuid, options, listener);
    }

    @Override
    public void getPageFromDb(String editionGuid, int pageNum, String pageType, IContentListener<BaseReaderPage> listener) {
        ContentOptions options = new ContentOptions();
        options.pageNum = pageNum;
        options.pageType = pageType;
        getPageFromDb(editionGuid, options, listener);
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, int pageNum) {
        ContentOptions options = new ContentOptions();
        options.pageType = pageType;
        options.pageNum = pageNum;
        return getLivePage(editionGuid, options);
    }

    @Override
    public void getPageFromDb(ContentOptions options, IContentListener<BaseReaderPage> listener) {
        // A null guid means only options.pageId can find the page; without one the result is
        // CANT_RECOVER.
        getPageFromDb(null, options, listener);
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, ContentOptions options) {
        BaseReaderPageDao pageDao = getPageDao(options.pageType);
        if (editionGuid != null) {
            if (!TextUtils.isEmpty(options.pageId)) {
                return pageDao.getLivePage(editionGuid, options.pageType, options.pageId);
            } else {
                return pageDao.getLivePage(editionGuid, options.pageType, options.pageNum);
            }
        } else {
            if (!TextUtils.isEmpty(options.pageId)) {
                return pageDao.getLivePage(options.pageId);
            } else {
                return null;
            }
        }
    }

}
