/*
 * Routes each download call by its options: big downloads go to a BigDownloadManager that runs one
 * thread per URL and keeps them in a map by id, while the rest become CachedObjectRequests that
 * first ask the cache manager for a stored copy and then either answer from it or go to the shared
 * Volley queue. A small request sits in mActiveRequests under its URL from send until its response
 * or error is delivered, and that map is what cancelDownload(url) and getActiveRequest read. A big
 * download sits in the id map until it is delivered or fails, and that map is what
 * queryBigDownloads and cancelDownload(id, removeFile) read. Network results are written to the
 * cache before listeners hear of them.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager.CacheDaoListener;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads on Volley, through the cache manager. Small downloads are Volley requests whose
 * results are written to the cache; cacheStrategy "network_only" skips the cache, "prefer_network"
 * asks the network first and falls back to the cached copy, and the default uses a cached copy
 * that has not expired. Big downloads (options.isGonnaBeBig: edition zips) stream to a file of
 * their own with progress.
 */
public class PSDownloadsManager implements IDownloadsManager {
    /**
     * Used as the log tag, as the source of every ContentException raised here, and as the prefix
     * of each big-download thread name.
     */
    private static final String TAG = "PS_" + PSDownloadsManager.class.getSimpleName();
    /**
     * Compared with equals against options.cacheStrategy; any other value, null included, gets the
     * default use of an unexpired cached copy.
     */
    private static final String NETWORK_ONLY = "network_only";
    private static final String PREFER_NETWORK = "prefer_network";

    private final RequestQueue mRequestQueue;
    /**
     * One entry per URL: a later send for the same URL overwrites the entry of an earlier one
     * still in flight.
     */
    private final ConcurrentHashMap<String, GenericRequest<?>> mActiveRequests = new ConcurrentHashMap<>();
    private final BigDownloadManager mBigDownloadManager;

    public PSDownloadsManager(Application application) {
        // Every small request goes through the shared queue of the RequestQueueSingleton.
        mRequestQueue = RequestQueueSingleton.getInstance().getRequestQueue();
        // Big-download files live in their own folder under the app's cache directory.
        mBigDownloadManager = new BigDownloadManager(new File(application.getCacheDir(), "big_downloads"));
    }

    /**
     * The cache manager is built after this manager, so it is looked up when needed.
     */
    private static ICacheManager getCacheManager() {
        // Static, so the static nested BigDownload can reach it from its own thread.
        return ReaderManager.getInstance().getCacheManager();
    }

    @Override
    public void download(Application application, String url, ContentOptions options, IDownloaderListener listener) {
        // Null options become defaults, and this one object decides the big flag, the strategy and
        // everything the request reads later.
        ContentOptions requestOptions = options != null ? options : new ContentOptions();
        // Big downloads skip both the cache lookup and Volley.
        if (requestOptions.isGonnaBeBig) {
            mBigDownloadManager.download(url, requestOptions, listener);
            return;
        }
        // Built before the cache lookup so that the lookup callback can attach the cached copy to
        // the very request it may send.
        CachedObjectRequest request = new CachedObjectRequest(url, requestOptions, listener);
        // network_only leaves mCached null, so a network error goes straight to listener.failed
        // without a cached fallback.
        if (NETWORK_ONLY.equals(requestOptions.cacheStrategy)) {
            send(request);
            return;
        }
        getCacheManager().getCached(request, new CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                // Kept even when the network is asked, so a notModified answer or a network error
                // can fall back to this copy.
                request.mCached = cachedObject;
                // Each check can send the request on: prefer_network always does, an expired copy
                // does, and a copy whose bytes are gone makes deliverCached return false; for
                // example, the default strategy with an unexpired record whose file was deleted
                // still reaches the network.
                if (!PREFER_NETWORK.equals(requestOptions.cacheStrategy) && !cachedObject.isExpired()
                        && request.deliverCached()) {
                    return;
                }
                // The cached etag goes with the request; a notModified answer is then served from
                // mCached in deliverResponse.
                request.setEtag(cachedObject.etag);
                send(request);
            }

            @Override
            public void failure(String reason) {
                // No cached copy was found, so mCached stays null and any error reaches the
                // listener.
                send(request);
            }
        });
    }

    private void send(CachedObjectRequest request) {
        request.debug("network request");
        // Registered before queueing so that cancelDownload(url) and getActiveRequest find it as
        // soon as it is queued.
        mActiveRequests.put(request.getUrl(), request);
        mRequestQueue.add(request);
    }

    @Override
    public void cancelDownload(String url) {
        // The null check matters because ConcurrentHashMap throws on a null key; removing first
        // means getActiveRequest stops reporting the request before it is cancelled.
        GenericRequest<?> request = url != null ? mActiveRequests.remove(url) : null;
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * A big download stops; its file is removed with it when removeFile is set.
     */
    @Override
    public void cancelDownload(String downloadId, boolean removeFile) {
        // The id arrives as a String; a null or non-numeric id throws NumberFormatException here.
        long id = Long.parseLong(downloadId);
        if (removeFile) {
            // removeDownload also flags the download as cancelled and deletes its file.
            mBigDownloadManager.removeDownload(id);
        } else {
            // Without removeFile, the thread stops at its next read and returns without calling
            // any listener, and the partly written file stays in place.
            BigDownload download = mBigDownloadManager.mDownloads.remove(id);
            if (download != null) {
                download.mCancelled = true;
            }
        }
    }

    /**
     * The running big download whose target folder (options.requestedPath) is the edition's; a
     * big download leaves this list once it is handed to its listeners or has failed.
     */
    @Override
    public DownloadStub queryBigDownloads(String editionGuid) {
        // Matches by substring: the first running download whose requestedPath contains the guid
        // anywhere wins.
        for (BigDownload download : mBigDownloadManager.mDownloads.values()) {
            String requestedPath = download.mOptions.requestedPath;
            if (requestedPath != null && editionGuid != null && requestedPath.contains(editionGuid)) {
                // The status is always STATUS_RUNNING, and the URI points at the local file being
                // written.
                return new DownloadStub(DownloadManager.STATUS_RUNNING, Uri.fromFile(download.mFile).toString());
            }
        }
        // Also reached for a null guid or a null requestedPath.
        return null;
    }

    @Override
    public IBigDownloadManager getBigDownloadManager() {
        return mBigDownloadManager;
    }

    @Override
    public GenericRequest<?> getActiveRequest(String url) {
        return url != null ? mActiveRequests.get(url) : null;
    }

    /**
     * A small download: the response becomes a CachedObject written to the cache (in
     * options.requestedPath, or the cache manager's default folder) before it is delivered.
     * A 304 answer, or a network failure when a cached copy exists (not for "network_only"),
     * delivers the cached copy.
     */
    private class CachedObjectRequest extends GenericRequest<CachedObject> {
        private final ContentOptions mOptions;
        private final IDownloaderListener mListener;
        private CachedObject mCached;

        CachedObjectRequest(String url, ContentOptions options, IDownloaderListener listener) {
            // The method and timeout come from the options; the base request is given null as its
            // fourth argument.
            super(options.httpRequestMethod, url, options.timeout, null);
            mOptions = options;
            mListener = listener;
        }

        @Override
        protected Response<CachedObject> parseNetworkResponse(NetworkResponse response) {
            // A notModified answer yields a null result, which deliverResponse takes as the signal
            // to use mCached.
            if (response.notModified) {
                return Response.success(null, null);
            }
            CachedObject cachedObject = new CachedObject();
            cachedObject.data = response.data;
            // Volley's parser returns null for no-cache or no-store answers, in which case etag
            // and ttl keep the CachedObject defaults.
            Cache.Entry cacheHeaders = HttpHeaderParser.parseCacheHeaders(response);
            if (cacheHeaders != null) {
                cachedObject.etag = cacheHeaders.etag;
                cachedObject.ttl = cacheHeaders.ttl;
            }
            cachedObject.setUrl(getUrl());
            // A copy, since the cache manager clears requestedPath on the options it is given.
            cachedObject.setContentOptions(new ContentOptions(mOptions));
            return Response.success(cachedObject, null);
        }

        @Override
        protected void deliverResponse(CachedObject cachedObject) {
            // The two-argument remove only drops the entry while it still maps to this request, so
            // an older request finishing cannot drop the entry of a newer request for the same
            // URL.
            mActiveRequests.remove(getUrl(), this);
            if (cachedObject == null) {
                debug("not modified");
                // A notModified answer with no usable cached copy, either because none was found
                // or because its bytes are gone, is reported as MISSING_CACHE.
                if (mCached == null || !deliverCached()) {
                    mListener.failed(getUrl(), this, new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                }
                return;
            }
            final GenericRequest<?> request = this;
            // The listener gets the object as the cache manager saved it, with its key and paths
            // set.
            getCacheManager().addToCache(cachedObject, getUrl(), new CacheDaoListener() {
                @Override
                public void success(CachedObject saved) {
                    mListener.downloadComplete(getUrl(), saved, request);
                }

                @Override
                public void failure(String reason) {
                    // A failed cache write is still reported as a completed download, carrying the
                    // unsaved object with its bytes in data.
                    mListener.downloadComplete(getUrl(), cachedObject, request);
                }
            });
        }

        @Override
        public void deliverError(VolleyError error) {
            // Removes only its own entry, for the same reason as in deliverResponse.
            mActiveRequests.remove(getUrl(), this);
            debug("failed: " + error);
            // Falls back only when a cached copy was found earlier; a network_only request never
            // has one.
            if (mCached != null && deliverCached()) {
                return;
            }
            mListener.failed(getUrl(), this, new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, error));
        }

        /**
         * Delivers the cached copy, its bytes read from disk when needed.
         *
         * @return false when its bytes are gone.
         */
        boolean deliverCached() {
            // A cached record may carry only metadata, in which case its bytes are read from disk.
            byte[] data = mCached.data != null ? mCached.data : getCacheManager().getCachedBytesFromDisk(mCached);
            // An empty array counts as missing, so the caller goes on to the network or reports
            // failure.
            if (data == null || data.length == 0) {
                return false;
            }
            debug("from cache");
            // The bytes are kept on the cached object, so a second delivery from it needs no
            // further disk read.
            mCached.data = data;
            // Tells the listener that the object was served from the cache and not from the
            // network.
            mCached.setIsFromCache(true);
            mListener.downloadComplete(getUrl(), mCached, this);
            return true;
        }
    }

    /**
     * Keeps big downloads, each streamed to "<id>.zip" in its folder. Ids start from the time
     * the manager was made, so they stay unique across restarts.
     */
    private static class BigDownloadManager implements IBigDownloadManager {
        private final File mDir;
        /**
         * incrementAndGet makes the first id the start time plus one; for example, a manager made
         * at 1000 ms gives id 1001 and the file "1001.zip".
         */
        private final AtomicLong mNextId = new AtomicLong(System.currentTimeMillis());
        /**
         * Shared with the outer class and with every download thread, which removes its own entry
         * when it ends, hence a concurrent map.
         */
        private final ConcurrentHashMap<Long, BigDownload> mDownloads = new ConcurrentHashMap<>();

        BigDownloadManager(File dir) {
            mDir = dir;
        }

        /**
         * A URL already downloading gets the listener added instead of a second download.
         */
        synchronized void download(String url, ContentOptions options, IDownloaderListener listener) {
            // The method is synchronized so that this check and the put below cannot race with
            // another call for the same URL; a duplicate only adds its listener, and its options
            // are ignored.
            for (BigDownload download : mDownloads.values()) {
                if (download.mUrl.equals(url)) {
                    download.mListeners.add(listener);
                    return;
                }
            }
            // Made on every start, since the cache directory can be cleared while the app runs.
            mDir.mkdirs();
            long id = mNextId.incrementAndGet();
            BigDownload download = new BigDownload(id, url, options, new File(mDir, id + ".zip"), listener);
            mDownloads.put(id, download);
            // One thread per download, named TAG plus the id.
            new Thread(() -> download.run(this), TAG + id).start();
        }

        @Override
        public void removeDownload(long downloadId) {
            // The flag is set before the file goes; the file is deleted by id even when no running
            // download has that id, such as one that has already finished.
            BigDownload download = mDownloads.remove(downloadId);
            if (download != null) {
                download.mCancelled = true;
            }
            new File(mDir, downloadId + ".zip").delete();
        }
    }

    private static class BigDownload {
        final long mId;
        final String mUrl;
        final ContentOptions mOptions;
        final File mFile;
        /**
         * Copy-on-write, so download() can add a listener while the download thread is iterating
         * over the list.
         */
        final List<IDownloaderListener> mListeners = new CopyOnWriteArrayList<>();
        /**
         * volatile so that the download thread sees a cancel set from another thread.
         */
        volatile boolean mCancelled;

        BigDownload(long id, String url, ContentOptions options, File file, IDownloaderListener listener) {
            mId = id;
            mUrl = url;
            mOptions = options;
            mFile = file;
            mListeners.add(listener);
        }

        /**
         * Streams the URL to the file, reporting each new percent as DOWNLOADING. Then the zip's
         * cache record is written (folder = options.requestedPath, where its user puts it), and
         * the listeners get a CachedObject with the download id, the URL, that record's file name,
         * and options whose requestedPath is the file: URI of the downloaded file.
         */
        void run(BigDownloadManager manager) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // A timeout of zero or less becomes 30 s, applied separately to connect and to
                // each read.
                int timeout = mOptions.timeout > 0 ? mOptions.timeout : 30000;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                // Only 200 is accepted; any other status is thrown into the catch below and
                // reported as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
                }
                // -1 when the server sends no length.
                long total = connection.getContentLengthLong();
                long done = 0;
                // Starts at -1 so that 0 % is reported after the first chunk.
                int reported = -1;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mFile)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after each read and before the write; the canceller has already
                        // removed the map entry, so the thread just returns.
                        if (mCancelled) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        // Computed in long, so done * 100 cannot overflow; for example, 65536 of
                        // 2000000 bytes gives 3. With an unknown length every chunk gives 0, so
                        // only one 0 % is sent.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != reported) {
                            reported = percent;
                            progress(percent);
                        }
                    }
                } finally {
                    // The streams are closed by try-with-resources before this finally runs.
                    connection.disconnect();
                }
                // Makes sure 100 % is reported once, for example when an unknown length kept the
                // value at 0.
                if (reported != 100) {
                    progress(100);
                }
            } catch (Exception e) {
                // Any exception, including a bad status: the entry leaves the map, the partial
                // file is deleted, and every listener gets failed with a null request.
                manager.mDownloads.remove(mId);
                mFile.delete();
                for (IDownloaderListener listener : mListeners) {
                    listener.failed(mUrl, null, new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                }
                return;
            }

            // The record holds no bytes; its options copy keeps the original requestedPath, so the
            // cache manager files it under the target folder.
            CachedObject record = new CachedObject();
            record.setUrl(mUrl);
            record.setDownloadId(mId);
            record.setContentOptions(new ContentOptions(mOptions));
            getCacheManager().addToCache(record, mUrl, new CacheDaoListener() {
                @Override
                public void success(CachedObject saved) {
                    // A fresh object, so that only the delivered copy has its requestedPath
                    // replaced with the file URI while the saved record keeps the target folder.
                    CachedObject delivered = new CachedObject();
                    delivered.setKey(saved.getKey());
                    delivered.setUrl(mUrl);
                    delivered.setFilename(saved.getFilename());
                    delivered.setDirPath(saved.getDirPath());
                    delivered.setDownloadId(mId);
                    ContentOptions options = new ContentOptions(mOptions);
                    options.requestedPath = Uri.fromFile(mFile).toString();
                    delivered.setContentOptions(options);
                    // Removed before notifying, so queryBigDownloads stops reporting it and a new
                    // call for the same URL starts a fresh download.
                    manager.mDownloads.remove(mId);
                    for (IDownloaderListener listener : mListeners) {
                        listener.downloadComplete(mUrl, delivered, null);
                    }
                }

                @Override
                public void failure(String reason) {
                    manager.mDownloads.remove(mId);
                    for (IDownloaderListener listener : mListeners) {
                        listener.failed(mUrl, null, new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                    }
                }
            });
        }

        /**
         * Runs on the download thread, and only listeners that implement the progress interface
         * are told; the request argument is null because a big download has no GenericRequest.
         */
        private void progress(int percent) {
            for (IDownloaderListener listener : mListeners) {
                if (listener instanceof IDownloaderWithProgressListener) {
                    ((IDownloaderWithProgressListener) listener).progressUpdate(mUrl, percent, PSDownloadState.DOWNLOADING, null);
                }
            }
        }
    }
}
