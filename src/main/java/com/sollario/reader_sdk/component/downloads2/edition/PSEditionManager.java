/*
 * Tracks each edition download as a stored state and drives it through a fixed pipeline: queue,
 * download the zip, copy it to the requested path, extract it, register the extracted pages and
 * articles in the cache, then report success or failure. Each step writes a DownloadEntry with
 * addEntry. The observer set up in the constructor receives the database's entry list, mirrors it
 * in mDownloads through updateDownloadsMap, and calls onDownloadStateChanged for each entry whose
 * state changed, which runs the next step. Progress listeners are kept per edition guid: download
 * progress is halved into 0–50, extraction fills 50–75 and cache registration 75–100. Removal
 * counts one callback per page and article before it deletes folders and writes DELETED.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Its fields are shared by callbacks arriving from the cache, content and thread managers;
 * mDownloads is a ConcurrentHashMap, mDownloadListeners is a plain HashMap, and the extraction
 * queue is guarded by synchronizing on the queue itself.
 */
public class PSEditionManager implements IEditionManager {
    private static final String TAG = "PS_" + PSEditionManager.class.getSimpleName();
    private final Application mApplication;
    /**
     * Progress listeners per edition guid. The map is created only inside the database observer,
     * so until the first entry list arrives it is null and addDownloadListener skips registration.
     * A list can hold null, which onDownloadStateChanged stores as a placeholder; the notify loops
     * skip nulls.
     */
    private HashMap<String, ArrayList<
            IContentManager.IContentProgressListener>> mDownloadListeners;
    /**
     * In-memory mirror of the database entries, keyed by edition guid, and the source for
     * getState, getEntry and getOptions. It is written only by updateDownloadsMap and removeEntry,
     * so a state written with addEntry is not visible here until the database reports it back.
     */
    private ConcurrentHashMap<String, DownloadEntry> mDownloads;
    private EditionDatabase mEditionDatabase;
    private ReaderManager mReaderManager;
    private IEndpointManager mEndpointManager;
    private IContentManager mContentManager;
    private ICacheManager mCacheManager;
    private IPathManager mPathManager;
    /**
     * Unzippers waiting for the running extraction. They are inserted at index 0 and popped from
     * the end, so they start in the order they were added.
     */
    private Stack<PS_UnZipper> mExtractionQueue = new Stack<>();
    /**
     * True while an unzipper is running; set in extractZipFile and cleared by finishedExtraction
     * when the queue is empty.
     */
    private boolean isExtractionInProgress = false;
    /**
     * totalFiles holds the file count of the current extraction from setTotal, and oldProgress the
     * last percentage sent by setCurrent so the same value is not sent twice in a row.
     * deleteEditionZip resets both to -1.
     */
    private int totalFiles;
    private int oldProgress;

    /**
     * Takes its collaborators from ReaderManager and subscribes for good to the database's
     * distinct entries; each emission creates the listener map on first use and merges the list
     * into mDownloads. Any exception is printed and the fields not yet assigned stay null.
     */
    public PSEditionManager(Application application, IPathManager pathManager) {
        mApplication = application;
        try {
            mReaderManager = ReaderManager.getInstance();
            mEditionDatabase = EditionDatabase.create(application);
            mEditionDatabase.editionDao().getDistinctEntries().observeForever(downloadEntryList -> {
                        if (mDownloadListeners == null) {
                            mDownloadListeners = new HashMap<>();
                        }
                        updateDownloadsMap(downloadEntryList);
                    });
            mPathManager = pathManager;
            mEndpointManager = mReaderManager.getEndpointManager();
            mCacheManager = mReaderManager.getCacheManager();
            mContentManager = mReaderManager.getContentManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map itself; it is null until the first database emission.
     */
    @Override
    public ConcurrentHashMap<String, DownloadEntry> getDownloads() {
        return mDownloads;
    }

    /**
     * True only when the mirror holds SUCCESS; an edition with no entry has a null state and so
     * gives false.
     */
    @Override
    public boolean isDownloaded(PageCollection edition) {
        PSDownloadState state = getState(edition.getEditionGuid());
        return matchesState(state, PSDownloadState.SUCCESS);
    }

    @Override
    public boolean isDownloadedOrDownloading(PageCollection edition) {
        return (isDownloaded(edition) || isInProgress(edition));
    }

    @Override
    public boolean isDownloadedOrDownloadingOrQueued(PageCollection edition) {
        return (isDownloadedOrDownloading(edition) || isQueued(edition));
    }

    /**
     * The five states between the zip request and the final SUCCESS count as in progress; QUEUED,
     * FAILURE, CANCELLED, DELETED and no entry at all do not.
     */
    @Override
    public boolean isInProgress(PageCollection edition) {
        PSDownloadState state = getState(edition.getEditionGuid());
        return matchesState(state, PSDownloadState.DOWNLOADING)
                || matchesState(state, PSDownloadState.DOWNLOADED)
                || matchesState(state, PSDownloadState.EXTRACTING)
                || matchesState(state, PSDownloadState.EXTRACTED)
                || matchesState(state, PSDownloadState.PROCESSING);
    }

    @Override
    public boolean isQueued(PageCollection edition) {
        PSDownloadState state = getState(edition.getEditionGuid());
        return matchesState(state, PSDownloadState.QUEUED);
    }

    /**
     * Uses default ContentOptions; an exception from the chain is printed, not passed to the
     * listener.
     */
    @Override
    public void get(String editionGuid, String publicationId,
                    IContentManager.IContentProgressListener listener) {
        try {
            get(editionGuid, publicationId, new ContentOptions(), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a bare edition holding only the guid and publication id; that object is what the path
     * manager sees when the default requested path is filled in.
     */
    public void get(String editionGuid, String publicationId, ContentOptions contentOptions,
                    IContentManager.IContentProgressListener listener) {
        PageCollection edition = new PageCollection();
        edition.setEditionGuid(editionGuid);
        edition.setPublicationId(publicationId);
        get(edition, contentOptions, listener);
    }

    @Override
    public void get(PageCollection edition, IContentManager.IContentProgressListener listener) {
        get(edition, new ContentOptions(), listener);
    }

    /**
     * Registers the listener, then either replays the finished download or queues a new one. An
     * edition that is null or has no id fails at once with INVALID_EDITION and its listener is not
     * registered.
     */
    @Override
    public void get(PageCollection edition, ContentOptions contentOptions,
                    IContentManager.IContentProgressListener listener) {

        if (edition == null || TextUtils.isEmpty(edition.getId())) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
            return;
        }

        addDownloadListener(edition.getEditionGuid(), listener);
        PSDownloadState state = getState(edition.getEditionGuid());
        // With SUCCESS already mirrored, onDownloadStateChanged runs its SUCCESS branch directly,
        // which delivers the edition to the listeners and drops the entry.
        if (matchesState(state, PSDownloadState.SUCCESS)) {
            //XXX, download already exists
            onDownloadStateChanged(edition);
        } else {
            //XXX, it doesn't exist, onDownloadStateChanged will be called when someone attempts to
            // download
            if (TextUtils.isEmpty(contentOptions.requestedPath)) {
                // Options the caller left unset are filled from the edition: the target path from
                // the path manager, and bookmarked and downloaded as the opposite of the edition's
                // current flags.
                contentOptions.requestedPath = mPathManager.getUpdatedPathForContent(edition);
            }
            if (contentOptions.bookmarked == null) {
                contentOptions.bookmarked = !edition.isBookmarked();
            }

            if (contentOptions.downloaded == null) {
                contentOptions.downloaded = !edition.isDownloaded();
            }
            // Any state other than SUCCESS, or none, leads here. Once the database reports the
            // QUEUED row, updateDownloadsMap calls onDownloadStateChanged, whose QUEUED branch
            // calls download.
            addEntry(edition.getEditionGuid(), PSDownloadState.QUEUED, contentOptions);
        }
    }

    /**
     * Announces DOWNLOAD_EDITION_STARTED, shows a toast, gives the listener a 0 progress with the
     * current mirrored state and asks the content manager for the zip. An edition without a zip
     * url fails with INVALID_URL before anything is announced.
     */
    @Override
    public void download(PageCollection edition, ContentOptions contentOptions,
                         IContentManager.IContentProgressListener listener) {
        String zipUrl = edition.getZipUrl();
        if (TextUtils.isEmpty(zipUrl)) {
            if (listener != null) {
                listener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            }
            return;
        }

        Action startNotifyAction = new Action(Action.ActionName.DOWNLOAD_EDITION_STARTED, TAG);
        startNotifyAction.addParam(Action.ActionParam.STATE,
                PSConfigItemState.ITEM_STATE.ACTIVE);
        startNotifyAction.addParam(Action.ActionParam.EDITION_GUID,
                edition.getEditionGuid());
        mReaderManager.getActionManager().notify(startNotifyAction);
        PSUtils.displayToast(mApplication,
                mApplication.getString(R.string.downloadManager_downloadingEdition));

        if (listener != null) {
            listener.progressUpdate(zipUrl, 0, getState(edition.getEditionGuid()));
        }
        // The content manager's answers go to the listener given here; when called from
        // onDownloadStateChanged that is its progressListener, which writes the states back.
        mReaderManager.getContentManager().getZip(zipUrl, contentOptions, listener);
    }

    /**
     * Reads the mirror only, so it lags behind a pending addEntry; returns null for an unknown or
     * null guid and before the first emission.
     */
    @Override
    public PSDownloadState getState(String editionGuid) {
        try {
            DownloadEntry editionDownloadEntry = getEntry(editionGuid);
            if (editionDownloadEntry != null) {
                return editionDownloadEntry.getState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps one copy of each listener per guid, so adding the same instance twice stores it once;
     * a null listener is stored like any other value. Nothing happens while the map is missing or
     * the guid is empty.
     */
    @Override
    public void addDownloadListener(String editionGuid,
                                    IContentManager.IContentProgressListener listener) {
        try {
            if (mDownloadListeners == null || TextUtils.isEmpty(editionGuid)) {
                return;
            }
            ArrayList<IContentManager.IContentProgressListener> editionDownloadListeners
                    = mDownloadListeners.get(editionGuid);
            if (editionDownloadListeners == null) {
                editionDownloadListeners = new ArrayList<>();
            }
            if (!editionDownloadListeners.contains(listener)) {
                editionDownloadListeners.add(listener);
                editionDownloadListeners.trimToSize();
            }
            // Needed for a list that was just created; for an existing list it stores the same
            // object again.
            mDownloadListeners.put(editionGuid, editionDownloadListeners);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the edition, then its articles, and hands the edition with articles merged to
     * remove(PageCollection). A failed article load still removes the edition without them; a
     * failed edition load goes to the caller's listener. An empty guid fails with INVALID_EDITION.
     */
    @Override
    public void remove(String editionGuid,
                       IContentManager.IContentListener<PageCollection> contentListener) {
        try {
            if (TextUtils.isEmpty(editionGuid)) {
                if (contentListener != null) {
                    contentListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
                return;
            }
            IContentManager.IContentListener editionListener
                    = new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection contentItem) {
                    IContentManager.IContentListener articlesListener
                            = new IContentManager.IContentListener<PageCollection>() {
                        @Override
                        public void deliverContent(PageCollection updatedContentItem) {
                            // Articles are copied across only when both objects are ReaderEdition;
                            // otherwise the edition is removed as first loaded.
                            if ((contentItem instanceof ReaderEdition)
                                    && (updatedContentItem instanceof ReaderEdition)) {
                                ReaderEdition editionWithArticles = (ReaderEdition) contentItem;
                                editionWithArticles.setArticles(
                                        ((ReaderEdition) updatedContentItem).getArticles());
                                remove(editionWithArticles, contentListener);
                            } else {
                                remove(contentItem, contentListener);
                            }
                        }

                        @Override
                        public void failed(ContentException reason) {
                            remove(contentItem, contentListener);
                        }
                    };
                    mReaderManager.getContentManager().getEditionArticlesOnly(contentItem, articlesListener);
                }

                @Override
                public void failed(ContentException reason) {
                    if (contentListener != null) {
                        contentListener.failed(reason);
                    }
                }
            };
            mReaderManager.getContentManager().getEdition(editionGuid, editionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored edition list with the true flag and removes each edition. Every answer,
     * success or failure, appends to deleted; when its size reaches the list size the whole list
     * is delivered, so a failed removal still counts toward completion.
     */
    @Override
    public void removeAllDownloadedEditions(IContentManager.IContentListListener<List<PageCollection>> contentListener) {
        try {
            final List<Boolean> deleted = new ArrayList<>();
            mContentManager.getEditionListFromDb(true,
                    new IContentManager.IContentListListener<List<PageCollection>>() {
                        @Override
                        public void deliverContent(List<PageCollection> editionList) {
                            // A null list delivers nothing. Example: three editions give
                            // editionCount 3, and the list is delivered on the third answer
                            // whatever mix of successes and failures arrived.
                            if (editionList != null) {
                                final int editionCount = editionList.size();
                                if (editionCount > 0) {
                                    for (PageCollection pageCollection : editionList) {
                                        remove(pageCollection,
                                                new IContentManager.IContentListener<PageCollection>() {

                                                    @Override
                                                    public void failed(ContentException reason) {
                                                        deleted.add(false);
                                                        if (contentListener != null) {
                                                            if (deleted.size() == editionCount) {
                                                                contentListener.deliverContent(editionList);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void deliverContent(PageCollection pageCollection) {
                                                        deleted.add(true);
                                                        if (contentListener != null) {
                                                            if (deleted.size() == editionCount) {
                                                                contentListener.deliverContent(editionList);
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                } else {
                                    // An empty list is delivered at once, since deleted is empty
                                    // too and 0 equals 0.
                                    if (contentListener != null) {
                                        if (deleted.size() == editionCount) {
                                            contentListener.deliverContent(editionList);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void failed(ContentException reason) {
                            if (contentListener != null) {
                                contentListener.failed(reason);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes an edition's files while keeping what is bookmarked or downloaded. Pages that are
     * neither are moved to the updated path; kept pages and bookmarked articles put their paths in
     * excludeList so the final folder delete spares them. Each answer calls
     * onEditionContentRemoved, which does the final delete when the count runs out.
     */
    @Override
    public void remove(PageCollection edition,
                       IContentManager.IContentListener<PageCollection> contentListener) {
        try {
            if (edition == null) {
                return;
            }
            List<BaseReaderPage> pageList = edition.getPages();
            // An edition with no pages is reloaded by guid, which comes back here with the loaded
            // pages and articles.
            if (pageList.isEmpty()) {
                remove(edition.getEditionGuid(), contentListener);
            } else {
                // path is where moved content goes and is handed on to onEditionContentRemoved;
                // with an empty path none of the steps below run.
                String path = mPathManager.getUpdatedPathForContent(edition);
                if (!TextUtils.isEmpty(path)) {
                    AtomicInteger semaphoreCount = new AtomicInteger();
                    List<BaseReaderPage> articleList = null;
                    List<String> excludeList = new ArrayList<>();
                    // The counter covers one callback per page and per article, and two more per
                    // kept page. onEditionContentRemoved finishes the removal when the counter drops below 1.
                    semaphoreCount.addAndGet(pageList.size());
                    // Example: three pages, one of them bookmarked, and two unbookmarked articles
                    // give 3 + 2 + 2 = 7. The kept page answers three times (its own call and two
                    // cache lookups), the other two pages and the two articles once each through
                    // moveListener, so the seventh answer finishes the removal.
                    if (edition instanceof ReaderEdition) {
                        PageGroups articleGroup = ((ReaderEdition) edition).getArticles();
                        if (articleGroup != null) {
                            articleList = articleGroup.getPageList();
                            if (articleList != null) {
                                semaphoreCount.addAndGet(articleList.size());
                            }
                        }
                    }
                    // Answers the jpg and PXML lookups of kept pages; a found cached object has
                    // its full path added to excludeList, and found or not it counts one answer.
                    ICacheManager.CacheDaoListener cacheDaoListener
                            = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject object) {
                            excludeList.add(object.getFullPath());
                            onEditionContentRemoved(edition, path, contentListener, excludeList, semaphoreCount);
                        }

                        @Override
                        public void failure(String reason) {
                            onEditionContentRemoved(edition, path, contentListener, excludeList, semaphoreCount);
                        }
                    };
                    // Counts one answer per moved page or article, whether the move succeeds or
                    // fails.
                    IContentManager.IContentListener<IContent> moveListener
                            = new IContentManager.IContentListener<IContent>() {
                        @Override
                        public void deliverContent(IContent content) {
                            onEditionContentRemoved(edition, path, contentListener, excludeList, semaphoreCount);
                        }

                        @Override
                        public void failed(ContentException reason) {
                            onEditionContentRemoved(edition, path, contentListener, excludeList, semaphoreCount);
                        }
                    };
                    for (BaseReaderPage page : pageList) {
                        if (page.isBookmarked() || page.isDownloaded()) {
                            // Its jpg and PXML lookups answer too: two more callbacks.
                            semaphoreCount.addAndGet(2);
                            // The page's own file is excluded and its own count spent at once; the
                            // two lookups below spend the other two.
                            excludeList.add(page.getFullPath());
                            onEditionContentRemoved(edition, path, contentListener, excludeList, semaphoreCount);
                            // The jpg and PXML urls are built from the page and looked up in the
                            // cache so their stored files can be excluded as well.
                            String url = mEndpointManager.getPageJpgEndpoint(
                                    page.getIosPid()).toString();
                            mCacheManager.getCachedObject(url, cacheDaoListener);
                            url = mEndpointManager.getPXMLEndpoint(page).toString();
                            mCacheManager.getCachedObject(url, cacheDaoListener);
                        } else {
                            mReaderManager.getContentManager().moveContent(page, path, moveListener);
                        }
                    }
                    if (articleList != null) {
                        for (BaseReaderPage article : articleList) {
                            // Every article is marked not downloaded; only bookmarked ones stay,
                            // excluded by path and counted at once.
                            article.setIsDownloaded(false);
                            if (!article.isBookmarked()) {
                                mReaderManager.getContentManager().moveContent(article, path, moveListener);
                            } else {
                                excludeList.add(article.getFullPath());
                                onEditionContentRemoved(edition, path, contentListener, excludeList, semaphoreCount);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a CANCELLED copy of the current entry with no zip location and hands it to the
     * private cancelDownload, which deletes that row and then cancels the system download. A null
     * id or guid does nothing.
     */
    @Override
    public void cancelDownload(String downloadId, String editionGuid) {
        if (downloadId == null || editionGuid == null) {
            return;
        }
        try {
            DownloadEntry previousEntry = getEntry(editionGuid);
            ContentOptions contentOptions = getOptions(editionGuid);
            DownloadEntry newEntry;
            if (previousEntry == null) {
                newEntry = new DownloadEntry();
            } else {
                newEntry = previousEntry.clone();
            }
            newEntry.setZipLocation(null);
            newEntry.setEditionGuid(editionGuid);
            newEntry.setState(PSDownloadState.CANCELLED);
            newEntry.setContentOptions(contentOptions);
            cancelDownload(downloadId, newEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread manager, deleting the row before asking the downloads manager to cancel.
     * A null entry does nothing.
     */
    private void cancelDownload(String downloadId, DownloadEntry downloadEntry) {
        if (downloadEntry == null) {
            return;
        }
        try {
            PSThreadManager.getInstance().submit(() -> {
                try {
                    mEditionDatabase.editionDao().delete(downloadEntry);
                    mReaderManager.getDownloadsManager().cancelDownload(downloadId, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Upserts the entry on the thread manager; the mirror changes only when the database observer
     * reports it back.
     */
    public void addEntry(DownloadEntry newEntry) {
        if (newEntry != null) {
            PSThreadManager.getInstance().submit(() -> {
                mEditionDatabase.editionDao().upsert(newEntry);
            }, true);
        }
    }

    /**
     * Builds an entry carrying only the guid for removeEntry(DownloadEntry).
     */
    public void removeEntry(String editionGuid) {
        DownloadEntry entry = new DownloadEntry();
        entry.setEditionGuid(editionGuid);
        removeEntry(entry);
    }

    /**
     * Drops the guid from the mirror at once and deletes the row in the background. Nothing
     * happens while the mirror is missing or the entry is null.
     */
    public void removeEntry(DownloadEntry entry) {
        try {
            if (mDownloads != null && (entry != null)) {
                mDownloads.remove(entry.getEditionGuid());
                PSThreadManager.getInstance().submit(() -> {
                    mEditionDatabase.editionDao().delete(entry);
                }, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These overloads all go through the four-argument form. Those without a zip location pass
     * null, so a later state clears the zip location stored with DOWNLOADED; those without options
     * reuse the entry's current ones.
     */
    public void addEntry(String editionGuid, PSDownloadState downloadState) {
        addEntry(editionGuid, downloadState, null, getOptions(editionGuid));
    }

    public void addEntry(String editionGuid, PSDownloadState downloadState, String zipLocation) {
        addEntry(editionGuid, downloadState, zipLocation, getOptions(editionGuid));
    }

    public void addEntry(String editionGuid, PSDownloadState downloadState,
                         ContentOptions contentOptions) {
        addEntry(editionGuid, downloadState, null, contentOptions);
    }

    /**
     * Starts from a clone of the mirrored entry when there is one, so its other fields carry over,
     * then sets zip location, guid, state and options. An unknown guid starts from a fresh entry.
     */
    public void addEntry(String editionGuid, PSDownloadState downloadState, String zipLocation,
                         ContentOptions contentOptions) {
        try {
            DownloadEntry previousEntry = getEntry(editionGuid);
            DownloadEntry newEntry;
            if (previousEntry == null) {
                newEntry = new DownloadEntry();
            } else {
                newEntry = previousEntry.clone();
            }
            newEntry.setZipLocation(zipLocation);
            newEntry.setEditionGuid(editionGuid);
            newEntry.setState(downloadState);
            newEntry.setContentOptions(contentOptions);
            addEntry(newEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the mirror is missing, the guid is null or the guid is unknown.
     */
    private DownloadEntry getEntry(String editionGuid) {
        DownloadEntry editionDownloadEntry = null;
        if (mDownloads != null && editionGuid != null) {
            editionDownloadEntry = mDownloads.get(editionGuid);
        }
        return editionDownloadEntry;
    }

    /**
     * Falls back to new default options for an unknown guid or on an exception.
     */
    private ContentOptions getOptions(String editionGuid) {
        try {
            DownloadEntry editionDownloadEntry = getEntry(editionGuid);
            if (editionDownloadEntry != null) {
                return editionDownloadEntry.getContentOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ContentOptions();
    }

    /**
     * Merges a database emission into the mirror. DELETED and CANCELLED entries are dropped from
     * map and database and announced as DELETED_EDITION. Any other entry whose state differs from
     * the mirrored one, a new guid included, is stored and the next step runs once the edition and
     * its articles load; an entry with an unchanged state is not stored. A null list is ignored.
     */
    private void updateDownloadsMap(List<DownloadEntry> list) {
        if (list == null) {
            return;
        }
        try {
            if (mDownloads == null) {
                mDownloads = new ConcurrentHashMap<>();
            }
            DownloadEntry previousValue;
            PSDownloadState previousState;
            boolean notifyState;
            for (DownloadEntry entry : list) {
                previousState = null;
                notifyState = false;
                String editionGuid = entry.getEditionGuid();
                PSDownloadState newState = entry.getState();
                previousValue = mDownloads.get(editionGuid);
                if (previousValue != null) {
                    previousState = previousValue.getState();
                    // An entry arriving without options keeps the ones mirrored before.
                    if (entry.getContentOptions() == null) {
                        entry.setContentOptions(previousValue.getContentOptions());
                    }
                }
                if ((newState.equals(PSDownloadState.DELETED)) ||
                        (newState.equals(PSDownloadState.CANCELLED))) {
                    removeEntry(entry);
                    Action deletedNotifyAction
                            = new Action(Action.ActionName.DELETED_EDITION, TAG);
                    deletedNotifyAction.addParam(Action.ActionParam.STATE,
                            PSConfigItemState.ITEM_STATE.DEFAULT);
                    deletedNotifyAction.addParam(Action.ActionParam.EDITION_GUID,
                            editionGuid);
                    mReaderManager.getActionManager().notify(deletedNotifyAction);
                } else if (previousState != newState) {
                    notifyState = true;
                }
                if (notifyState) {
                    // The map is updated before the edition loads, so getState already returns
                    // newState when the articles listener checks it.
                    mDownloads.put(editionGuid, entry);
                    IContentManager.IContentListener editionListener
                            = new IContentManager.IContentListener<PageCollection>() {
                        @Override
                        public void deliverContent(PageCollection contentItem) {
                            IContentManager.IContentListener articlesListener
                                    = new IContentManager.IContentListener<PageCollection>() {
                                @Override
                                public void deliverContent(PageCollection updatedContentItem) {
                                    // A state that has moved on meanwhile has its own call: a
                                    // second step on the same state would run it twice.
                                    if (getState(editionGuid) != newState) {
                                        return;
                                    }
                                    if ((contentItem instanceof ReaderEdition)
                                            && (updatedContentItem instanceof ReaderEdition)) {
                                        ((ReaderEdition) contentItem).setArticles(
                                                ((ReaderEdition) updatedContentItem).getArticles());
                                        onDownloadStateChanged(contentItem);
                                    } else {
                                        onDownloadStateChanged(contentItem);
                                    }
                                }

                                @Override
                                public void failed(ContentException reason) {
                                    // When the articles fail to load the step still runs, under
                                    // the same state check.
                                    if (getState(editionGuid) == newState) {
                                        onDownloadStateChanged(contentItem);
                                    }
                                }
                            };
                            mReaderManager.getContentManager().getEditionArticlesOnly(contentItem,
                                    articlesListener);
                        }

                        // When the edition cannot be loaded, a bare ReaderEdition with only its id
                        // set goes to onDownloadFailure, which writes FAILURE and notifies
                        // listeners.
                        @Override
                        public void failed(ContentException reason) {
                            try {
                                ReaderEdition edition = new ReaderEdition();
                                edition.setId(editionGuid);
                                onDownloadFailure(null, edition, reason);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    mReaderManager.getContentManager().getEdition(editionGuid, editionListener);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong when updating the download entry map", e);
        }
    }

    /**
     * Null when the map is missing, the guid is empty or nothing is registered.
     */
    private ArrayList<IContentManager.IContentProgressListener> getDownloadListeners(
            String editionGuid) {
        try {
            if (mDownloadListeners == null || TextUtils.isEmpty(editionGuid)) {
                return null;
            }
            return mDownloadListeners.get(editionGuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes url, percentage and state to each listener of the guid, skipping null placeholders.
     */
    private void notifyDownloadProgressUpdate(String editionGuid, String downloadUrl, int percentProgress, PSDownloadState downloadState) {
        try {
            ArrayList<IContentManager.IContentProgressListener> progressListeners = getDownloadListeners(editionGuid);
            if (progressListeners != null && progressListeners.size() > 0) {
                for (IContentManager.IContentProgressListener progressListener : progressListeners) {
                    if (progressListener != null) {
                        progressListener.progressUpdate(downloadUrl, percentProgress, downloadState);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the finished edition to each non-null listener of the guid.
     */
    private void notifyDownloadSuccess(String editionGuid, PageCollection content) {
        try {
            ArrayList<IContentManager.IContentProgressListener> progressListeners = getDownloadListeners(editionGuid);
            if (progressListeners != null && progressListeners.size() > 0) {
                for (IContentManager.IContentProgressListener progressListener : progressListeners) {
                    if (progressListener != null) {
                        progressListener.deliverContent(content);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the failure reason to each non-null listener of the guid.
     */
    private void notifyDownloadFailure(String editionGuid, ContentException exception) {
        try {
            ArrayList<IContentManager.IContentProgressListener> progressListeners = getDownloadListeners(editionGuid);
            if (progressListeners != null && progressListeners.size() > 0) {
                for (IContentManager.IContentProgressListener progressListener : progressListeners) {
                    if (progressListener != null) {
                        progressListener.failed(exception);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all listeners of the guid; called after success or failure so a later download starts
     * with an empty list.
     */
    private void removeDownloadListener(String editionGuid) {
        try {
            if (mDownloadListeners == null || TextUtils.isEmpty(editionGuid)) {
                return;
            }
            mDownloadListeners.remove(editionGuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the pipeline step for the edition's mirrored state; each step ends by writing the next
     * state, which comes back here through updateDownloadsMap. progressListener links the content
     * manager's answers to the entry: progress writes any new state and is halved, delivery
     * records DOWNLOADED with the zip location, failure goes to onDownloadFailure. Nothing runs
     * without an entry, and any exception ends in onDownloadFailure.
     */
    private void onDownloadStateChanged(PageCollection edition) {
        try {
            final String editionGuid = edition.getEditionGuid();
            final IContentManager.IContentProgressListener progressListener
                    = new IContentManager.IContentProgressListener() {
                @Override
                public void failed(ContentException reason) {
                    try {
                        onDownloadFailure(null, edition, reason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliverContent(IContent downloadedContent) {
                    try {
                        // The download id, the zip's url and the requested path plus the file name
                        // are kept in the options; later steps use uniqueId to delete the
                        // temporary zip, additionalUrl to find the zip's cache record and
                        // requestedPath as the copy target.
                        ContentOptions contentOptions = getOptions(editionGuid);
                        contentOptions.uniqueId = downloadedContent.getId();
                        contentOptions.additionalUrl = downloadedContent.getUrl();
                        if (contentOptions.requestedPath != null) {
                            contentOptions.requestedPath = contentOptions.requestedPath + downloadedContent.getFileName();
                        }
                        // Delivered content that is not a ByteContent throws here and is reported
                        // through failed with EXCEPTION.
                        addEntry(editionGuid, PSDownloadState.DOWNLOADED,
                                ((ByteContent) downloadedContent).getZipLocation(), contentOptions);
                    } catch (Exception e) {
                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }

                @Override
                public void progressUpdate(String contentLocation, int percentProgress, PSDownloadState downloadState) {
                    try {
                        String myEditionGuid = edition.getEditionGuid();

                        PSDownloadState existingState = getState(myEditionGuid);
                        // Only a changed state is written, compared with the mirror, so repeated
                        // updates in one state do not rewrite the row.
                        if (existingState != downloadState) {
                            addEntry(edition.getEditionGuid(), downloadState, getOptions(myEditionGuid));
                        }
                        // The download fills the first half of the scale: a reported 60 is passed
                        // on as 30.
                        notifyDownloadProgressUpdate(myEditionGuid, contentLocation, (percentProgress / 2), downloadState);
                    } catch (Exception e) {
                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }
            };

            DownloadEntry editionEntry = getEntry(edition.getEditionGuid());
            if (editionEntry != null) {
                PSDownloadState state = editionEntry.getState();
                ContentOptions contentOptions = getOptions(editionGuid);
                // The system download record for the guid, which may be null; it decides between
                // starting, recovering and recording a finished download.
                DownloadStub downloadStub = mReaderManager.getDownloadsManager().queryBigDownloads(editionGuid);
                if (matchesState(state, PSDownloadState.DOWNLOADING)) {
                    // Without a registered listener the download is (re)started from here
                    ArrayList<IContentManager.IContentProgressListener> downloadListeners
                            = mDownloadListeners.get(edition.getEditionGuid());
                    // The null placeholder marks the download as claimed, so a later DOWNLOADING
                    // emission finds a non-empty list and does not start it again.
                    boolean downloadListenerNull = false;
                    if (downloadListeners == null || downloadListeners.isEmpty()) {
                        downloadListenerNull = true;
                        addDownloadListener(editionGuid, null);
                    }
                    if (downloadListenerNull) {
                        // Without a system record a new download starts; a running one is
                        // requested again with the options re-read; any other status starts
                        // nothing.
                        if (downloadStub == null) {
                            download(edition, contentOptions, progressListener);
                        } else if (downloadStub.status == DownloadManager.STATUS_RUNNING) {
                            //retry the download
                            contentOptions = getOptions(editionGuid);
                            download(edition, contentOptions, progressListener);
                            Log.d(TAG, "recovering download: " + edition.getDisplayName() + ", " + edition.getUrl());
                        }
                    } else {
                        // With listeners present, a system download that already succeeded is
                        // recorded as DOWNLOADED with its local uri, which moves the pipeline on.
                        if ((downloadStub != null) &&
                                (downloadStub.status == DownloadManager.STATUS_SUCCESSFUL)) {
                            addEntry(editionGuid, PSDownloadState.DOWNLOADED, downloadStub.localUri, contentOptions);
                        }
                    }
                } else if (matchesState(state, PSDownloadState.QUEUED)) {
                    // A queued edition starts its download; the states the content manager reports
                    // are written through progressListener.
                    download(edition, contentOptions, progressListener);
                } else if (matchesState(state, PSDownloadState.DOWNLOADED)) {
                    // The zip at the stored location is read through the content resolver and
                    // copied to requestedPath, replacing any existing file; then the temporary zip
                    // is deleted by its download id and EXTRACTING is written. With no stream
                    // nothing is written and the state stays DOWNLOADED.
                    String zipLocation = editionEntry.getZipLocation();
                    InputStream inputStream = mApplication.getContentResolver()
                            .openInputStream(Uri.parse(zipLocation));
                    File destination = new File(contentOptions.requestedPath);
                    if (destination.exists()) {
                        FileUtils.deleteQuietly(destination);
                    }
                    if (inputStream != null) {
                        FileUtils.copyInputStreamToFile(inputStream, destination);
                        try {
                            // A null or non-numeric uniqueId makes parseLong throw
                            // NumberFormatException, which is only logged so the step still
                            // reaches EXTRACTING.
                            mReaderManager.getContentManager().deleteTempZip(Long.parseLong(contentOptions.uniqueId),
                                    null);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "download id was null when attempting to delete the temporary zip", e);
                        }
                        // The two-argument addEntry clears the zip location but keeps the options,
                        // whose additionalUrl the later steps need.
                        addEntry(editionGuid, PSDownloadState.EXTRACTING);
                    }
                } else if (matchesState(state, PSDownloadState.EXTRACTING)) {
                    //XXX, extracting zip
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl,
                            new ICacheManager.CacheDaoListener() {
                                @Override
                                public void success(CachedObject object) {
                                    // The zip's cache record, found by the url saved in
                                    // additionalUrl, becomes a ByteContent that extractZipFile
                                    // unpacks into its content directory; a missing record fails
                                    // as ZIP_ERROR.
                                    ByteContent content = new ByteContent(object);
                                    extractZipFile(edition, content);
                                }

                                @Override
                                public void failure(String reason) {
                                    onExtractionFailure(null, edition,
                                            new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                                }
                            });
                } else if (matchesState(state, PSDownloadState.EXTRACTED)) {
                    //XXX, extracted zip, moving to processing
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl,
                            new ICacheManager.CacheDaoListener() {
                                @Override
                                public void success(CachedObject object) {
                                    // onExtractionSuccess checks that the content directory exists
                                    // before writing PROCESSING.
                                    ByteContent content = new ByteContent(object);
                                    onExtractionSuccess(content.getContentDir(),
                                            content, edition);
                                }

                                @Override
                                public void failure(String reason) {
                                    onExtractionFailure(null, edition,
                                            new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                                }
                            });
                } else if (matchesState(state, PSDownloadState.PROCESSING)) {
                    //XXX, processing, fetching additional resources and articles
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl,
                            new ICacheManager.CacheDaoListener() {
                                @Override
                                public void success(CachedObject object) {
                                    // processDownload registers the extracted files found in the
                                    // zip's content directory.
                                    BaseContent content = new ByteContent(object);
                                    processDownload(content.getContentDir(), content,
                                            edition.getEditionGuid());
                                }

                                @Override
                                public void failure(String reason) {
                                    onDownloadFailure(null, edition,
                                            new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                                }
                            });
                } else if (matchesState(state, PSDownloadState.SUCCESS)) {
                    //XXX, everything is done, mark as download complete, notify listeners
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl,
                            new ICacheManager.CacheDaoListener() {
                                @Override
                                public void success(CachedObject object) {
                                    // onDownloadSuccess removes the zip and temp folder and
                                    // delivers the edition; a missing cache record fails as
                                    // CACHE_ERROR instead.
                                    ByteContent content = new ByteContent(object);
                                    onDownloadSuccess(content, edition);
                                }

                                @Override
                                public void failure(String reason) {
                                    onDownloadFailure(null, edition,
                                            new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                                }
                            });
                }
            }
        } catch (Exception e) {
            // Any exception from a step, including one while opening or copying the zip, becomes a
            // FAILURE for the edition.
            try {
                onDownloadFailure(null, edition, e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Wraps a plain exception as an EXCEPTION reason.
     */
    public void onDownloadFailure(IContent contentItem, PageCollection editionItem, Exception e) {
        onDownloadFailure(contentItem, editionItem, new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
    }

    /**
     * Writes FAILURE, passes the reason (ZIP_ERROR when none is given) to each listener, forgets
     * the listeners, deletes the zip file and its cache record, and announces
     * DOWNLOAD_EDITION_FAILED. With a null contentItem the cache-record step is skipped, while
     * deleteEditionZip still resets the extraction counters.
     */
    public void onDownloadFailure(IContent contentItem, PageCollection editionWithUrl,
                                  ContentException exception) {
        try {
            String editionGuid = editionWithUrl.getEditionGuid();
            addEntry(editionGuid, PSDownloadState.FAILURE);
            if (exception == null) {
                exception = new ContentException(ContentException.Reason.ZIP_ERROR, TAG);
            }
            notifyDownloadFailure(editionGuid, exception);
            removeDownloadListener(editionGuid);
            deleteEditionZip(contentItem);
            if (contentItem != null) {
                removeTempZipCacheEntry(contentItem.getKey(), null);
            }
            Action errorNotifyAction = new Action(Action.ActionName.DOWNLOAD_EDITION_FAILED, TAG);
            errorNotifyAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
            errorNotifyAction.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
            mReaderManager.getActionManager().notify(errorNotifyAction);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The zip delete is repeated outside the try, so it also runs when an earlier step threw.
        if (contentItem != null) {
            deleteEditionZip(contentItem);
        }
    }

    /**
     * Removes the zip file, its cache record and the edition's temp folder, then delivers the
     * edition, forgets the listeners and drops the tracking entry, so getState returns null for
     * the guid afterwards; finally announces DOWNLOAD_EDITION_FINISHED. An exception in any step
     * turns into onDownloadFailure.
     */
    public void onDownloadSuccess(IContent contentItem, PageCollection editionWithUrl) {
        try {
            String editionGuid = editionWithUrl.getEditionGuid();
            Log.d(TAG, "onDownloadSuccess: " + editionWithUrl.getDisplayName() + ", " + editionWithUrl.getUrl() + ", " + editionGuid);
            deleteEditionZip(contentItem);
            removeTempZipCacheEntry(contentItem.getKey(), null);
            String tempDir = mPathManager.getTempDirFor(editionWithUrl.getPublicationId(),
                    editionGuid);
            mCacheManager.deleteCachedDir(tempDir, null);
            notifyDownloadSuccess(editionGuid, editionWithUrl);
            removeDownloadListener(editionGuid);
            removeEntry(editionGuid);

            Action notifyAction = new Action(Action.ActionName.DOWNLOAD_EDITION_FINISHED, TAG);
            notifyAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.INACTIVE);
            notifyAction.addParam(Action.ActionParam.EDITION_GUID, editionGuid);
            mReaderManager.getActionManager().notify(notifyAction);

        } catch (Exception e) {
            onDownloadFailure(contentItem, editionWithUrl, e);
        }
    }

    /**
     * Extraction errors are reported as ZIP_ERROR.
     */
    public void onExtractionFailure(IContent contentItem, PageCollection editionItem, Exception e) {
        onDownloadFailure(contentItem, editionItem, new ContentException(ContentException.Reason.ZIP_ERROR, TAG, e));
    }

    /**
     * A present destination folder reports 75 and writes PROCESSING; a missing folder fails as
     * ZIP_ERROR.
     */
    public void onExtractionSuccess(String destination, IContent contentItem, PageCollection editionItem) {
        try {
            File destinationFolder = new File(destination);
            if (destinationFolder.exists()) {
                String editionGuid = editionItem.getEditionGuid();
                notifyDownloadProgressUpdate(editionGuid, editionItem.getUrl(), 75, getState(editionGuid));
                addEntry(editionGuid, PSDownloadState.PROCESSING);
            } else {
                onDownloadFailure(contentItem, editionItem, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
        } catch (Exception e) {
            onDownloadFailure(contentItem, editionItem, e);
        }
    }

    /**
     * Also resets totalFiles and oldProgress to -1, so the next extraction's first percentage
     * never equals the old one. A missing file is left alone.
     */
    @Override
    public void deleteEditionZip(IContent zip) {
        try {
            totalFiles = -1;
            oldProgress = -1;
            File zipFile = FileUtils.getFile(zip.getFullPath());
            if (zipFile.exists()) {
                zipFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from each unzipper's end callback: starts the next waiting unzipper, or clears
     * isExtractionInProgress when none waits. The check and the pop run under the queue's lock.
     */
    protected void finishedExtraction() {
        try {
            synchronized (mExtractionQueue) {
                if (mExtractionQueue.size() > 0) {
                    PS_UnZipper unzipper = mExtractionQueue.pop();
                    unzipper.unzip();
                } else {
                    isExtractionInProgress = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only one extraction runs at a time; later requests wait in the queue
    protected void extractZipFile(final PageCollection edition, final IContent zip) {
        try {
            // Turns unzipper callbacks into progress and states: progressBarMax and
            // progressBarUpdate are ignored, setTotal stores the file count, setCurrent reports
            // extraction as 50 to 75, and both end callbacks hand over to finishedExtraction.
            PS_UnZipper.PS_UnZipListener listener = new PS_UnZipper.PS_UnZipListener() {

                @Override
                public void progressBarMax(int max) {
                }

                @Override
                public void progressBarUpdate(int progress) {
                }

                @Override
                public void setCurrent(int current) {
                    try {
                        // Example: setTotal(200) then setCurrent(50) gives 25 percent, sent as 50
                        // + 25 / 4 = 56; the same raw percentage twice in a row is sent once.
                        int percentProgress = (int) ((current / (double) totalFiles) * 100.0);
                        if (oldProgress == percentProgress) {
                            return;
                        }
                        String editionGuid = edition.getEditionGuid();
                        PSDownloadState state = getState(editionGuid);
                        notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(),
                                50 + (percentProgress / 4), state);
                        oldProgress = percentProgress;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void setTotal(int total) {
                    try {
                        totalFiles = total;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void unZipError(Exception e) {
                    e.printStackTrace();
                    try {
                        // The failure is recorded before the next queued extraction starts.
                        onExtractionFailure(zip, edition, e);
                        finishedExtraction();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void finishedSuccessfully() {
                    try {
                        // EXTRACTED is written before the next queued extraction starts; its
                        // emission later leads to onExtractionSuccess.
                        addEntry(edition.getEditionGuid(), PSDownloadState.EXTRACTED);
                        finishedExtraction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            };

            // The unzipper reads the zip's full path and writes into the zip's content directory,
            // the folder the later steps check.
            final PS_UnZipper zipper = new PS_UnZipper("", zip.getFullPath(),
                    zip.getContentDir(), listener);

            // A request arriving while the flag is set is queued at index 0 and started later from
            // finishedExtraction.
            if (!isExtractionInProgress) {
                isExtractionInProgress = true;
                zipper.unzip();
            } else {
                synchronized (mExtractionQueue) {
                    mExtractionQueue.add(0, zipper);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the edition with options pointing at the extracted folder, then its popup articles,
     * and passes the merged edition to processPagesArticles. A missing folder fails as ZIP_ERROR;
     * a failed edition load only notifies listeners, without writing FAILURE.
     */
    public void processDownload(final String destination, final IContent zip, final String editionGuid) {
        File destinationFolder = new File(destination);
        if (destinationFolder.exists()) {
            boolean buildManifest = true;
            try {
                // buildManifest is true when the folder does not contain the file named
                // destination plus manifest.json, joined without a separator; an IOException
                // leaves it true. When the file is present no step follows.
                buildManifest = !FileUtils.directoryContains(destinationFolder,
                        new File(destination + "manifest.json"));

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (buildManifest) {
                // These options point the edition load at the extracted folder with forceMove and
                // downloaded set.
                final ContentOptions contentOptions = new ContentOptions();
                contentOptions.requestedPath = destination;
                contentOptions.forceMove = true;
                contentOptions.downloaded = true;
                final IContentManager.IContentListener pageListener
                        = new IContentManager.IContentListener<PageCollection>() {
                    @Override
                    public void deliverContent(PageCollection contentItem) {
                        IContentManager.IContentListener articlesListener
                                = new IContentManager.IContentListener<PageCollection>() {
                            @Override
                            public void deliverContent(PageCollection updatedContentItem) {
                                if ((contentItem instanceof ReaderEdition)
                                        && (updatedContentItem instanceof ReaderEdition)) {
                                    ((ReaderEdition) contentItem).setArticles(
                                            ((ReaderEdition) updatedContentItem).getArticles());
                                    processPagesArticles(destination, zip, editionGuid,
                                            contentItem);
                                } else {
                                    processPagesArticles(destination, zip, editionGuid,
                                            contentItem);
                                }
                            }

                            @Override
                            public void failed(ContentException reason) {
                                processPagesArticles(destination, zip, editionGuid, contentItem);
                            }
                        };

                        // pageType is set on the shared options only now, after the first load
                        // used them, so the second load asks for the popup pages whose articles
                        // are merged in.
                        contentOptions.pageType = "popup";
                        mReaderManager.getContentManager().getEdition(editionGuid, contentOptions,
                                articlesListener);
                    }

                    @Override
                    public void failed(ContentException reason) {
                        notifyDownloadFailure(editionGuid, reason);
                    }
                };
                mReaderManager.getContentManager().getEdition(editionGuid, contentOptions, pageListener);
            }
        } else {
            ReaderEdition edition = new ReaderEdition();
            edition.setId(editionGuid);
            onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
        }
    }

    /**
     * Registers each page's PDF, JPG and PXML, the popup list and each article from the extracted
     * folder in the cache. Only each page's PDF and each article count toward completion; JPG,
     * PXML and popup list answers are only logged. Each counted answer, found or not, calls
     * onContentReceived, which reports progress and writes SUCCESS when the count reaches zero.
     */
    public void processPagesArticles(String destination, final IContent zip,
                                     final String editionGuid, final PageCollection editionWithUrl) {
        try {
            // Logs lookups only in debug builds; a failure reason that is a valid url is reworded
            // as a missing zip entry.
            final ICacheManager.CacheDaoListener zipLookupListener = new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cachedObject) {
                    if (PSUtils.isDebug()) {
                        Log.d(TAG, "zip contains: " + cachedObject.getUrl());
                    }
                }

                @Override
                public void failure(String reason) {
                    if (PSUtils.isDebug()) {
                        if (PSUtils.isValidUrl(reason)) {
                            reason = "Entry for: " + reason + " was not found in the zip";
                        }
                        Log.e(TAG, reason);
                    }
                }
            };
            // Each run keeps its own count, so editions processed together each reach 0.
            final AtomicInteger semaphoreCount = new AtomicInteger();
            final IContentManager contentManager = mReaderManager.getContentManager();
            List<BaseReaderPage> pageList = editionWithUrl.getPages();
            List<BaseReaderPage> articleList = null;
            if (pageList != null) {
                semaphoreCount.addAndGet(pageList.size());
            }
            if (editionWithUrl instanceof ReaderEdition) {
                PageGroups articleGroup = ((ReaderEdition) editionWithUrl).getArticles();
                if (articleGroup != null) {
                    articleList = articleGroup.getPageList();
                    if (articleList != null) {
                        semaphoreCount.addAndGet(articleList.size());
                    }
                }
            }
            // The total is fixed before any request goes out, so every progress ratio uses the
            // same denominator.
            final int totalSemaphoreCount = semaphoreCount.get();
            if (pageList != null) {
                for (final BaseReaderPage page : pageList) {
                    final ICacheManager.CacheDaoListener listener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            try {
                                // A found file points the page at its cached file name, directory
                                // and key and marks it as coming from the zip before updatePage
                                // stores it.
                                page.setFileName(cachedObject.getFilename());
                                page.setContentDir(cachedObject.getDirPath());
                                page.setKey(cachedObject.getKey());
                                page.setIsFromZip(true);
                                contentManager.updatePage(page, null);
                                onContentReceived(zip, editionWithUrl, semaphoreCount, totalSemaphoreCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(String reason) {
                            try {
                                zipLookupListener.failure(reason);
                                onContentReceived(zip, editionWithUrl, semaphoreCount, totalSemaphoreCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Build the pdf url from the endpoint when the page has none
                    String pdfUrl = page.getUrl();
                    if (TextUtils.isEmpty(pdfUrl)) {
                        pdfUrl = mEndpointManager.getPdfEndpoint(page).toString();
                        page.setUrl(pdfUrl);
                    }
                    mCacheManager.addToCache(destination, pdfUrl, listener);

                    // The JPG and PXML lookups use zipLookupListener and are not counted.
                    String jpgUrl = mEndpointManager.getPageJpgEndpoint(page.getIosPid()
                            , page.isEncrypted()).toString();
                    mCacheManager.addToCache(destination, jpgUrl, zipLookupListener);
                    String pxmlUrl = mEndpointManager.getPXMLEndpoint(page).toString();
                    mCacheManager.addToCache(destination, pxmlUrl, zipLookupListener);
                }
            }
            if (articleList != null) {
                // The popup list is registered once, only for a ReaderEdition with articles, and
                // is not counted.
                mCacheManager.addToCache(destination,
                        ((ReaderEdition) editionWithUrl).getPopupListUrl(),
                        new ICacheManager.CacheDaoListener() {
                            @Override
                            public void success(CachedObject cachedObject) {
                                //Nothing to do here
                            }

                            @Override
                            public void failure(String reason) {
                                zipLookupListener.failure(reason);
                            }
                        });
                for (BaseReaderPage article : articleList) {
                    final ICacheManager.CacheDaoListener articleListener
                            = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            try {
                                article.setFileName(cachedObject.getFilename());
                                article.setContentDir(cachedObject.getDirPath());
                                article.setKey(cachedObject.getKey());
                                article.setIsFromZip(true);
                                contentManager.updatePage(article, null);
                                onContentReceived(zip, editionWithUrl, semaphoreCount, totalSemaphoreCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failure(String reason) {
                            try {
                                zipLookupListener.failure(reason);
                                onContentReceived(zip, editionWithUrl, semaphoreCount, totalSemaphoreCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Articles are looked up by their own url, with no endpoint fallback.
                    mCacheManager.addToCache(destination, article.getUrl(), articleListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ReaderEdition edition = new ReaderEdition();
                edition.setId(editionGuid);
                // Any exception while sending the requests fails the edition as ZIP_ERROR through
                // a bare ReaderEdition holding only its id.
                onDownloadFailure(zip, edition,
                        new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Synchronized: answers come on several threads, and each count must be reported before the
    // next, or a late progress update follows the 100 and SUCCESS.
    public synchronized void onContentReceived(IContent contentItem, PageCollection editionWithUrl,
                                               AtomicInteger semaphoreCount, int totalSemaphoreCount) {
        try {
            // Example: 10 pages and 4 articles give a total of 14. After 7 answers counter is 7,
            // so (14 - 7) / 14 is 50 percent, sent as 75 + 50 / 4 = 87. The fourteenth answer
            // brings counter to 0, which sends 100 with SUCCESS and writes SUCCESS.
            int counter = semaphoreCount.decrementAndGet();
            String editionGuid = editionWithUrl.getEditionGuid();
            if (counter == 0) {
                String downloadUrl = editionWithUrl.getZipUrl();
                notifyDownloadProgressUpdate(editionGuid, downloadUrl, 100, PSDownloadState.SUCCESS);
                // The SUCCESS write leads through updateDownloadsMap to the SUCCESS branch of
                // onDownloadStateChanged and so to onDownloadSuccess.
                addEntry(editionGuid, PSDownloadState.SUCCESS);
            } else {
                PSDownloadState state = getState(editionGuid);
                int percentProgress = (int) (((totalSemaphoreCount - counter + 0.0) /
                        totalSemaphoreCount) * 100.0);
                percentProgress = 75 + (percentProgress / 4);
                notifyDownloadProgressUpdate(editionGuid, editionWithUrl.getZipUrl(), percentProgress, state);
            }
        } catch (Exception e) {
            try {
                onDownloadFailure(contentItem, editionWithUrl, e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Counts down one answer from remove(PageCollection); at zero or below it moves the edition
     * record, deletes the flagged folder except excludeList and the whole unflagged folder, writes
     * DELETED, delivers the edition and announces DELETED_EDITION. The DELETED write also reaches
     * updateDownloadsMap, which drops the entry and sends its own DELETED_EDITION action.
     */
    private void onEditionContentRemoved(PageCollection edition, String destination,
                                         IContentManager.IContentListener
                                                 <PageCollection> contentListener,
                                         List<String> excludeList, AtomicInteger semaphoreCount) {
        try {
            int count = semaphoreCount.decrementAndGet();
            Log.d(TAG, "onEditionContentRemoved: " + count);
            if (count < 1) {
                // The flags are set to find where the bookmarked or downloaded copy lives, then
                // cleared before the move. flaggedPath is the flagged folder and unflaggedPath the
                // unflagged one. Both are deleted, and the first keeps the paths in excludeList.
                edition.setIsBookmarked(true);
                edition.setIsDownloaded(true);
                String flaggedPath = mPathManager.getCurrentPathForContent(edition);
                edition.setIsBookmarked(false);
                edition.setIsDownloaded(false);
                mReaderManager.getContentManager().moveContent(edition, destination, null);
                String unflaggedPath = mPathManager.getCurrentPathForContent(edition);
                // Delete the old content folders
                mCacheManager.deleteCachedDir(flaggedPath, excludeList, null);
                mCacheManager.deleteCachedDir(unflaggedPath, null);
                addEntry(edition.getEditionGuid(), PSDownloadState.DELETED);
                if (contentListener != null) {
                    contentListener.deliverContent(edition);
                }
                Action notifyAction = new Action(Action.ActionName.DELETED_EDITION, TAG);
                notifyAction.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                notifyAction.addParam(Action.ActionParam.EDITION_GUID, edition.getEditionGuid());
                mReaderManager.getActionManager().notify(notifyAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the cache record with the given key and forwards the answer to the optional
     * listener, which both callers pass as null.
     */
    private void removeTempZipCacheEntry(String zipKey,
                                         ICacheManager.CacheDaoListener cacheDaoListener) {
        mCacheManager.deleteCachedRecordByKey(zipKey, new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                if (cacheDaoListener != null) {
                    cacheDaoListener.success(cachedObject);
                }
            }

            @Override
            public void failure(String reason) {
                if (cacheDaoListener != null) {
                    cacheDaoListener.failure(reason);
                }
            }
        });
    }

    /**
     * False when either state is null, so an unknown edition matches nothing; otherwise compares
     * enum identity.
     */
    public boolean matchesState(PSDownloadState localState,
                                PSDownloadState expectedState) {
        return ((expectedState != null) && (localState != null) && (expectedState == localState));
    }

    /**
     * onDownloadStateChanged takes an edition through QUEUED, DOWNLOADING, DOWNLOADED, EXTRACTING,
     * EXTRACTED, PROCESSING and SUCCESS, while FAILURE ends a run. CANCELLED and DELETED rows are
     * dropped from the mirror and the database by updateDownloadsMap.
     */
    public enum PSDownloadState {
        SUCCESS,
        FAILURE,
        DOWNLOADING,
        DOWNLOADED,
        EXTRACTING,
        EXTRACTED,
        PROCESSING,
        QUEUED,
        CANCELLED,
        DELETED,
    }
}
