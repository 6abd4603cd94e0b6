/*
 * Keeps the cache database's records of downloaded files in step with the files themselves on
 * disk. Most methods submit their work to PSThreadManager and report through CacheDaoListener
 * success or failure, so callers must not assume anything has changed when the call returns. Files
 * come in either by being written from response data (addToCache with an object) or by being moved
 * into a cache directory (updateCache), after which the record is upserted with its directory and
 * filename. Lookups use the hashed URL when the key is a valid URL and the etag otherwise, and
 * getCached falls back from an etag miss to the URL. dbCleanup drops records whose file is gone.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.db.CacheDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.MiscUtils;

import org.apache.commons.io.filefilter.TrueFileFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class PSCacheManager implements ICacheManager {

    private final static String TAG = "PS_" + PSCacheManager.class.getSimpleName();
    
    private final Application mApplication;
    /**
     * Read only by addToCache(CachedObject, ...), to pick a default directory when none was
     * requested.
     */
    private final IPathManager mPathManager;
    
    /**
     * Every record is read and written through this database's cacheDao.
     */
    private final CacheDatabase mCacheDatabase;
    
    public PSCacheManager(Application application, IPathManager pathManager){
        this.mApplication = application;
        this.mCacheDatabase = CacheDatabase.initDb(application);
        this.mPathManager = pathManager;
    }
    
    @Override
    public void deleteCachedRecordByKey(String url, CacheDaoListener cacheDaoListener){
        mCacheDatabase.cacheDao().deleteByKey(url);
        if(cacheDaoListener != null) cacheDaoListener.success(null);
    }

    @Override
    public void deleteCachedFile(String url, CacheDaoListener cacheDaoListener){
        // The record is read first because the file path comes from it. deleteQuietly swallows
        // errors, so success is reported even if the file stayed on disk. A key with no record
        // gives failure(url).
        PSThreadManager.getInstance().submit(() -> {
            try {
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByKey(url);
                if (cachedObject != null) {
                    mCacheDatabase.cacheDao().deleteByKey(url);
                    FileUtils.deleteQuietly(new File(cachedObject.getFullPath()));
                    if(cacheDaoListener != null) cacheDaoListener.success(cachedObject);
                }
                else if(cacheDaoListener != null) cacheDaoListener.failure(url);
            } catch (Exception e) {
                e.printStackTrace();
                if(cacheDaoListener != null) cacheDaoListener.failure(url);
            }
        }, true);
    }

    @Override
    public void deleteCachedDir(String cacheDir, CacheDaoListener cacheDaoListener) {
        // An empty list keeps nothing back, so every file under the directory is removed.
        deleteCachedDir(cacheDir, new ArrayList<>(0), cacheDaoListener);
    }

    @Override
    public void deleteCachedDir(String cacheDir, List<String> priorityPaths, CacheDaoListener cacheDaoListener){
        PSThreadManager.getInstance().submit(() -> {
            // Files are listed recursively. Any file whose absolute path appears exactly in
            // priorityPaths keeps both its file and its record.
            File dir = new File(cacheDir);
            if(dir.exists() && dir.isDirectory()){
                Collection<File> files = FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
                boolean success = true;
                for(File file : files){
                    if(!priorityPaths.contains(file.getAbsolutePath())) {
                        mCacheDatabase.cacheDao().deleteByPathAndFilename(cacheDir, file.getName());
                        boolean deleteSuccess = FileUtils.deleteQuietly(file);
                        success = success && deleteSuccess;
                    }
                    // The listener is notified once per listed file, not once per call. Because
                    // success is carried across iterations, after the first failed deletion every
                    // later notification is a failure.
                    if(cacheDaoListener != null) {
                        if (success) cacheDaoListener.success(null);
                        else cacheDaoListener.failure(file.getAbsolutePath());
                    }
                }
                // The directory itself is removed last. If kept priority files leave it non-empty,
                // the throwable is caught here and the call still completes.
                try{
                    FileUtils.delete(dir);
                } catch (Throwable t) {
                    // NoSuchMethodError is thrown when the commons-io on the runtime classpath
                    // lacks delete(File); it is logged as a warning instead of a stack trace.
                    if(t instanceof NoSuchMethodError) Log.w(TAG, "NoSuchMethodError: " + t.getMessage());
                    else t.printStackTrace();
                }
            } else {
                // A path that is missing or is not a directory reports failure with that path.
                if(cacheDaoListener != null) cacheDaoListener.failure(cacheDir);
            }
        }, true);
    }
    
    @Override
    public void updateCache(CachedObject cachedObject, String cacheDir, CacheDaoListener cacheDaoListener){
        // A null file name makes the destination name fall back to the hashed key.
        updateCache(cachedObject, cacheDir,null, cacheDaoListener);
    }

    public void updateCache(CachedObject cachedObject, String cacheDir, /*Nullable*/String cacheFileName, CacheDaoListener cacheDaoListener){
        PSThreadManager.getInstance().submit(() -> {
            Uri sourceUri = Uri.parse(Uri.decode(cachedObject.getFullPath()));
            File source = new File(sourceUri.getPath());
            File cacheDirFile = FileUtils.getFile(cacheDir);
            String fileName;
            if (!TextUtils.isEmpty(cacheFileName))
                fileName = cacheFileName;
            else fileName = getHashedName(cachedObject.getKey());
            File destination = FileUtils.getFile(cacheDirFile, fileName);
            // The directory is created before the move; the result of mkdirs is not checked.
            if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
            try {
                boolean moveSuccess;
                // No need to move what's already been moved
                if(!destination.getPath().equals(source.getPath())) {
                    if (!source.exists()){
                        // A zip-extracted file whose source is gone but whose destination exists
                        // is taken as already moved and counted as success.
                        if (cachedObject.isFromZip() && destination.exists()) {
                            moveSuccess = true;
                            Log.d(TAG, "updateCache: file was already moved: " + source.getAbsolutePath() + ", url: " + cachedObject.getKey());
                        } else moveSuccess = false;
                    } else {
                        if (destination.exists()) {
                            // FileUtils.moveFile refuses an existing destination, so the old copy
                            // is deleted first and the new file overwrites it.
                            FileUtils.deleteQuietly(destination);
                        }
                        FileUtils.moveFile(source, destination);
                        moveSuccess = true;
                    }

                    if (moveSuccess) {
                        // Rebuilds the directory string from its parts, keeping any trailing
                        // separator. For example "/data/cache/" gives "/data/cache/" + "" and
                        // "/data/cache" gives "/data/" + "cache".
                        cachedObject.setDirPath(FilenameUtils.getFullPath(cacheDir) + FilenameUtils.getName(cacheDir));
                        cachedObject.setFilename(fileName);
                        mCacheDatabase.cacheDao().upsert(cachedObject);
                        if(cacheDaoListener != null) cacheDaoListener.success(cachedObject);
                    } else if (cacheDaoListener != null) cacheDaoListener.failure(cachedObject.getKey());
                } else {
                    if(source.exists()){
                        if(cacheDaoListener != null) cacheDaoListener.success(cachedObject);
                    } else {
                        if(cacheDaoListener != null) cacheDaoListener.failure(cachedObject.getKey());
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                if(cacheDaoListener != null) cacheDaoListener.failure("File: "+source.getAbsolutePath() + " not found, tried with: " + cachedObject.getKey());
            } catch (IOException e){
                // The stack trace is printed only when there is no listener and the build is in
                // debug mode.
                if(cacheDaoListener != null) cacheDaoListener.failure(cachedObject.getKey());
                else if(PSUtils.isDebug()) e.printStackTrace();
            }
        }, true);
    }
    
    @Override
    public void getCachedObjectByKey(String url, CacheDaoListener cacheDaoListener){
        // Matches the stored key exactly, which is either the etag or the URL, depending on how
        // the record was added.
        PSThreadManager.getInstance().submit(() -> {
            try {
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByKey(url);
                if(cacheDaoListener != null) {
                    if(cachedObject != null) cacheDaoListener.success(cachedObject);
                    else cacheDaoListener.failure(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
                cacheDaoListener.failure(url);
            }
        }, true);
    }
    
    @Override
    public void addToCache(String cacheDir, String fileUrl, CacheDaoListener cacheDaoListener) {
        try{
            // Describes a file that already sits in cacheDir under the SHA-1 of the URL's bytes.
            // updateCache then moves it in the same directory to the getHashedName(fileUrl) name
            // and upserts the record.
            CachedObject cachedObject = new CachedObject();
            cachedObject.setKey(fileUrl);
            cachedObject.setFilename(MiscUtils.toSHA1(fileUrl.getBytes()));
            cachedObject.setHashedUrl(getHashedName(fileUrl));
            cachedObject.setUrl(fileUrl);
            cachedObject.setIsFromZip(true);
            cachedObject.setIsFromCache(true);
            cachedObject.setDirPath(cacheDir);
            updateCache(cachedObject, cacheDir, cacheDaoListener);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    public void getCachedObjectByUrl(String url, CacheDaoListener cacheDaoListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Uses the same hashing that both addToCache methods use to set hashedUrl, so
                // records keyed by etag can still be found by URL.
                String hashedFilename = getHashedName(url);
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByHashedUrl(hashedFilename);
                if (cacheDaoListener != null) {
                    if(cachedObject != null) cacheDaoListener.success(cachedObject);
                    else cacheDaoListener.failure(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
                cacheDaoListener.failure(url);
            }
        }, true);
    }

    @Override
    public void getCachedObjectByEtag(String etag, CacheDaoListener cacheDaoListener){
        PSThreadManager.getInstance().submit(() -> {
            try {
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByEtag(etag);
                if(cacheDaoListener != null) {
                    if(cachedObject != null) cacheDaoListener.success(cachedObject);
                    else cacheDaoListener.failure(etag);
                }
            } catch (Exception e) {
                e.printStackTrace();
                cacheDaoListener.failure(etag);
            }
        }, true);
    }

    @Override
    public void getCached(GenericRequest<?> cacheToRequest, CacheDaoListener cacheDaoListener) {
        // A non-null etag is preferred over the URL as the lookup key. A null request does
        // nothing, and the listener is never called.
        if (cacheToRequest != null) {
            String url = cacheToRequest.getUrl();
            String eTag = cacheToRequest.getEtag();
            getCached(cacheToRequest, (eTag == null)? url : eTag, cacheDaoListener);
        }
    }

    @Override
    public void getCached(GenericRequest<?> cacheToRequest, String lookupKey, CacheDaoListener cacheDaoListener) {
        // Wraps the caller's listener: success is passed straight through, and a failure retries
        // once by the request URL.
        CacheDaoListener daoListener = new CacheDaoListener() {
            @Override
            public void success(CachedObject cachedObject) {
                cacheDaoListener.success(cachedObject);
            }

            @Override
            public void failure(String reason) {
                if (cacheToRequest != null) {
                    String url = cacheToRequest.getUrl();
                    cacheToRequest.debug("cache not found: " + reason + ", trying: " + url);
                    getCachedObjectByUrl(url, cacheDaoListener);
                }
            }
        };
        cacheToRequest.debug("cache lookup for: " + lookupKey);
        // A URL key goes through the caller's listener, so a miss is reported directly. An etag
        // key goes through the wrapper, so an etag "abc" that is not found triggers
        // getCachedObjectByUrl(url).
        getCachedObject(lookupKey, cacheDaoListener, daoListener);
    }

    @Override
    public void getCachedObject(String lookupKey, CacheDaoListener cacheDaoListener) {
        // The same listener serves both branches, so nothing falls back on failure.
        getCachedObject(lookupKey, cacheDaoListener, cacheDaoListener);
    }

    @Override
    public void getCachedObject(String lookupKey, CacheDaoListener callerListener, CacheDaoListener failListener) {
        // PSUtils.isValidUrl alone decides whether the key is looked up as a hashed URL or as an
        // etag.
        boolean isUrl = PSUtils.isValidUrl(lookupKey);
        if (isUrl) getCachedObjectByUrl(lookupKey, callerListener);
        else getCachedObjectByEtag(lookupKey, failListener);
    }

    @Override
    public byte[] getCachedBytesFromDisk(CachedObject cachedObject) {
        return getCachedBytesFromDisk(cachedObject.getFullPath(), cachedObject.isFromZip());
    }

    @Override
    public byte[] getCachedBytesFromDisk(String fullPath, boolean isFromZip){
        // Returns an empty array, never null, when the file is missing or reading fails.
        byte[] bytes = new byte[0];
        try {
            Uri sourceUri = Uri.parse(Uri.decode(fullPath));
            File source = new File(sourceUri.getPath());
            if (source.exists()) {
                // Zip-extracted files hold raw content. Other files are stored in the request
                // queue's disk-cache entry format, so the entry is parsed and only its data is
                // returned.
                if (isFromZip) bytes = FileUtils.readFileToByteArray(source);
                else {
                    bytes = RequestQueueSingleton.getInstance().getEntryFromDisk(source).data;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error reading from: " + fullPath + ", isFromZip: " + isFromZip);
            e.printStackTrace();
        }
        return bytes;
    }

    @Override
    public String getHashedName(String url) {
        // Every cache filename and hashedUrl in this class comes from here, which keeps URL
        // lookups and getFilePathFromKey consistent with stored records.
        return BufferedDiskBasedCache.getFilenameForKey(url);
    }

    @Override
    public void dbCleanup(ReaderManager.StartupListener startupListener) {
        try {
            List<CachedObject> allCachedObjects = mCacheDatabase.cacheDao().getAllCachedObjects();
            List<CachedObject> orphans = new ArrayList<>();
            for (CachedObject cachedObject: allCachedObjects) {
                String fullPath = cachedObject.getFullPath();
                if (fullPath != null) {
                    File source = new File(fullPath);
                    if (!source.exists()) orphans.add(cachedObject);
                } else orphans.add(cachedObject);
            }
            List<Boolean> deleted = new ArrayList<>();
            // With no orphans the verdict is true at once. Otherwise the deletion callback that
            // brings the count up to the number of orphans gives the verdict. An exception stops
            // the process, and startupVerdict is then never called.
            if (!orphans.isEmpty()) {
                for (CachedObject orphan : orphans) {
                    deleteCachedRecordByKey(orphan.getKey(), new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cachedObject) {
                            deleted.add(true);
                            if (deleted.size() == orphans.size()) startupListener.startupVerdict(true);
                        }

                        @Override
                        public void failure(String key) {
                            deleted.add(false);
                            if (deleted.size() == orphans.size()) startupListener.startupVerdict(false);
                        }
                    });
                }
            } else startupListener.startupVerdict(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFilePathFromKey(String key, String dirPath) {
        // A slash is added only when dirPath lacks one, so "/cache" gives "/cache/<hash>" and
        // "/cache/" gives the same. An empty dirPath gives "/<hash>".
        String sep = (TextUtils.isEmpty(dirPath) || !dirPath.endsWith("/"))? "/": "";
        return dirPath + sep + getHashedName(key);
    }

    @Override
    public void addToCache(CachedObject cachedObject, String url, CacheDaoListener cacheDaoListener) {
        PSThreadManager.getInstance().submit(() -> {
            // The key is the etag when there is one and the URL otherwise. hashedUrl is always the
            // hashed URL, so lookup by URL also works for records keyed by etag.
            String key = (cachedObject.etag == null)? url : cachedObject.etag;
            cachedObject.setKey(key);
            cachedObject.setFilename(getHashedName(key));
            cachedObject.setHashedUrl(getHashedName(url));
            ContentOptions options = cachedObject.getContentOptions();
            String cacheDir = null;
            if (options == null) {
                options = new ContentOptions();
                cacheDir = cachedObject.getDirPath();
            } else {
                // A requested path takes priority over the record's dirPath. It is cleared after
                // being read, so the stored options no longer carry it.
                cacheDir = options.requestedPath;
                options.requestedPath = null;
            }
            // With no directory given, zip-extracted objects go to the persistent cache directory
            // and everything else goes to the temporary one.
            if (TextUtils.isEmpty(cacheDir)) cacheDir = (cachedObject.isFromZip())? mPathManager.getPersistentCacheDir(): mPathManager.getTempCacheDir();
            cachedObject.setDirPath(cacheDir);
            File cacheDirFile = new File(cacheDir);
            if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
            // The file is written only when there is data and the options allow it. The record is
            // saved only when shouldSaveRecord is set, and the listener gets success in every
            // case.
            if (cachedObject.data != null && options.shouldWriteFile)
                RequestQueueSingleton.getInstance().writeEntryToDisk(key, cacheDirFile, cachedObject);
            if (options.shouldSaveRecord) {
                mCacheDatabase.cacheDao().upsert(cachedObject);
            }
            if(cacheDaoListener != null) cacheDaoListener.success(cachedObject);
        }, true);
    }

    @Override
    public void updateCachedObject(CachedObject cachedObject, CacheDaoListener cacheDaoListener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                // Uses update rather than upsert. DAO errors are caught and reported as failure
                // with the record's key.
                mCacheDatabase.cacheDao().update(cachedObject);
                if(cacheDaoListener != null) cacheDaoListener.success(cachedObject);
            } catch (Exception e) {
                e.printStackTrace();
                if(cacheDaoListener != null) cacheDaoListener.failure(cachedObject.getKey());
            }
        }, true);
    }
}
