/*
 * Fetches editions from the content manager's database into a recycler list and deletes them
 * through the edition manager. Deletion happens either all at once, on a remove-all action aimed
 * at this tab, or for the items chosen in editing mode. The fetch callback swaps in the new list
 * on the UI handler, and each removal edits the adapter's own list in place before refreshing it.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSDownloadsListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the downloaded editions and removes them one by one or all at once.
 */
public class PSDownloadedEditionsFragment extends PSDownloadedFragment<IContent, BookmarkVH> {

    private static final String TAG = "PS_" + PSDownloadedEditionsFragment.class.getSimpleName();


    /**
     * The content must implement Parcelable, or the cast throws ClassCastException; a null content
     * is stored as a null parcelable.
     */
    public static PSDownloadedFragment newInstance(IContent content) {
        Bundle args = new Bundle();
        args.putParcelable("arg_content", (Parcelable) content);
        PSDownloadedEditionsFragment fragment = new PSDownloadedEditionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            Action.ActionName actionName = action.getName();
            HashMap<Action.ActionParam, Object> params = action.getParams();

            switch (actionName) {
                case REMOVE_ALL_BOOKMARKS:
                case REMOVE_ALL_BOOKMARKS_FOR_EDITION:
                    // The remove-all action is shared across tabs. Only the fragment whose
                    // tabIndex equals TAB_NUM handles it, and all others pass it to the
                    // superclass.
                    Object tabNum = params.get(Action.ActionParam.TAB_NUM);

                    // A missing or non-Integer tab number, or one for another tab, leaves the
                    // action to the superclass.
                    if (tabNum instanceof Integer) {
                        int tabNumInt = (int) tabNum;
                        if (tabNumInt == tabIndex) {
                            // A copy, since removeMultipleEditions removes from the adapter's list.
                            removeMultipleEditions(new ArrayList<>(mAdapter.getItems()));

                            Log.d(TAG, "Action: " + actionName);
                            return true;
                        }
                    }
            }
        }
        return super.handleAction(action);

    }

    /**
     * Nothing to decrypt here, so this always reports success.
     */
    @Override
    public boolean decrypt() {
        return true;
    }

    @Override
    protected BaseRecyclerViewAdapter<IContent, BookmarkVH> getAdapter() {
        return new PSDownloadsListAdapter(mItemClickListener, mItemLongClickListener);
    }

    @Override
    public void loadContent() {
        try {
            if (usable()) {
                IContentManager cm = mReaderManager.getContentManager();
                IContentManager.IContentListListener listener = new IContentManager.IContentListListener<List<IContent>>() {
                    @Override
                    public void deliverContent(List<IContent> contents) {
                        // Delivered on a worker thread; the list is updated on the UI thread.
                        mUIHandler.post(() -> {
                            setContents(contents);
                            updateItems();
                        });
                    }

                    @Override
                    public void failed(ContentException e) {
                        // A failed fetch is only logged, and the list keeps whatever it showed
                        // before.
                        Log.e(TAG, "failed: ", e);
                    }
                };

                // Every downloaded edition: the edition manager's download entries end with each
                // download, so their keys never name a finished one.
                cm.getEditionListFromDb(null, true, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actOnSelection(List<IContent> contentList) {
        super.actOnSelection(contentList);
        // A null list skips removal, but the superclass call still runs first.
        if (contentList != null) removeMultipleEditions(contentList);


    }

    /**
     * Works one edition at a time: it drops the edition from the adapter's list by equals,
     * refreshes the view, then asks the edition manager to delete it by id. An edition that is not
     * in the list is still deleted. If an exception stops the loop, earlier editions are already
     * gone, the rest remain, and selections stay as they were.
     */
    protected void removeMultipleEditions(List<IContent> contentList) {
        try {
            for (IContent edition : contentList) {
                // Because this edits the adapter's list directly, the list passed in must be a
                // separate list, or the loop would change the list it iterates.
                List<IContent> oldContent = mAdapter.getList();
                oldContent.remove(edition);
                setContents(oldContent);
                updateItems();

                mReaderManager.getEditionManager().remove(edition.getId(), null);
            }

            if (mAdapter != null) mAdapter.cancelSelections();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupViews(View v) {
        super.setupViews(v);
        // The empty-state text is set only when the placeholder view is a TextView.
        try {
            //Text localization
            if (mNoneAvailable instanceof TextView) {
                String text = getString(R.string.no_saved_content_for_edition);
                ((TextView) mNoneAvailable).setText(text);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
