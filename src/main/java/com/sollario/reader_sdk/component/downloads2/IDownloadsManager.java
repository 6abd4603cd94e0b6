package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Fetches URLs into the cache, small ones as requests and big ones (edition zips) as big
 * downloads. Listeners are told with key = the requested URL.
 */
public interface IDownloadsManager {

    /**
     * Told when a download has finished or failed.
     */
    interface IDownloaderListener {
        void downloadComplete(String key, CachedObject cachedObject, GenericRequest<?> originalRequest);

        void failed(String key, GenericRequest<?> originalRequest, ContentException exception);
    }

    /**
     * Also told the progress of the download, in percent.
     */
    interface IDownloaderWithProgressListener extends IDownloaderListener {
        void progressUpdate(String key, int progress, PSDownloadState state, GenericRequest<?> originalRequest);
    }

    /**
     * Keeps the files of big downloads.
     */
    interface IBigDownloadManager {
        /** Removes the big download and its file. */
        void removeDownload(long downloadId);
    }

    /** Downloads the URL, or answers from the cache as options.cacheStrategy allows. */
    void download(Application application, String url, ContentOptions options, IDownloaderListener listener);

    /** Cancels the request for the URL, if one is running. */
    void cancelDownload(String url);

    /** Cancels a big download by its id; removeFile also removes what was downloaded. */
    void cancelDownload(String downloadId, boolean removeFile);

    /** The big download of the edition, or null when there is none. */
    DownloadStub queryBigDownloads(String editionGuid);

    IBigDownloadManager getBigDownloadManager();

    /** The running request for the URL, or null. */
    GenericRequest<?> getActiveRequest(String url);
}
