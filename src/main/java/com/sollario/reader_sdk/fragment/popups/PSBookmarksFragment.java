/*
 * Lists saved bookmarks as a selectable recycler list, either for one edition or for a page type
 * when no content id is set. loadContent observes the bookmarks view model and replaces the list
 * on each emission. A click turns a bookmarked page into an open action. A long press enters
 * editing mode, where clicks toggle selection and actOnSelection removes the chosen bookmarks. The
 * edition object travels through the courier manager from newInstance to setupArguments and is
 * passed to every bookmark removal.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSBookmarksListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModel;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModelFactory;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

import java.util.ArrayList;
import java.util.List;

public class PSBookmarksFragment extends RecycledContentFragment<IContent, BookmarkVH> {

    private static final String TAG = "PS_" + PSBookmarksFragment.class.getSimpleName();

    protected ReaderEdition mEdition;
    private BookmarksViewModel mBookmarksVM;

    /**
     * Set in setupAdapterListeners alongside mItemClickListener and passed to the adapter.
     */
    protected View.OnLongClickListener mItemLongClickListener;

    /**
     * The edition is handed over through the courier, keyed by its guid, rather than put in the
     * bundle. With no courier manager, or with content that is not an edition, mEdition stays null
     * after setupArguments.
     */
    public static PSBookmarksFragment newInstance(IContent content) {
        Bundle args = new Bundle();

        if (content != null) {
            args.putString("arg_contentId", content.getId());
            if (content instanceof ReaderEdition) {
                if (mReaderManager.getCourierManager() != null) {
                    ReaderEdition edition = (ReaderEdition) content;
                    String courierKey = edition.getEditionGuid();
                    mReaderManager.getCourierManager().passObjectViaBundle(args, edition, courierKey);
                }

            }

        }

        PSBookmarksFragment fragment = new PSBookmarksFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Keeps only elements that are IContent. A null or empty input returns null rather than an
     * empty list, and that null is what setContents receives when no bookmarks exist.
     */
    protected List<IContent> convertPageToIContent(List<ReaderPage> apiContent) {
        try {
            if (apiContent != null && apiContent.size() > 0) {
                List<IContent> apiContentAsResult = new ArrayList<>();
                for (Object content : apiContent) {
                    if (content instanceof IContent) {
                        apiContentAsResult.add((IContent) content);
                    }
                }
                return apiContentAsResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Mirror of convertPageToIContent that keeps only ReaderPage elements, with the same null
     * result for null or empty input.
     */
    protected List<ReaderPage> convertIContentToPage(List<IContent> apiContent) {
        try {
            if (apiContent != null && apiContent.size() > 0) {
                List<ReaderPage> apiContentAsResult = new ArrayList<>();
                for (Object content : apiContent) {
                    if (content instanceof ReaderPage) {
                        apiContentAsResult.add((ReaderPage) content);
                    }
                }
                return apiContentAsResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The adapter gets whatever the listener fields hold when it is built; those fields are
     * assigned in setupAdapterListeners.
     */
    @Override
    protected BaseRecyclerViewAdapter<IContent, BookmarkVH> getAdapter() {
        return new PSBookmarksListAdapter(mItemClickListener, mItemLongClickListener);
    }


    /**
     * Any missing link in the configuration chain throws, is caught, and yields null.
     */
    @Override
    protected PSConfigGenericViewSettings getSettings() {
        try {
            return mReaderManager.getConfigManager().getConfig().getBookmarks().getSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            Action.ActionName actionName = action.getName();

            // Both remove-all actions drop every bookmark currently in the adapter, with no tab
            // check, and consume the action; all other actions go to the superclass.
            switch (actionName) {
                case REMOVE_ALL_BOOKMARKS:
                case REMOVE_ALL_BOOKMARKS_FOR_EDITION:
                    mReaderManager.getBookmarkManager().removeBookmarks(mAdapter.getList(), mEdition, true, null);
                    Log.d(TAG, "Action: " + actionName);
                    return true;
            }
        }
        return super.handleAction(action);
    }

    /**
     * Bookmarks need no decryption, so this reports success without doing anything.
     */
    @Override
    public boolean decrypt() {
        return true;
    }

    @Override
    public void loadContent() {
        if (usable()) {
            BookmarksViewModelFactory factory = new BookmarksViewModelFactory(mReaderManager.getApplicationContext(), mReaderManager.getContentManager());
            mBookmarksVM = BookmarksViewModel.create((AppCompatActivity) getActivity(), factory);

            // Each emission replaces the whole list, and the raw List is filtered to IContent by
            // convertPageToIContent.
            Observer<List> listObserver = bookmarks -> {
                try {
                    setContents(convertPageToIContent(bookmarks));
                    updateItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            try {
                // Observing with this fragment as lifecycle owner stops updates once the fragment
                // is destroyed.
                if (TextUtils.isEmpty(mContentId)) {
                    mBookmarksVM.getLiveBookmarksForPageType(mPageType).observe(this, listObserver);
                } else {
                    mBookmarksVM.getLiveBookmarksForEdition(mContentId, mPageType).observe(this, listObserver);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void actOnSelection(List<IContent> contentList) {
        super.actOnSelection(contentList);
        // A null list removes nothing but still clears the adapter's selections.
        if (contentList != null)
            mReaderManager.getBookmarkManager().removeBookmarks(contentList, mEdition, true, null);

        if (mAdapter != null) mAdapter.cancelSelections();
    }

    @Override
    protected void setupAdapterListeners() {
        try {
            mItemClickListener = v -> {
                // Outside editing mode, a click on a bookmarked page raises an open action. Inside
                // editing mode, the click toggles selection at the tagged position.
                if (!isEditing) {
                    Object metaItem = v.getTag(R.id.tag_metaItem);
                    if (metaItem instanceof ReaderPage) {
                        ReaderPage page = (ReaderPage) metaItem;
                        Action action = new Action();

                        // "normal" is the page type EditionPageFragment reports, so edition pages
                        // open as bookmarks and any other type opens as a popup with the page id.
                        if ("normal".equals(page.getPageType())) {
                            action.setName(Action.ActionName.OPEN_BOOKMARK);
                        } else {
                            action.setName(Action.ActionName.OPEN_POPUP);
                            action.addParam(Action.ActionParam.POPUP_ID, page.getId());
                        }
                        // Both action kinds carry the same four page parameters.
                        action.addParam(Action.ActionParam.BOOKMARK, page.getId());
                        action.addParam(Action.ActionParam.PAGE_TYPE, page.getPageType());
                        action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
                        action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());
                        mReaderManager.getActionManager().notify(action);
                    }
                } else {

                    Object metaPosition = v.getTag(R.id.tag_metaPosition);
                    if (metaPosition instanceof Integer) {
                        int pos = (int) metaPosition;
                        mAdapter.selectItem(pos);
                    }
                }
            };

            mItemLongClickListener = v -> {
                // Editing mode starts on any long press, even one on a view without a page tag.
                isEditing = true;

                Object metaItem = v.getTag(R.id.tag_metaItem);

                if (metaItem instanceof ReaderPage) {
                    ReaderPage page = (ReaderPage) metaItem;
                    Action action = new Action();
                    action.setName(Action.ActionName.LONG_PRESS_BOOKMARK);
                    action.addParam(Action.ActionParam.POPUP_ID, page.getId());
                    mReaderManager.getActionManager().notify(action);

                    // True consumes the long press so that no ordinary click follows; false for an
                    // untagged view lets it continue.
                    return true;
                }
                return false;
            };
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }


    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null) {
            try {
                if (mReaderManager.getCourierManager() != null) {
                    // Recovers the edition that newInstance passed through the courier.
                    Object courierObject = mReaderManager.getCourierManager().obtainObjectFromBundle(args);
                    if (courierObject instanceof ReaderEdition) {
                        mEdition = (ReaderEdition) courierObject;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
    }


}
