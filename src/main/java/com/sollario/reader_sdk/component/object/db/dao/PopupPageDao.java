/*
 * Room queries over the popup_pages table that provide each operation of the shared page DAO for
 * articles. Lookups go by the page an article sits on, by edition and page type, by page number,
 * or by bookmark or download flag. Room re-queries the LiveData variants whenever popup_pages
 * changes. Writes replace rows with the same id.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.PopupPage;

import java.util.List;

/**
 * Articles ("popup" pages) of the ContentDatabase; their pageId is the page they sit on. See BaseReaderPageDao for the meaning of the parameters.
 */
@Dao
public interface PopupPageDao extends BaseReaderPageDao<PopupPage> {

    /**
     * Matches the mPageId column, not mId, so this returns all articles on the given pages in no
     * set order; an empty list matches nothing.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mPageId IN (:pageIds)")
    List<PopupPage> getPages(List<String> pageIds);

    @Override
    @Query("SELECT * FROM popup_pages WHERE (:pageType IS NULL OR mPageType = :pageType) ORDER BY mPageNum")
    List<PopupPage> getPages(String pageType);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) ORDER BY mPageNum")
    List<PopupPage> getPages(String editionGuid, String pageType);

    /**
     * bookmarked is compared with =, so a null Boolean matches no row rather than any.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mPageNum")
    List<PopupPage> getPages(String editionGuid, String pageType, Boolean bookmarked);

    /**
     * Across editions the rows come grouped by edition guid, then ordered by page number.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mEditionGuid, mPageNum")
    List<PopupPage> getPagesOfAllEditions(String pageType, Boolean bookmarked);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid IN (:editionGuids) AND (:pageType IS NULL OR mPageType = :pageType) ORDER BY mEditionGuid, mPageNum")
    List<PopupPage> getPages(List<String> editionGuids, String pageType);

    /**
     * Picks the articles with this page number in each listed edition; there is no ORDER BY, so
     * the order of the result is not fixed.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid IN (:editionGuids) AND (:pageType IS NULL OR mPageType = :pageType) AND mPageNum = :pageNum")
    List<PopupPage> getPages(List<String> editionGuids, String pageType, int pageNum);

    /**
     * As with bookmarks, a null downloaded matches nothing.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mIsDownloaded = :downloaded ORDER BY mEditionGuid, mPageNum")
    List<PopupPage> getDownloadedPages(Boolean downloaded);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND mIsDownloaded = :downloaded ORDER BY mPageNum")
    List<PopupPage> getDownloadedPages(String editionGuid, Boolean downloaded);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mId = :pageId")
    PopupPage getPage(String pageId);

    /**
     * mId is the primary key, so at most one row matches; edition and type only narrow it, and a
     * mismatch gives null.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mId = :pageId")
    PopupPage getPage(String editionGuid, String pageType, String pageId);

    /**
     * LIMIT 1 without ordering: when several articles of an edition share a page number, any one
     * of them may come back.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mPageNum = :pageNum LIMIT 1")
    PopupPage getPage(String editionGuid, String pageType, int pageNum);

    /**
     * Emits null while no row matches, and emits again after each write to the table.
     */
    @Override
    @Query("SELECT * FROM popup_pages WHERE mId = :pageId")
    LiveData<PopupPage> getLivePage(String pageId);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mId = :pageId")
    LiveData<PopupPage> getLivePage(String editionGuid, String pageType, String pageId);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mPageNum = :pageNum LIMIT 1")
    LiveData<PopupPage> getLivePage(String editionGuid, String pageType, int pageNum);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) ORDER BY mPageNum")
    LiveData<List<PopupPage>> getLivePages(String editionGuid, String pageType);

    @Override
    @Query("SELECT * FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mPageNum")
    LiveData<List<PopupPage>> getLivePages(String editionGuid, String pageType, Boolean bookmarked);

    @Override
    @Query("SELECT * FROM popup_pages WHERE (:pageType IS NULL OR mPageType = :pageType) AND mIsBookmarked = :bookmarked ORDER BY mEditionGuid, mPageNum")
    LiveData<List<PopupPage>> getLivePagesOfAllEditions(String pageType, Boolean bookmarked);

    @Override
    @Delete
    void delete(PopupPage page);

    /**
     * A null editionGuid deletes nothing, since = NULL is never true. Because pageNum 0 means any
     * number, an article numbered 0 cannot be picked by its number alone.
     */
    @Override
    @Query("DELETE FROM popup_pages WHERE mEditionGuid = :editionGuid AND (:pageType IS NULL OR mPageType = :pageType) AND (:pageId IS NULL OR mId = :pageId) AND (:pageNum = 0 OR mPageNum = :pageNum)")
    void deletePages(String editionGuid, String pageType, String pageId, int pageNum);

    /**
     * REPLACE removes a row with the same mId and inserts this one, so the call either creates or
     * overwrites.
     */
    @Override
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(PopupPage page);

    /**
     * The same replace rule applies to each element, so a batch may mix new and existing articles.
     */
    @Override
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<PopupPage> pages);
}
