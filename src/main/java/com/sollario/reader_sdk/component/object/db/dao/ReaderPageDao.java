/*
 * Room DAO over the reader_pages table, giving BaseReaderPageDao its queries for ReaderPage rows.
 * Most filters share one pattern: a null pageType makes "(:pageType IS NULL OR ...)" true, so
 * every page type matches, while a non-null one keeps only that type. Single-edition lists are
 * ordered by mPageNum, and cross-edition lists by mEditionGuid then mPageNum. The LiveData methods
 * run the same SQL as their plain twins but are re-run by Room when the table changes, while the
 * plain ones run synchronously on the caller's thread; writes replace on conflict.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * Edition pages ("normal") of the ContentDatabase. See BaseReaderPageDao for the meaning of the parameters.
 */
@Dao
public interface ReaderPageDao extends BaseReaderPageDao<ReaderPage> {

    /**
     * Matches the mPageId column, not mId as getPage(String) does; ids with no row are skipped,
     * and the result follows no set order.
     */
    @Override
    @Query("SELECT * FROM reader_pages WHERE mPageId IN (:pageIds)")
    List<ReaderPage> getPages(List<String> pageIds);

    @Override
    @Query("SELECT * FROM reader_pages WHERE (:pageType IS NULL OR mPageType = :pageType) ORDER BY mPageNum")
    List<ReaderPage> getPages(String pageType);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) ORDER BY mPageNum")
    List<ReaderPage> getPages(String editionGuid, String pageType);

    /**
     * A null bookmarked flag matches no row, since "= NULL" is never true in SQL; Room binds true
     * and false as 1 and 0.
     */
    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mPageNum")
    List<ReaderPage> getPages(String editionGuid, String pageType, Boolean bookmarked);

    @Override
    @Query("SELECT * FROM reader_pages WHERE (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mEditionGuid, mPageNum")
    List<ReaderPage> getPagesOfAllEditions(String pageType, Boolean bookmarked);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid IN (:editionGuids) AND (:pageType IS NULL OR mPageType = :pageType) ORDER BY mEditionGuid, mPageNum")
    List<ReaderPage> getPages(List<String> editionGuids, String pageType);

    /**
     * There is no ORDER BY, so when pages of several editions share the number, the list order is
     * not defined.
     */
    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid IN (:editionGuids) AND (:pageType IS NULL OR mPageType = :pageType) AND mPageNum = :pageNum")
    List<ReaderPage> getPages(List<String> editionGuids, String pageType, int pageNum);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mIsDownloaded = :downloaded ORDER BY mEditionGuid, mPageNum")
    List<ReaderPage> getDownloadedPages(Boolean downloaded);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND mIsDownloaded = :downloaded ORDER BY mPageNum")
    List<ReaderPage> getDownloadedPages(String editionGuid, Boolean downloaded);

    /**
     * Room returns null when no row has this mId.
     */
    @Override
    @Query("SELECT * FROM reader_pages WHERE mId = :pageId")
    ReaderPage getPage(String pageId);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mId = :pageId")
    ReaderPage getPage(String editionGuid, String pageType, String pageId);

    /**
     * LIMIT 1 picks a single row when a null pageType lets pages of several types share the
     * number.
     */
    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mPageNum = :pageNum LIMIT 1")
    ReaderPage getPage(String editionGuid, String pageType, int pageNum);

    /**
     * Emits null while no row matches, then a new value after each change to reader_pages.
     */
    @Override
    @Query("SELECT * FROM reader_pages WHERE mId = :pageId")
    LiveData<ReaderPage> getLivePage(String pageId);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mId = :pageId")
    LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, String pageId);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mPageNum = :pageNum LIMIT 1")
    LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, int pageNum);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) ORDER BY mPageNum")
    LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType);

    @Override
    @Query("SELECT * FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mPageNum")
    LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType, Boolean bookmarked);

    @Override
    @Query("SELECT * FROM reader_pages WHERE (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mEditionGuid, mPageNum")
    LiveData<List<ReaderPage>> getLivePagesOfAllEditions(String pageType, Boolean bookmarked);

    @Override
    @Delete
    void delete(ReaderPage page);

    /**
     * A null pageType, a null pageId and a pageNum of 0 each act as "any"; for example ("e1",
     * null, null, 0) deletes every page of edition e1, while ("e1", "normal", null, 3) deletes
     * only normal page 3 of it.
     */
    @Override
    @Query("DELETE FROM reader_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND (:pageId IS NULL OR mId = :pageId) AND (:pageNum = 0 OR mPageNum = :pageNum)")
    void deletePages(String editionGuid, String pageType, String pageId, int pageNum);

    /**
     * REPLACE deletes a row with the same key before inserting, so this both adds and overwrites.
     */
    @Override
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(ReaderPage page);

    /**
     * The same replace rule applies to each page of the list.
     */
    @Override
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<ReaderPage> pages);
}
