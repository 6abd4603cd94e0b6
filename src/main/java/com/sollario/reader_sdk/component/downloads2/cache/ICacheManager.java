package com.sollario.reader_sdk.component.downloads2.cache;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;

import java.util.List;

/**
 * Records of downloaded files (in the cache database) and the files themselves on disk.
 */
public interface ICacheManager {

    /**
     * Answer of a cache lookup or change.
     */
    interface CacheDaoListener {
        void success(CachedObject cachedObject);

        void failure(String message);
    }

    /** Registers a file of an unzipped edition (named after the hash of fileUrl) found in cacheDir. */
    void addToCache(String cacheDir, String fileUrl, CacheDaoListener cacheDaoListener);

    void addToCache(CachedObject cachedObject, String url, CacheDaoListener cacheDaoListener);

    void updateCache(CachedObject cachedObject, String cacheDir, CacheDaoListener cacheDaoListener);

    void updateCachedObject(CachedObject cachedObject, CacheDaoListener cacheDaoListener);

    void getCachedObjectByKey(String url, CacheDaoListener cacheDaoListener);

    void getCachedObjectByUrl(String url, CacheDaoListener cacheDaoListener);

    void getCachedObjectByEtag(String etag, CacheDaoListener cacheDaoListener);

    void getCachedObject(String lookupKey, CacheDaoListener cacheDaoListener);

    void getCachedObject(String lookupKey, CacheDaoListener callerListener, CacheDaoListener failListener);

    void getCached(GenericRequest<?> cacheToRequest, CacheDaoListener cacheDaoListener);

    void getCached(GenericRequest<?> cacheToRequest, String lookupKey, CacheDaoListener cacheDaoListener);

    byte[] getCachedBytesFromDisk(CachedObject cachedObject);

    byte[] getCachedBytesFromDisk(String fullPath, boolean isFromZip);

    void deleteCachedRecordByKey(String url, CacheDaoListener cacheDaoListener);

    void deleteCachedFile(String url, CacheDaoListener cacheDaoListener);

    void deleteCachedDir(String cacheDir, CacheDaoListener cacheDaoListener);

    /** Deletes the directory's files except the priority ones. */
    void deleteCachedDir(String cacheDir, List<String> priorityPaths, CacheDaoListener cacheDaoListener);

    String getHashedName(String url);

    String getFilePathFromKey(String key, String dirPath);

    /** Start-up clean-up of records whose files are gone. */
    void dbCleanup(ReaderManager.StartupListener startupListener);
}
