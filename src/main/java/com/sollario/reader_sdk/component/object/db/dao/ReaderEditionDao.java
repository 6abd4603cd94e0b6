/*
 * Room access to edition rows: lists by guid or download flag, single and live lookups, two
 * single-column lookups, and writes. Rows read back carry none of the in-memory parts, so they
 * have no pages, sections or articles.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.List;

/**
 * Editions of the ContentDatabase, keyed by edition guid. Lists come most recently written
 * first.
 */
@Dao
public interface ReaderEditionDao extends PageCollectionDao {

    /**
     * rowid grows with each insert. Because REPLACE deletes and reinserts, an upsert moves an
     * edition to the front of these lists, while update keeps its place.
     */
    @Query("SELECT * FROM editions ORDER BY rowid DESC")
    List<ReaderEdition> getEditions();

    @Query("SELECT * FROM editions WHERE mIsDownloaded = :downloaded ORDER BY rowid DESC")
    List<ReaderEdition> getEditions(boolean downloaded);

    @Query("SELECT * FROM editions WHERE mId IN (:editionGuids) ORDER BY rowid DESC")
    List<ReaderEdition> getEditions(List<String> editionGuids);

    /**
     * With a null Boolean, mIsDownloaded = NULL holds for no row, so the list is empty.
     */
    @Query("SELECT * FROM editions WHERE mId IN (:editionGuids) AND mIsDownloaded = :downloaded ORDER BY rowid DESC")
    List<ReaderEdition> getEditions(List<String> editionGuids, Boolean downloaded);

    @Query("SELECT * FROM editions WHERE mId = :editionGuid")
    ReaderEdition getEdition(String editionGuid);

    @Query("SELECT * FROM editions WHERE mId = :editionGuid")
    LiveData<ReaderEdition> getLiveEdition(String editionGuid);

    /**
     * Both single-column lookups return null either when no edition has the guid or when its
     * column is null.
     */
    @Query("SELECT mPopupListUrl FROM editions WHERE mId = :editionGuid")
    String getPopupListUrlForEditionGuid(String editionGuid);

    @Query("SELECT mPublicationId FROM editions WHERE mId = :editionGuid")
    String getPubGuidForEditionGuid(String editionGuid);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(ReaderEdition edition);

    /**
     * Matches the primary key and changes nothing when no row has it.
     */
    @Update
    void update(ReaderEdition edition);

    @Delete
    void delete(ReaderEdition edition);
}
