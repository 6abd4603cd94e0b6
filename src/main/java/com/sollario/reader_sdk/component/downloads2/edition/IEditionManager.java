/*
 * Declares the edition download operations. Editions are fetched or downloaded either as a
 * PageCollection, optionally with ContentOptions, or by edition guid and publication id, with
 * progress reported to an IContentProgressListener. The state queries take a PageCollection, while
 * getState, addDownloadListener and remove also accept an edition guid.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads whole editions for offline reading, with progress, and removes them again.
 */
public interface IEditionManager {

    /** The downloads in progress or finished, by edition guid. */
    ConcurrentHashMap<String, DownloadEntry> getDownloads();

    /**
     * These four queries are nested by name, each later one widening the earlier: downloaded, or
     * downloading too, or queued too.
     */
    boolean isDownloaded(PageCollection edition);

    boolean isDownloadedOrDownloading(PageCollection edition);

    boolean isDownloadedOrDownloadingOrQueued(PageCollection edition);

    boolean isInProgress(PageCollection edition);

    boolean isQueued(PageCollection edition);

    /**
     * Finds the edition by its guid and publication id, not by a PageCollection.
     */
    void get(String editionGuid, String publicationId, IContentManager.IContentProgressListener listener);

    void get(PageCollection edition, IContentManager.IContentProgressListener listener);

    void get(PageCollection edition, ContentOptions contentOptions, IContentManager.IContentProgressListener listener);

    void download(PageCollection edition, ContentOptions contentOptions, IContentManager.IContentProgressListener listener);

    /** Null when the edition has no download entry. */
    PSDownloadState getState(String editionGuid);

    /** Joins the download of the edition, if one is running. */
    void addDownloadListener(String editionGuid, IContentManager.IContentProgressListener listener);

    /**
     * The removed edition is reported through an IContentListener of PageCollection.
     */
    void remove(String editionGuid, IContentManager.IContentListener<PageCollection> contentListener);

    void remove(PageCollection edition, IContentManager.IContentListener<PageCollection> contentListener);

    /**
     * The result comes as a list of PageCollection through an IContentListListener.
     */
    void removeAllDownloadedEditions(IContentManager.IContentListListener<List<PageCollection>> contentListener);

    /**
     * Takes both the download id, as a String, and the edition guid.
     */
    void cancelDownload(String downloadId, String editionGuid);

    void deleteEditionZip(IContent zip);
}
