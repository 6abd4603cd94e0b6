package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.db.dao.PopupPageDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderPageDao;

/**
 * Editions, their pages and their articles. One instance per process, so that live queries see
 * every write.
 */
@Database(entities = {ReaderEdition.class, ReaderPage.class, PopupPage.class}, version = 1, exportSchema = false)
public abstract class ContentDatabase extends RoomDatabase {

    private static ContentDatabase sInstance;
    private static Application sApplication;

    public static synchronized ContentDatabase create(Application application) {
        // One database per application (a test starts a new application in the same process)
        if (sInstance == null || sApplication != application) {
            sApplication = application;
            sInstance = Room.databaseBuilder(application, ContentDatabase.class, "ContentDatabase").build();
        }
        return sInstance;
    }

    public abstract PopupPageDao getPopupDao();

    public abstract ReaderEditionDao getReaderEditionDao();

    public abstract ReaderPageDao getReaderPageDao();
}
