package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

/**
 * Content that carries a value of type T, such as the bytes of a page or the text of a feed.
 * Subclasses parcel the value after the base fields.
 */
public abstract class SimpleContent<T> extends BaseContent {

    protected T mContent;

    public SimpleContent() {
    }

    public SimpleContent(Parcel in) {
        super(in);
    }

    /**
     * Takes the cache record's key, url, file location and flags, so that getFullPath() points
     * at the cached file.
     */
    public SimpleContent(CachedObject object) {
        setKey(object.getKey());
        setUrl(object.getUrl());
        setFileName(object.getFilename());
        setContentDir(object.getDirPath());
        setIsFromCache(object.isFromCache());
        setIsFromZip(object.isFromZip());
    }

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        mContent = content;
    }
}
