package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.object.db.dao.CacheDao;

/**
 * Records of cached files. One instance per process.
 */
@Database(entities = {CachedObject.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class CacheDatabase extends RoomDatabase {

    private static CacheDatabase sInstance;
    private static Application sApplication;

    public static synchronized CacheDatabase initDb(Application application) {
        // One database per application (a test starts a new application in the same process)
        if (sInstance == null || sApplication != application) {
            sApplication = application;
            sInstance = Room.databaseBuilder(application, CacheDatabase.class, "CacheDatabase").build();
        }
        return sInstance;
    }

    public abstract CacheDao cacheDao();
}
