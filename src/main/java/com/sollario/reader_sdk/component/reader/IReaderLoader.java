/*
 * Declares how a reader is opened on an edition given as a PageCollection, an edition id, a JSON
 * object or string, a URL or a list of page ids. Most load methods report their outcome to a
 * ReaderLoadListener, and some also take ContentOptions, a host AppCompatActivity and a
 * FragmentManager. getReaderFragment returns a reader for a collection, and the loadReaderFragment
 * overloads place a given reader in a container of an activity or an IReaderContainer.
 */
package com.sollario.reader_sdk.component.reader;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.activity.IReaderContainer;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.fragment.reader.IReader;

import org.json.JSONObject;

import java.util.List;

/**
 * Opens a reader on an edition given as a collection, an id, JSON or a URL, either inside a host
 * activity or in a new reader activity.
 */
public interface IReaderLoader {

    /**
     * Like the other load methods taking a ReaderLoadListener, this returns nothing, so the result
     * of the load reaches the caller only through the listener.
     */
    void loadUrl(Context context, String urlToLoad, ReaderLoadListener loadListener);

    void loadUrl(Context context, String urlToLoad, ContentOptions options, ReaderLoadListener loadListener);

    /**
     * Unlike the load methods, this hands the reader back to the caller, typed by its page
     * collection, so it can be placed with loadReaderFragment.
     */
    IReader<? extends PageCollection> getReaderFragment(PageCollection pageCollection, ReaderLoadListener loadListener);

    IReader<? extends PageCollection> getReaderFragment(PageCollection pageCollection, ContentOptions options, ReaderLoadListener loadListener);

    void loadCompleteEdition(Context context, AppCompatActivity appCompatActivity, FragmentManager fragmentManager, PageCollection pages, ContentOptions options, ReaderLoadListener loadListener);

    void loadEdition(Context context, PageCollection pages, ReaderLoadListener loadListener);

    void loadEdition(Context context, AppCompatActivity appCompatActivity, PageCollection pages, ContentOptions options, ReaderLoadListener loadListener);

    void loadEdition(Context context, AppCompatActivity appCompatActivity, FragmentManager fragmentManager, PageCollection pages, ContentOptions options, ReaderLoadListener loadListener);

    /**
     * Takes only the edition's id, where the earlier overloads take its pages already as a
     * PageCollection.
     */
    void loadEdition(Context context, String editionId, ReaderLoadListener loadListener);

    void loadEdition(Context context, String editionId, ContentOptions options, ReaderLoadListener loadListener);

    void loadJson(Context context, JSONObject jsonObject, ReaderLoadListener loadListener);

    void loadJson(Context context, JSONObject jsonObject, ContentOptions options, ReaderLoadListener loadListener);

    /**
     * Takes the edition's JSON as text, where loadJson takes a parsed JSONObject.
     */
    void loadJsonString(Context context, String jsonString, ReaderLoadListener loadListener);

    void loadJsonString(Context context, String jsonString, ContentOptions options, ReaderLoadListener loadListener);

    /**
     * container is the id of the view in appCompatActivity that receives readerFragment.
     */
    void loadReaderFragment(AppCompatActivity appCompatActivity, int container, boolean addToBackStack, IReader<? extends PageCollection> readerFragment);

    void loadReaderFragment(AppCompatActivity appCompatActivity, int container, String fragmentTag, IReader<? extends PageCollection> readerFragment);

    void loadReaderFragment(AppCompatActivity appCompatActivity, int container, String fragmentTag, boolean addToBackStack, IReader<? extends PageCollection> readerFragment);

    /**
     * Places the reader through an IReaderContainer instead of an AppCompatActivity.
     */
    void loadReaderFragment(IReaderContainer readerContainer, int container, IReader<? extends PageCollection> readerFragment);

    /** Opens the reader activity on the given page ids. */
    void loadPageIds(Context context, List<String> pageIds, ContentOptions options, ReaderLoadListener loadListener);
}
