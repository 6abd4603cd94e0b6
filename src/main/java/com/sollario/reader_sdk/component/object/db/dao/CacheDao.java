/*
 * Room queries over the cached_objects table: look a record up by key, hashed url or etag, list
 * them all, and delete, replace or update records.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.util.List;

/**
 * Cache records of the CacheDatabase, keyed by url or etag.
 */
@Dao
public interface CacheDao {

    @Query("SELECT * FROM cached_objects WHERE mKey = :key")
    CachedObject getCachedObjectByKey(String key);

    /**
     * LIMIT 1 with no ORDER BY means that, when several records share a hashed url, any one of
     * them comes back; no match gives null.
     */
    @Query("SELECT * FROM cached_objects WHERE mHashedUrl = :hashedUrl LIMIT 1")
    CachedObject getCachedObjectByHashedUrl(String hashedUrl);

    @Query("SELECT * FROM cached_objects WHERE etag = :etag LIMIT 1")
    CachedObject getCachedObjectByEtag(String etag);

    @Query("SELECT * FROM cached_objects")
    List<CachedObject> getAllCachedObjects();

    @Query("DELETE FROM cached_objects WHERE mKey = :key")
    void deleteByKey(String key);

    /**
     * Removes every record pointing at this file, whatever its key.
     */
    @Query("DELETE FROM cached_objects WHERE mDirPath = :dirPath AND mFilename = :filename")
    void deleteByPathAndFilename(String dirPath, String filename);

    /**
     * REPLACE deletes a record that clashes on a unique key and inserts the new one; update, by
     * contrast, changes only a row with the same primary key and does nothing when there is none.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(CachedObject cachedObject);

    @Update
    void update(CachedObject cachedObject);
}
