package com.sollario.reader_sdk.component.object.viewmodel;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * Live lists of bookmarked pages from the content database. A null page type means "normal" pages.
 */
public class BookmarksViewModel extends ViewModel {

    private final IContentManager mContentManager;

    public BookmarksViewModel(IContentManager contentManager) {
        mContentManager = contentManager;
    }

    /**
     * The view model of the activity (created by the factory on first use).
     */
    public static BookmarksViewModel create(AppCompatActivity activity, BookmarksViewModelFactory factory) {
        return new ViewModelProvider(activity, factory).get(BookmarksViewModel.class);
    }

    /** Bookmarked pages of this type in every edition */
    public LiveData<List<ReaderPage>> getLiveBookmarksForPageType(String pageType) {
        return mContentManager.getLivePageListOfAllEditionsFromDb(pageTypeOrNormal(pageType), true);
    }

    /** Bookmarked pages of this type in one edition */
    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(String editionGuid, String pageType) {
        return mContentManager.getLivePageListFromDb(editionGuid, pageTypeOrNormal(pageType), true);
    }

    private static String pageTypeOrNormal(String pageType) {
        return pageType != null ? pageType : "normal";
    }
}
