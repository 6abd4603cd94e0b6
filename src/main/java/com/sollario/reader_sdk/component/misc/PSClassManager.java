/*
 * Keeps the classes used for the archive, bookmarks, downloads, popup container, saved popups,
 * search, page browser and popups screens, and stores their names in the "system_preferences"
 * shared preferences so a choice survives a new instance. The constructor takes the ReaderManager
 * singleton and restores each class from its preference key. Each setter updates its field and
 * writes the name under the same key, so the keys in checkForRecordedClasses and the setters must
 * stay identical. Request codes live only in an in-memory map and are never written to
 * preferences.
 */
package com.sollario.reader_sdk.component.misc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;

import java.util.HashMap;

public class PSClassManager implements IClassManager {

    /* For key Settings */
    private ReaderManager mReaderManager;
    /* Class objects */
    private Class mArchiveClass;
    private Class mDownloadsClass;
    private Class mBookmarksClass;
    private Class mSearchClass;
    private Class mPageBrowserClass;
    private Class mPopupClass;
    private Class mSavedPopupsClass;
    private Class mPopupsClass;
    /**
     * Filled only through setClassRequestCode and lost when this instance is dropped; values are
     * boxed ints put from a primitive, so a stored entry never maps to null.
     */
    private HashMap<String, Integer> mClassRequestCodes;

    /*Constructor*/
    public PSClassManager() {
        // The map is created first so request codes still work if obtaining the manager or
        // restoring classes throws; restoring must come after mReaderManager is set because
        // getRecordedClass reads the application from it.
        try {
            //Create collection of request codes
            mClassRequestCodes = new HashMap<>();
            //Obtaining the key settings
            mReaderManager = ReaderManager.getInstance();
            //Check for recorded class details
            checkForRecordedClasses();
        } catch (Exception e) {
            // Any failure is only printed, leaving the affected class fields null.
            e.printStackTrace();
        }
    }

    /**
     * Each key is restored on its own, so one missing or unloadable class does not stop the
     * others; a null result leaves the field at its initial null.
     */
    private void checkForRecordedClasses() {
        try {
            //Obtaining archive class
            Class obtainedClass = getRecordedClass("class_archivecls");
            if (obtainedClass != null)
                mArchiveClass = obtainedClass;
            //Obtaining bookmarks class
            obtainedClass = getRecordedClass("class_bookmarkscls");
            if (obtainedClass != null)
                mBookmarksClass = obtainedClass;
            //Obtaining downloads class
            obtainedClass = getRecordedClass("class_downloadscls");
            if (obtainedClass != null)
                mDownloadsClass = obtainedClass;
            //Obtaining popup class
            obtainedClass = getRecordedClass("class_popupcontainercls");
            if (obtainedClass != null)
                mPopupClass = obtainedClass;
            //Obtaining saved popups class
            obtainedClass = getRecordedClass("class_savedpopupscls");
            if (obtainedClass != null)
                mSavedPopupsClass = obtainedClass;
            //Obtaining search class
            obtainedClass = getRecordedClass("class_searchcls");
            if (obtainedClass != null)
                mSearchClass = obtainedClass;
            //Obtaining page browser class
            obtainedClass = getRecordedClass("class_pagebrowsercls");
            if (obtainedClass != null)
                mPageBrowserClass = obtainedClass;
            //Obtaining popups class
            obtainedClass = getRecordedClass("class_popupscls");
            if (obtainedClass != null)
                mPopupsClass = obtainedClass;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no application, when the key was never written (the default "" is
     * empty), when the stored name is the "[nullClass]" marker in any letter case, or when
     * Class.forName throws because the name no longer resolves. A null mReaderManager also ends
     * here as a caught exception.
     */
    private Class getRecordedClass(String key) {
        Class recordedClass = null;
        try {
            Application app = mReaderManager.getApplicationContext();
            if (app != null) {
                SharedPreferences settings = app.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
                String className = settings.getString(key, "");
                if (!TextUtils.isEmpty(className) && !className.equalsIgnoreCase("[nullClass]")) {
                    //Obtain the actual class
                    recordedClass = Class.forName(className);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recordedClass;
    }

    /**
     * The name is written with getName and read back with Class.forName. A null class is written
     * as "[nullClass]", which is read back as no class.
     */
    private void saveSelectedClass(String key, Class selectedClass) {
        try {
            Application app = mReaderManager.getApplicationContext();
            // Without an application nothing is written, yet the calling setter has already
            // updated its field, so the choice lasts only for this instance.
            if (app != null) {
                String className = selectedClass != null ? selectedClass.getName() : "[nullClass]";
                SharedPreferences settings = app.getSharedPreferences("system_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                //Saving the class name
                editor.putString(key, className);
                // apply writes to disk in the background, but the in-memory preferences change at
                // once, so a later read in the same process sees the new name.
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Class getArchiveClass() {
        return mArchiveClass;
    }

    public Class getBookmarksClass() {
        return mBookmarksClass;
    }

    /**
     * Returns -1 when the key is null, empty or was never registered, so callers need a check for
     * -1 before using the code.
     */
    public int getClassRequestCode(String key) {
        int requestCode = -1;
        try {
            if (mClassRequestCodes != null && !TextUtils.isEmpty(key)) {
                if (mClassRequestCodes.containsKey(key))
                    requestCode = mClassRequestCodes.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestCode;
    }

    @Override
    public Class getDownloadsClass() {
        return mDownloadsClass;
    }

    @Override
    public Class getPageBrowserClass() {
        return mPageBrowserClass;
    }

    @Override
    public Class getPopupClass() {
        return mPopupClass;
    }

    @Override
    public Class getPopupsClass() {
        // The fallback to PSEditionReader is stored in the field but not saved, so the preference
        // still holds nothing or "[nullClass]".
        if (mPopupsClass == null)
            mPopupsClass = PSEditionReader.class;
        return mPopupsClass;
    }

    @Override
    public Class getSavedPopupsClass() {
        return mSavedPopupsClass;
    }

    @Override
    public Class getSearchClass() {
        return mSearchClass;
    }

    @Override
    public void setArchiveClass(Class mArchiveClass) {
        // Passing null clears the class and stores the "[nullClass]" marker, so a later instance
        // also restores nothing instead of an older choice.
        this.mArchiveClass = mArchiveClass;
        //Saving the class name
        saveSelectedClass("class_archivecls", mArchiveClass);
    }

    public void setBookmarksClass(Class mBookmarksClass) {
        this.mBookmarksClass = mBookmarksClass;
        //Saving the class name
        saveSelectedClass("class_bookmarkscls", mBookmarksClass);
    }

    /**
     * Replaces any code already held for the key; nothing is persisted.
     */
    public void setClassRequestCode(String key, int requestCode) {
        try {
            if (mClassRequestCodes != null) {
                //Checking if a class exists
                if (mClassRequestCodes.containsKey(key))
                    mClassRequestCodes.remove(key);
                mClassRequestCodes.put(key, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDownloadsClass(Class mDownloadsClass) {
        this.mDownloadsClass = mDownloadsClass;
        //Saving the class name
        saveSelectedClass("class_downloadscls", mDownloadsClass);
    }

    @Override
    public void setPageBrowserClass(Class mPageBrowserClass) {
        this.mPageBrowserClass = mPageBrowserClass;
        //Saving the class name
        saveSelectedClass("class_pagebrowsercls", mPageBrowserClass);
    }

    @Override
    public void setPopupClass(Class mPopupClass) {
        this.mPopupClass = mPopupClass;
        //Saving the class name
        saveSelectedClass("class_popupcontainercls", mPopupClass);
    }

    @Override
    public void setPopupsClass(Class mPopupsClass) {
        this.mPopupsClass = mPopupsClass;
        //Saving the class name
        saveSelectedClass("class_popupscls", mPopupsClass);
    }

    @Override
    public void setSavedPopupsClass(Class mSavedPopupsClass) {
        this.mSavedPopupsClass = mSavedPopupsClass;
        //Saving the class name
        saveSelectedClass("class_savedpopupscls", mSavedPopupsClass);
    }

    @Override
    public void setSearchClass(Class mSearchClass) {
        this.mSearchClass = mSearchClass;
        //Saving the class name
        saveSelectedClass("class_searchcls", mSearchClass);
    }
}
