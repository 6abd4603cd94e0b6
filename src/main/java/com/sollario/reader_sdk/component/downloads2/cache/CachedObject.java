package com.sollario.reader_sdk.component.downloads2.cache;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.sollario.reader_sdk.component.content.ContentOptions;

import java.io.File;

/**
 * A record of the CacheDatabase: a downloaded (or unzipped) file, found by its key (the url, or
 * the etag when the server sent one) or by the hashed url, stored as dirPath + filename. The
 * bytes travel in data and are not stored in the table. ttl is the time (ms) until which the
 * copy is fresh; downloadId is the id of a big download, -1 when there is none.
 */
@Entity(tableName = "cached_objects")
public class CachedObject {

    @PrimaryKey
    @NonNull
    private String mKey = "";
    private String mUrl;
    private String mHashedUrl;
    private String mFilename;
    private String mDirPath;
    private boolean mIsFromZip;
    private boolean mIsFromCache;
    private long mDownloadId = -1;
    private ContentOptions mContentOptions;
    public String etag;
    public long ttl;
    @Ignore
    public byte[] data;

    public CachedObject() {
    }

    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    public String getDirPath() {
        return mDirPath;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public String getFilename() {
        return mFilename;
    }

    /**
     * dirPath joined with filename, or null while either is missing.
     */
    public String getFullPath() {
        if (TextUtils.isEmpty(mDirPath) || TextUtils.isEmpty(mFilename)) {
            return null;
        }
        return new File(mDirPath, mFilename).getPath();
    }

    public String getHashedUrl() {
        return mHashedUrl;
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isExpired() {
        return ttl < System.currentTimeMillis();
    }

    public boolean isFromCache() {
        return mIsFromCache;
    }

    public boolean isFromZip() {
        return mIsFromZip;
    }

    public void setContentOptions(ContentOptions contentOptions) {
        mContentOptions = contentOptions;
    }

    public void setDirPath(String dirPath) {
        mDirPath = dirPath;
    }

    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setHashedUrl(String hashedUrl) {
        mHashedUrl = hashedUrl;
    }

    public void setIsFromCache(boolean isFromCache) {
        mIsFromCache = isFromCache;
    }

    public void setIsFromZip(boolean isFromZip) {
        mIsFromZip = isFromZip;
    }

    public void setKey(@NonNull String key) {
        mKey = key;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
