package com.sollario.reader_sdk.component.misc;

/**
 * Registry of the classes used for the SDK's screens, and of the request codes they are started
 * with.
 */
public interface IClassManager {

    Class getArchiveClass();

    Class getDownloadsClass();

    Class getPageBrowserClass();

    Class getPopupClass();

    Class getPopupsClass();

    Class getSavedPopupsClass();

    Class getSearchClass();

    void setArchiveClass(Class mArchiveClass);

    void setDownloadsClass(Class mDownloadsClass);

    void setPageBrowserClass(Class mPageBrowserClass);

    void setPopupClass(Class mPopupClass);

    void setPopupsClass(Class mPopupsClass);

    void setSavedPopupsClass(Class mSavedPopupsClass);

    void setSearchClass(Class mSearchClass);

    /** Request code to start the named class with. */
    int getClassRequestCode(String key);
}
