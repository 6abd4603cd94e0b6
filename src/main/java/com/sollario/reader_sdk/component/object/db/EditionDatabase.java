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

    public static synchronized EditionDatabase create(Application application) {
        if (sInstance == null) {
            sInstance = Room.databaseBuilder(application, EditionDatabase.class, "EditionDatabase").build();
        }
        return sInstance;
    }

    public abstract EditionDao editionDao();
}
