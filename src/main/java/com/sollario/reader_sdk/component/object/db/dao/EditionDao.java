/*
 * Room access to download entries: a live list that Room re-queries whenever the table is written,
 * plus replace-on-conflict writes and deletion by primary key.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;

import java.util.List;

/**
 * Edition download entries of the EditionDatabase, one per edition guid.
 */
@Dao
public interface EditionDao {

    /**
     * DISTINCT * drops only rows that are equal in every column.
     */
    @Query("SELECT DISTINCT * FROM download_entries")
    LiveData<List<DownloadEntry>> getDistinctEntries();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(DownloadEntry entry);

    @Delete
    void delete(DownloadEntry entry);
}
