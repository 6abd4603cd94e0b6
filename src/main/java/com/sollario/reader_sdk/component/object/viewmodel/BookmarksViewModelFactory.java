package com.sollario.reader_sdk.component.object.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.sollario.reader_sdk.component.content.IContentManager;

/**
 * Creates BookmarksViewModel with the content manager it reads from.
 */
public class BookmarksViewModelFactory implements ViewModelProvider.Factory {

    private final IContentManager mContentManager;

    /** The application is not needed by the view model; the content manager is. */
    public BookmarksViewModelFactory(Application application, IContentManager contentManager) {
        mContentManager = contentManager;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new BookmarksViewModel(mContentManager);
    }
}
