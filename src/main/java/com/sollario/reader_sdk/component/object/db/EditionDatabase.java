package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao;

/**
 * Download state of editions. One instance per process.
 */
@Database(entities = {DownloadEntry.class}, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class EditionDatabase extends RoomDatabase {

    private static EditionDatabase sInstance;
    private static Application sApplication;

    public static synchronized EditionDatabase create(Application application) {
        // One database per application (a test starts a new application in the same process)
        if (sInstance == null || sApplication != application) {
            sApplication = application;
            sInstance = Room.databaseBuilder(application, EditionDatabase.class, "EditionDatabase").build();
        }
        return sInstance;
    }

    public abstract EditionDao editionDao();
}
