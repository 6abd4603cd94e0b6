package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;

import java.util.List;

/**
 * Queries shared by the page tables; each page DAO declares them again with its own table. A
 * page id means the page's own id, except in getPages(List), which matches the pageId column. A
 * null pageType matches any type.
 */
public interface BaseReaderPageDao<T extends BaseReaderPage> {

    List<T> getPages(List<String> pageIds);

    List<T> getPages(String pageType);

    List<T> getPages(String editionGuid, String pageType);

    List<T> getPages(String editionGuid, String pageType, Boolean bookmarked);

    List<T> getPagesOfAllEditions(String pageType, Boolean bookmarked);

    List<T> getPages(List<String> editionGuids, String pageType);

    List<T> getPages(List<String> editionGuids, String pageType, int pageNum);

    List<T> getDownloadedPages(Boolean downloaded);

    List<T> getDownloadedPages(String editionGuid, Boolean downloaded);

    T getPage(String pageId);

    T getPage(String editionGuid, String pageType, String pageId);

    T getPage(String editionGuid, String pageType, int pageNum);

    LiveData<T> getLivePage(String pageId);

    LiveData<T> getLivePage(String editionGuid, String pageType, String pageId);

    LiveData<T> getLivePage(String editionGuid, String pageType, int pageNum);

    LiveData<List<T>> getLivePages(String editionGuid, String pageType);

    LiveData<List<T>> getLivePages(String editionGuid, String pageType, Boolean bookmarked);

    LiveData<List<T>> getLivePagesOfAllEditions(String pageType, Boolean bookmarked);

    void delete(T page);

    /**
     * Deletes an edition's pages; a null pageType or pageId, or a pageNum of 0, matches any.
     */
    void deletePages(String editionGuid, String pageType, String pageId, int pageNum);

    void upsert(T page);

    void insert(List<T> pages);
}
