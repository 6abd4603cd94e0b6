/*
 * Abstract reader fragment that shows a PageCollection's pages in a ReaderPager and handles reader
 * actions broadcast through the action manager. Opening a collection runs setPageCollection, then
 * loadReader, then loadCollection, which fetches or observes the collection. onCollectionObserved
 * then merges it and calls observePages, and loadPages groups the pages and posts loadContent.
 * loadContent fills the adapter, performs the pending page jump and announces EDITION_LOADED.
 * Pager swipes go through onPageChanged, which updates the current-page fields and broadcasts
 * PAGE_CHANGED. The pending jump is a page number held in memory and mirrored in internal
 * preferences under a per-edition key, so pausing, rotating or recreating the fragment returns to
 * the same page. Subclasses supply getPopups and openPopupsList.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.adapter.reader.PSPagesAdapter;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.ReaderActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.reader.ReaderPager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as an action observer in setupComponents, enabled in onResume, disabled in onPause
 * and removed in onDestroy, so handleAction and addParams are only reached through the action
 * manager between those calls.
 */
public abstract class PSReader<T extends PageCollection> extends BaseFragment implements IReader<T>, ReaderActionListener {

    private static final String TAG = "PS_" + PSReader.class.getSimpleName();
    public static String PAGE_NUM_SEPARATOR = " / ";
    protected boolean isDualPageSpread;
    protected boolean isFitToWidth;
    /**
     * When set, the next onResume skips loadReader and clears the flag, so one block covers
     * exactly one resume.
     */
    protected boolean mBlockReaderLoad;
    /**
     * When true, isDualPageSpread() reports true and isFitToWidth() reports false whatever the
     * other two fields hold, so shouldBeDualPageSpread is true.
     */
    protected boolean forceDualPageSpread;
    protected BaseReaderPage mCurrentPage;
    protected PageGroup mCurrentPageGroup;
    protected String mCurrentPageId;
    /**
     * Set together with mCurrentPage, mCurrentPageId and mCurrentPageGroup in updateCurrentPage;
     * resetContents puts it back to -1, which loadContent treats as having no current page.
     */
    protected int mCurrentPageIndex;
    protected ReaderLoadListener mLoadListener;
    protected ViewPager.OnPageChangeListener mOnPageChangeListener;
    protected T mPageCollection;
    protected PageGroups mPageGroups;
    protected String mPageType;
    protected PagesAdapter mPagesAdapter;
    protected FragmentManager mPopupFragmentManager;
    protected int mPreviousPageIndex;
    protected ReaderPager mViewPager;
    /**
     * Null after clearObservedPages; an empty list, created by setupComponents or
     * setPageCollection, is what makes loadReader call loadCollection instead of only regrouping.
     */
    private List<LiveData<? extends BaseReaderPage>> mObservedPages;
    protected int mBgColor = 0;
    protected ContentOptions mContentOptions;
    /**
     * -1 means no jump is held in memory; getPostLoadPageJumpNum then falls back to the value
     * stored in preferences for the current edition.
     */
    protected int mPostLoadPageJumpNum = -1;

    protected volatile boolean mActionInProgress = false;
    /**
     * Clears the in-progress flag and broadcasts BLOCK_FURTHER_ACTIONS with STATE false so
     * listeners unblock; onResume and onDestroy remove it from mHandler before it can run late.
     */
    protected final Runnable mResetActionInProgressRunnable = () -> {
        try {
            mActionInProgress = false;
            Action sendAction = new Action();
            sendAction.setName(Action.ActionName.BLOCK_FURTHER_ACTIONS);
            sendAction.addParam(Action.ActionParam.STATE, false);
            ReaderManager.getInstance().getActionManager().notify(sendAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Called from onCreate; seeds mCurrentOrientation so the first updateOrientation in loadReader
     * reports a change only if the device really rotated since creation.
     */
    private void init() {
        try {
            mCurrentOrientation = getResources().getConfiguration().orientation;
            mChangingOrientation = false;
            mChangingFitToWidth = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the edition guid, name and publication id; with no collection the action is left
     * unchanged, so tracking events sent after resetContents carry none of these.
     */
    public void addDefaultParams(Action action) {
        try {
            if (mPageCollection != null) {
                action.addParam(Action.ActionParam.EDITION_GUID, mPageCollection.getEditionGuid());
                action.addParam(Action.ActionParam.EDITION_NAME, mPageCollection.getName());
                action.addParam(Action.ActionParam.PUBLICATION_GUID, mPageCollection.getPublicationId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addParams(Action action) {
        if (action != null) {
            try {
                HashMap<Action.ActionParam, Object> params = action.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                // actions that carry the current page number
                switch (action.getName()) {
                    case OPEN_FIRST_PAGE:
                    case OPEN_PREVIOUS_PAGE:
                    case OPEN_NEXT_PAGE:
                    case OPEN_FINAL_PAGE:
                    case ADD_BOOKMARK:
                    case REMOVE_BOOKMARK:
                    case SHARE_PAGE:
                    case PRINT_PAGE:
                        params.put(Action.ActionParam.PAGE_NUM, getCurrentPage().getPageNum());
                        break;
                    default:
                        break;
                }

                action.setParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the sections from last to first and takes the first whose startPage is at or below the
     * page number. Example with startPages 1, 5 and 12: page 7 fails 12, matches 5 and gets the
     * second section's name. A page before every start gets an empty name. Non-edition collections
     * and a null section list add no param.
     */
    protected Action addSectionName(Action action, BaseReaderPage readerPage) {
        try {
            if (mPageCollection instanceof ReaderEdition) {
                List<ReaderSection> sections = ((ReaderEdition)mPageCollection).getSections();
                if (sections != null) {
                    String sectionName = "";
                    int size = sections.size();
                    for (int i = size-1; i >= 0; i--) {
                        ReaderSection section = sections.get(i);
                        if (readerPage.getPageNum() >= section.startPage) {
                            sectionName = section.name;
                            break;
                        }
                    }
                    action.addParam(Action.ActionParam.SECTION_NAME, sectionName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return action;
    }

    /**
     * Returns early when the window's FLAG_SECURE bit already matches the request. Past that
     * check, only secure=true changes the window. An attached decor view is removed and re-added
     * with the updated attributes, so the flag applies to a window that is already showing.
     */
    public void applyFlagSecure(boolean secure) {
        Window window = getActivity().getWindow();
        WindowManager windowManager = getActivity().getWindowManager();

        int flags = window.getAttributes().flags;
        boolean isSecure = (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;

        if ((secure && isSecure) || !secure && !isSecure) {
            return;
        }

        boolean needsUpdate = false;

        if (secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            needsUpdate = true;
        }

        if (needsUpdate && ViewCompat.isAttachedToWindow(window.getDecorView())) {
            windowManager.removeViewImmediate(window.getDecorView());
            windowManager.addView(window.getDecorView(), window.getAttributes());
        }
    }

    /**
     * Looked up by OPEN_POPUP with the action's popup id; a null or empty result leads to the
     * downloading toast or an INVALID_ARTICLES failure instead of openPopupsList.
     */
    protected abstract PageGroups getPopups();

    /**
     * Hook read in onPause; returning true there saves the current PSConfig under a fixed file
     * name.
     */
    protected boolean savePSConfig() {
        return false;
    }

    /**
     * Shared by ADD_BOOKMARK, REMOVE_BOOKMARK, DOWNLOAD_PAGE and DELETE_PAGE. Each is sent to
     * toggleBookmark, with finalIsBookmark true only for the two bookmark names. The edition is
     * fetched by the current group's parent id first. A dual-page group then asks the user for
     * left or right, and a single group uses its one page. A null mCurrentPageGroup throws before
     * the fetch and is only printed.
     */
    protected void bookmarkSavePageAction(Action action) {
        try {
            String message;
            boolean isBookmark = false;
            final Action.ActionName actionName = action.getName();
            if (actionName.equals(Action.ActionName.ADD_BOOKMARK)) {
                isBookmark = true;
                message =  getString(R.string.reader_dialog_selectPage_message_bookmark);
            } else if (actionName.equals(Action.ActionName.REMOVE_BOOKMARK)) {
                isBookmark = true;
                message =  getString(R.string.reader_dialog_selectPage_message_bookmark_remove);
            } else {
                if (actionName.equals(Action.ActionName.DOWNLOAD_PAGE)) {
                    message =  getString(R.string.reader_dialog_selectPage_message_page_downloaded);
                } else {
                    message =  getString(R.string.reader_dialog_selectPage_message_page_deleted);
                }
            }

            final boolean finalIsBookmark = isBookmark;
            mReaderManager.getContentManager().getEdition(mCurrentPageGroup.getParentId(), (String) null, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void failed(ContentException e) {
                    e.printStackTrace();
                }

                @Override
                public void deliverContent(PageCollection content) {
                    if (mCurrentPageGroup.isDualPage()) {

                        PageSelectedListener pageSelectedListener = new PageSelectedListener() {

                            @Override
                            public void leftPageSelected() {
                                // Re-checked because the dialog is answered later, after
                                // resetContents may have cleared the group.
                                if (mCurrentPageGroup != null) {
                                    mReaderManager.getBookmarkManager().toggleBookmark((ReaderPage) mCurrentPageGroup.getLeft(), content, finalIsBookmark, null);
                                }
                            }

                            @Override
                            public void rightPageSelected() {
                                if (mCurrentPageGroup != null) {
                                    mReaderManager.getBookmarkManager().toggleBookmark((ReaderPage) mCurrentPageGroup.getRight(), content, finalIsBookmark, null);
                                }
                            }
                        };

                        PSUtils.showSelectPageDialog(getActivity(), message, getString(R.string.left), getString(R.string.right), pageSelectedListener, (ViewGroup) getView());
                    } else {
                        mReaderManager.getBookmarkManager().toggleBookmark(mCurrentPageGroup.getPage(), content, finalIsBookmark, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getViewLifecycleOwner throws once no view exists; the catch keeps going, so the list is
     * still dropped. A null list makes loadReader's empty-list test false until setPageCollection
     * or setupComponents creates a new one.
     */
    protected void clearObservedPages() {
        if (mObservedPages != null) {
            try {
                final LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
                for (LiveData<? extends BaseReaderPage> observedPage : mObservedPages) {
                    observedPage.removeObservers(lifecycleOwner);
                }
            } catch (Exception e) {
                // the view lifecycle owner may no longer be available
            }
            mObservedPages = null;
        }
    }

    /**
     * Clears both the in-memory jump and its stored preference. It needs mPageCollection, because
     * the preference key is built from the edition guid.
     */
    public void clearPostLoadPageJumpNum() {
        mPostLoadPageJumpNum = -1;
        ReaderPreferences.removeInternalPref(getPostLoadPageJumpNumKey());
    }

    /**
     * Builds a PAGE_CHANGED action carrying the label, page number, guid, edition, bookmark and
     * download flags and their item states, plus the section name and default params. Returns null
     * if anything throws, and each caller checks for null before notifying.
     */
    protected Action createPageChangeAction(int pageIndex, BaseReaderPage content) {
        try {
            String pageLabel = getPageNumberLabel(pageIndex);
            Action action = new Action(Action.ActionName.PAGE_CHANGED, TAG);
            action.addParam(Action.ActionParam.PAGE_NUM_LABEL, pageLabel);
            action.addParam(Action.ActionParam.PAGE_NUM, content.getPageNum());
            action.addParam(Action.ActionParam.PAGE_GUID, content.getPageId());
            action.addParam(Action.ActionParam.EDITION, mPageCollection);

            boolean isBookmarked = content.isBookmarked();
            action.addParam(Action.ActionParam.IS_BOOKMARKED, isBookmarked);
            // Bookmarked and downloaded pages map to ACTIVE, others to DEFAULT; the first and last
            // page map to INACTIVE below.
            PSConfigItemState.ITEM_STATE bookmarkedState = PSConfigItemState.ITEM_STATE.DEFAULT;
            if (isBookmarked) {
                bookmarkedState = PSConfigItemState.ITEM_STATE.ACTIVE;
            }

            boolean isDownloaded = content.isDownloaded();
            action.addParam(Action.ActionParam.IS_DOWNLOADED, isDownloaded);
            PSConfigItemState.ITEM_STATE downloadedState = PSConfigItemState.ITEM_STATE.DEFAULT;
            if (isDownloaded) {
                downloadedState = PSConfigItemState.ITEM_STATE.ACTIVE;
            }

            PSConfigItemState.ITEM_STATE firstPageState = PSConfigItemState.ITEM_STATE.DEFAULT;
            boolean isFirstPage = mPageGroups.isFirstPage(content);
            action.addParam(Action.ActionParam.IS_FIRSTPAGE, isFirstPage);
            if (isFirstPage) {
                firstPageState = PSConfigItemState.ITEM_STATE.INACTIVE;
            }

            PSConfigItemState.ITEM_STATE lastPageState = PSConfigItemState.ITEM_STATE.DEFAULT;
            boolean isLastPage = mPageGroups.isLastPage(content);
            action.addParam(Action.ActionParam.IS_LASTPAGE, isLastPage);
            if (isLastPage) {
                lastPageState = PSConfigItemState.ITEM_STATE.INACTIVE;
            }

            action.addParam(Action.ActionParam.IS_BOOKMARKED_STATE, bookmarkedState);
            action.addParam(Action.ActionParam.IS_DOWNLOADED_STATE, downloadedState);

            // The first and last state params are added only when reader settings exist and hide
            // the prev/next buttons, so the boolean IS_FIRSTPAGE and IS_LASTPAGE flags are the
            // only ones sent otherwise.
            if (mReaderManager.getConfigManager().getReaderSettings() != null) {
                if (!mReaderManager.getConfigManager().getReaderSettings().showPrevNextBtns) {
                    action.addParam(Action.ActionParam.IS_FIRSTPAGE_STATE, firstPageState);
                    action.addParam(Action.ActionParam.IS_LASTPAGE_STATE, lastPageState);
                }
            }

            addSectionName(action, content);
            addDefaultParams(action);

            return action;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs only when content, pager, pager adapter and mPagesAdapter all exist and a jump is
     * pending or this is the first load; otherwise it returns -1. loadContent uses a non-negative
     * result as the index for its EDITION_LOADED notice.
     */
    @Override
    public int doPostLoadPageJump() {
        try {
            if (hasContent()) {

                int firstPageIndex = mPageGroups.getFirstPageIndex();
                int lastPageIndex = mPageGroups.getLastPageIndex();

                int postLoadJumpNum = getPostLoadPageJumpNum();

                if (mViewPager != null && mViewPager.getAdapter() != null && mPagesAdapter != null) {
                    if (postLoadJumpNum > -1 || mIsFirstLoad) {
                        int jumpPageIndex;
                        BaseReaderPage jumpPage = null;

                        // Page resolution order: the current page when its number matches, then a
                        // group lookup for 0 < n < page count, then findContentByPnum.
                        // findContentByPnum returns the current page for n <= 0 and scans the
                        // groups otherwise, so with 12 pages a jump to 12 reaches the scan. An
                        // unresolved page falls back to the first index.
                        if (mCurrentPage != null && postLoadJumpNum == mCurrentPage.getPageNum()) {
                            jumpPage = mCurrentPage;
                        } else if (postLoadJumpNum > 0 && postLoadJumpNum < mPageGroups.getPageCount()) {
                            jumpPage = mPageGroups.getPageByPnum(postLoadJumpNum);
                        }

                        if (jumpPage == null) {
                            jumpPage = findContentByPnum(postLoadJumpNum);
                        }

                        if (jumpPage == null) {
                            jumpPageIndex = firstPageIndex;
                        } else {
                            jumpPageIndex = mPageGroups.getIndexForPage(jumpPage);
                        }

                        boolean outOfRange;
                        // In reversed order firstPageIndex is the upper bound and lastPageIndex
                        // the lower, so the comparisons swap; for example first 9 and last 0
                        // accept index 3.
                        if (mPageGroups.isReversed()) {
                            outOfRange = (jumpPageIndex > firstPageIndex || jumpPageIndex < lastPageIndex);
                        } else {
                            outOfRange = (jumpPageIndex < firstPageIndex || jumpPageIndex > lastPageIndex);
                        }

                        if (!outOfRange) {
                            // setCurrentItem fires the pager listener, which calls onPageChanged
                            // with isAdjusted true. The second check covers the case where the
                            // current index still differs afterwards, and updates the fields
                            // without broadcasting.
                            if (mViewPager.getCurrentItem() != jumpPageIndex) {
                                mViewPager.setCurrentItem(jumpPageIndex);
                            }

                            if (mCurrentPageIndex != jumpPageIndex) {
                                onPageChanged(jumpPageIndex, false);
                            }
                        } else {
                            onPageChanged(firstPageIndex, false);
                        }

                        // Only the in-memory value is cleared; the stored preference stays, so
                        // getPostLoadPageJumpNum keeps returning it until clearPostLoadPageJumpNum
                        // or another setPostLoadPageJumpNum.
                        mPostLoadPageJumpNum = -1;

                        return jumpPageIndex;
                    }
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        return -1;
    }

    /**
     * Works on the fragment at the pager's current item; nothing happens if that fragment isn't
     * created yet or isn't a PageFragment. The given page (left or right of a spread) is shared.
     */
    public void doSharePage(BaseReaderPage content) {
        try {
            if (usable()) {
                Fragment currentFragment = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                if (currentFragment instanceof PageFragment) {
                    ((PageFragment) currentFragment).sharePage(new PageGroup(content));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enablePageSwipe(boolean enable) {
        try {
            if (mViewPager != null) {
                mViewPager.enablePageSwipe(enable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan over every group; returns the first page with that id, or null for an empty id
     * or no match.
     */
    protected BaseContent findContentByPageId(String pageId) {
        if (!TextUtils.isEmpty(pageId)) {
            for (PageGroup pageGroup : mPageGroups) {
                BaseReaderPage content = pageGroup.getPageById(pageId);
                if (content != null) {
                    return content;
                }
            }
        }

        return null;
    }

    /**
     * A non-positive number means "stay where we are" when a current page exists. Otherwise the
     * first group holding that number wins; any exception, such as null groups, is reported
     * through readerLoadFailure and yields null.
     */
    protected BaseReaderPage findContentByPnum(int pageNum) {
        try {
            if (pageNum <= 0 && mCurrentPage != null) {
                return mCurrentPage;
            }

            for (PageGroup pageGroup : mPageGroups) {
                BaseReaderPage content = pageGroup.getPageByPnum(pageNum);
                if (content != null) {
                    return content;
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        return null;
    }

    public PSConfigGenericReader getConfig() {
        return mReaderManager.getConfigManager().getReader();
    }

    public PSConfigFloatingMenu getConfigFloatingMenu() {
        return mReaderManager.getConfigManager().getReaderFloatingMenu();
    }

    @Override
    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    @Override
    public String getCurrentPageId() {
        return mCurrentPageId;
    }

    @Override
    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    @Override
    public int getLayout() {
        return R.layout.ps_reader_fragment;
    }

    /**
     * The double cast through raw LiveData types the manager's result as LiveData<T> without a
     * check, so a value of another type fails only when an observer uses it. A fresh
     * ContentOptions means the reader's requested page and path are not part of this lookup.
     */
    protected LiveData<T> getLiveCollection(String id) {
        return (LiveData<T>) (LiveData) mReaderManager.getContentManager().getDistinctLiveEdition(id, new ContentOptions());
    }

    @Override
    public T getPageCollection() {
        return mPageCollection;
    }

    /**
     * The pages shown (a popup reader's are its articles, not the pages of its collection).
     */
    @Override
    public int getPageCount() {
        try {
            if (hasContent()) {
                return mPageGroups.getPageCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Before loadPages assigns mPageGroups, this falls back to the collection's own groups;
     * loadSettings and observePages rely on this.
     */
    @Override
    public PageGroups getPageGroups() {
        if (mPageGroups == null && mPageCollection != null) {
            return mPageCollection.getPageGroups();
        }

        return mPageGroups;
    }

    @Override
    public String getPageNumberLabel() {
        return getPageNumberLabel(mCurrentPageIndex);
    }

    /**
     * Returns null when not usable and "" without groups. Otherwise it gives the group's main page
     * number, with " & " and the right page's number appended for a dual group: pages 4 and 5 give
     * "4 & 5". A bad index throws, is reported and leaves the value as "".
     */
    @Override
    public String getPageNumberString(int pageIndex) {
        String pageNumString = null;
        try {
            if (usable()) {
                pageNumString = "";
                if (mPageGroups != null) {
                    PageGroup pageGroup = mPageGroups.get(pageIndex);

                    BaseReaderPage readerPage = pageGroup.getPage();
                    if (readerPage != null) {
                        pageNumString = Integer.toString(readerPage.getPageNum());
                    }

                    if (pageGroup.isDualPage()) {
                        pageNumString += " & " + pageGroup.getRight().getPageNum();
                    }
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        return pageNumString;
    }

    @Override
    public String getPageType() {
        return mPageType;
    }

    @Override
    public BasePagerAdapter getPagesAdapter() {
        return mPagesAdapter;
    }

    @Override
    public FragmentManager getPopupFragmentManager() {
        return mPopupFragmentManager;
    }

    /**
     * In-memory value first; at -1 it reads the preference for this edition, which also defaults
     * to -1 when nothing was stored.
     */
    @Override
    public int getPostLoadPageJumpNum() {
        if (mPostLoadPageJumpNum == -1) {
            return ReaderPreferences.getInternalPrefs().getInt(getPostLoadPageJumpNumKey(), -1);
        }

        return mPostLoadPageJumpNum;
    }

    /**
     * Keyed by edition guid so each edition remembers its own page; every caller therefore needs
     * mPageCollection to be non-null.
     */
    protected String getPostLoadPageJumpNumKey() {
        return mPageCollection.getEditionGuid() + "_savedPageRef";
    }

    @Override
    public int getPreviousPageIndex() {
        return mPreviousPageIndex;
    }

    @Override
    public ReaderPager getViewPager() {
        return mViewPager;
    }

    /**
     * GONE when there is no view, which makes loadContent call setVisibility; that call does
     * nothing without a view.
     */
    @Override
    public int getVisibility() {
        View v = getView();
        if (v != null) {
            return v.getVisibility();
        } else {
            return View.GONE;
        }
    }

    /**
     * Pure index arithmetic: from index 4, direction -1 targets 3. goToIndex decides whether the
     * pager can move or the target becomes a pending jump.
     */
    @Override
    public void goToDirection(int direction) {
        int targetIndex = mCurrentPageIndex + direction;
        goToIndex(targetIndex);
    }

    @Override
    public void goToEndPage() {
        if (mViewPager != null) {
            // Uses the adapter's count, so the last item is count - 1; an empty adapter gives -1,
            // which goToIndex does not send to the pager.
            int lastPageIndex = getPagesAdapter().getCount() - 1;
            goToIndex(lastPageIndex);
        }
    }

    /**
     * Moves the pager only when resumed, the pager holds its adapter (a view rebuilt after a popup
     * gets it back when the reload ends) and the index lies within the adapter. Otherwise the page
     * number for that index is stored as the pending jump, and an index that can't be resolved is
     * reported through readerLoadFailure.
     */
    @Override
    public void goToIndex(int pageIndex) {
        try {
            if (mPageGroups != null) {
                if (pageIndex > -1 && usableAndResumed() && mViewPager != null && mViewPager.getAdapter() != null && mPagesAdapter != null && mPagesAdapter.getCount() > pageIndex) {
                    mViewPager.setCurrentItem(pageIndex);
                } else {
                    // The stored page number is what doPostLoadPageJump resolves on the next
                    // loadContent, so a move requested before the pager is ready still lands
                    // there.
                    BaseReaderPage jumpPage = mPageGroups.getPageByIndex(pageIndex);

                    setPostLoadPageJumpNum(jumpPage.getPageNum());
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void goToNextPage() {
        goToDirection(1);
    }

    /**
     * Page numbers here start at 1, so zero and negatives are dropped. Without a pager, even a
     * pending jump is not stored, so requests made before setupViews are lost. When not resumed,
     * the number is kept for the next load instead of being converted to an index.
     */
    @Override
    public void goToPage(int pageNum) {
        try {
            if (mViewPager != null && pageNum > 0) {
                if (usableAndResumed()) {
                    int pageIndex = mPageGroups.getIndexForPnum(pageNum);
                    goToIndex(pageIndex);
                } else {
                    setPostLoadPageJumpNum(pageNum);
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void goToPrevPage() {
        goToDirection(-1);
    }

    @Override
    public void goToStartPage() {
        goToIndex(0);
    }

    /**
     * Returns true for every handled name, even when its params were missing, and false for null
     * actions, unhandled names or anything that threw. Exceptions go to readerLoadFailure.
     */
    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            try {
                final Action.ActionName actionName = action.getName();
                final HashMap<Action.ActionParam, Object> params = action.getParams();
                final boolean hasParams = (params != null);

                switch (actionName) {
                    // GOTOINDEX prefers PAGE_INDEX and falls back to PAGE_NUM; GOTOPAGE below
                    // checks them in the opposite order.
                    case GOTOINDEX:
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.PAGE_INDEX);
                            if (value instanceof Integer) {
                                goToIndex((Integer) value);
                            } else {
                                value = params.get(Action.ActionParam.PAGE_NUM);
                                if (value instanceof Integer) {
                                    goToPage((Integer) value);
                                }
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case GOTOPAGE:
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.PAGE_NUM);
                            if (value instanceof Integer) {
                                goToPage((Integer) value);
                            } else {
                                value = params.get(Action.ActionParam.PAGE_INDEX);
                                if (value instanceof Integer) {
                                    goToIndex((Integer) value);
                                }
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_PREVIOUS_PAGE:
                        goToPrevPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_NEXT_PAGE:
                        goToNextPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_FIRST_PAGE:
                        goToStartPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case OPEN_FINAL_PAGE:
                        goToEndPage();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case TOGGLE_FIT_TO_WIDTH:
                        // Flips the current state unless a Boolean FIT_TO_WIDTH param fixes it.
                        // setFitToWidth raises mChangingFitToWidth on a real change, so loadReader
                        // regroups and loadContent jumps back to the saved page.
                        boolean fitToWidth = !isFitToWidth;
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.FIT_TO_WIDTH);
                            if (value instanceof Boolean) {
                                fitToWidth = (Boolean) value;
                            }
                        }
                        setFitToWidth(fitToWidth, true);
                        loadReader();
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case SHARE_PAGE:
                        sharePageAction(action);
                        return true;
                    case SHARE_EDITION:
                        if (usable()) {
                            // Builds the share link for page 1 of the collection's id and hands it
                            // to the sharing manager with an empty title and text.
                            Uri link = mReaderManager.getEndpointManager().getShareLink(getPageCollection().getId(), 1);
                            mReaderManager.getSharingManager().share(getActivity(), "", "", link.toString());
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case PRINT_PAGE:
                        // Prints only when the pager's current fragment already exists and is a
                        // PageFragment; otherwise only the log line runs.
                        Fragment currentFragment = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                        if (currentFragment instanceof PageFragment) {
                            ((PageFragment) currentFragment).printPage();
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    case ADD_BOOKMARK:
                    case REMOVE_BOOKMARK:
                    case DELETE_PAGE:
                    case DOWNLOAD_PAGE:
                        bookmarkSavePageAction(action);
                        return true;
                    case OPEN_POPUP:
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.POPUP_ID);
                            if (value instanceof String) {
                                String popupId = (String) value;
                                PageGroups articles = getPopups();
                                // An empty id or no articles shows the downloading toast while a
                                // request for additionalUrl is active. Otherwise the listener gets
                                // INVALID_ARTICLES, and an unknown id fails the same way.
                                if (TextUtils.isEmpty(popupId) || articles == null || articles.size() <= 0) {
                                    if (mReaderManager.getDownloadsManager().getActiveRequest(mContentOptions.additionalUrl) != null) {
                                        displayToast(getString(R.string.reader_popups_downloading));
                                    } else {
                                        if (mLoadListener != null) {
                                            mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, getString(R.string.reader_popups_unavailable), TAG));
                                        }
                                    }
                                } else {
                                    BaseReaderPage popupArticle = articles.getPageById(popupId);
                                    if (popupArticle != null) {
                                        openPopupsList(popupArticle);
                                    } else if (mLoadListener != null) {
                                        mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, getString(R.string.reader_popups_unavailable), TAG));
                                    }
                                }
                            }
                        }
                        return true;
                    case OPEN_URI:
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.URI);
                            if (value instanceof String) {
                                String uri = (String) value;
                                if (!TextUtils.isEmpty(uri)) {
                                    // An optional MIME_TYPE param sets data and type together.
                                    // Without a handling app, startActivity throws
                                    // ActivityNotFoundException, which reaches readerLoadFailure
                                    // through the outer catch.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    value = params.get(Action.ActionParam.MIME_TYPE);
                                    if (value instanceof String) {
                                        intent.setDataAndType(Uri.parse(uri), (String) value);
                                    } else {
                                        intent.setData(Uri.parse(uri));
                                    }
                                    startActivity(intent);
                                }
                            }
                        }
                        return true;
                    case OPEN_EMAIL:
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.EMAIL);
                            if (value instanceof String) {
                                String email = (String) value;
                                if (!TextUtils.isEmpty(email)) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                    // EXTRA_EMAIL takes a String array, so the single address is
                                    // wrapped.
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

                                    startActivity(intent);
                                }
                            }
                        }
                        return true;
                    case OPEN_MEDIA_OBJ:
                        if (hasParams) {
                            Object value = params.get(Action.ActionParam.MEDIA_OBJECT);
                            if (value instanceof MediaObject) {
                                MediaObject mediaObj = (MediaObject) value;
                                // Only logs the media type here; opening a media object goes
                                // through handleOverlayClicked.
                                Log.w(TAG, "Handling MediaObject: " + mediaObj.getMediaType());
                            }
                        }
                        return true;
                    case BOOKMARK_ADDED:
                    case BOOKMARK_REMOVED:
                        // The page takes the state the manager reports (heard also while this
                        // reader is behind another screen), so its next page change shows it.
                        BaseReaderPage bookmarkedPage = mPageGroups != null ? mPageGroups.getPageById((String) action.getParam(Action.ActionParam.PAGE_GUID)) : null;
                        if (bookmarkedPage != null) {
                            bookmarkedPage.setIsBookmarked(actionName == Action.ActionName.BOOKMARK_ADDED);
                        }
                        return true;
                    case PAGE_SAVED:
                    case PAGE_DELETED:
                        mCurrentPageGroup.getPage();
                        return true;
                    case NOT_SUPPORTED:
                        // Unsupported actions are passed back to the action manager with this
                        // fragment's context.
                        mReaderManager.getActionManager().handleNotSupported(getContext(), action);
                        return true;
                }
            } catch (Exception e) {
                readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }

        return false;
    }

    /**
     * Delegates loading to the manager's media loader; failures are only printed.
     */
    protected void handleOverlayClicked(MediaObject mediaObj) {
        try {
            mReaderManager.getMediaLoader().loadMediaObject(mediaObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both are needed: the collection alone may not yet have been grouped by loadPages.
     */
    public boolean hasContent() {
        return (mPageCollection != null && mPageGroups != null);
    }

    @Override
    public boolean isDualPageSpread() {
        if (forceDualPageSpread) {
            return forceDualPageSpread;
        }
        return isDualPageSpread;
    }

    /**
     * When true, the next trackEditionOpened skips EDITION_OPENED once and then resets the flag.
     * setFitToWidth, the broadsheet branch of loadSettings, updateDoublePaged and state restoring
     * set it.
     */
    private boolean alreadyTrackedOpening = false;
    @Override
    public boolean isFitToWidth() {
        // Forcing a spread turns fit-to-width off in every reader decision, such as
        // shouldBeDualPageSpread and the adapter's setting.
        if (forceDualPageSpread) {
            return false;
        }
        return isFitToWidth;
    }

    @Override
    public boolean isForcedDualPageSpread() {
        return forceDualPageSpread;
    }

    public boolean isLandscape() {
        return isLandscape(getResources().getConfiguration());
    }

    public boolean isLandscape(Configuration config) {
        return isLandscape(config.orientation);
    }

    public boolean isLandscape(int orientation) {
        return (Configuration.ORIENTATION_LANDSCAPE == orientation);
    }

    @Override
    public boolean isReaderLoadBlocked() {
        return mBlockReaderLoad;
    }

    /**
     * Receives an article already found by id in getPopups.
     */
    protected abstract void openPopupsList(BaseReaderPage popup);

    protected void loadAdapter() {
        // Built on the child fragment manager, so page fragments belong to this reader. The
        // unique-id checker returns the current edition guid, or "" when no collection is set or
        // the lookup throws.
        mPagesAdapter = new PSPagesAdapter(getChildFragmentManager());
        mPagesAdapter.setUniqueIdChecker(new PageFragment.Listener_UniqueIdChecker() {
            @Override
            public String getCurrentUniqueId() {
                String uniqueId = "";
                try {
                    if (mPageCollection != null) {
                        uniqueId = mPageCollection.getEditionGuid();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return uniqueId;
            }
        });
    }

    /**
     * loadSettings runs first so the pending jump is settled before content arrives, and again once
     * a fetched collection brings the pages a page id is looked up in. A collection
     * without page groups is fetched with uniqueId defaulting to the publication id and
     * requestedPath to the content dir or the path manager's path; one that already has groups is
     * observed directly.
     */
    public void loadCollection() {
        try {
            if (mPageCollection != null) {
                loadSettings();

                final String editionId = mPageCollection.getId();
                // A collection whose groups exist is observed directly; one without groups is
                // fetched first with the options prepared below.
                if (mPageCollection.getPageGroups() == null) {
                    IContentManager.IContentListener listener = new IContentManager.IContentListener<PageCollection>() {
                        @Override
                        public void failed(final ContentException cException) {
                            onContentException(cException);
                        }

                        @Override
                        public void deliverContent(PageCollection content) {
                            updateCollection(content);
                            // The pages are here now, so a requested page id can be found
                            loadSettings();

                            // Observes by the delivered content's id, so later updates arrive
                            // through onCollectionObserved.
                            LiveData<T> liveCollection = getLiveCollection(content.getId());
                            observeCollection(liveCollection);
                        }
                    };

                    // These defaults are written into the shared mContentOptions, so they persist
                    // for later requests and are saved in onSaveInstanceState. A null
                    // mContentOptions throws here and reaches onContentException.
                    if (TextUtils.isEmpty(mContentOptions.uniqueId)) {
                        mContentOptions.uniqueId = mPageCollection.getPublicationId();
                    }

                    if (TextUtils.isEmpty(mContentOptions.requestedPath)) {

                        String path = mPageCollection.getContentDir();
                        if (TextUtils.isEmpty(path)) {
                            path = mReaderManager.getPathManager().getCurrentPathForContent(mPageCollection);
                        }

                        mContentOptions.requestedPath = path;
                    }

                    mReaderManager.getContentManager().getEdition(editionId, mContentOptions, listener);
                } else {
                    LiveData<T> collection = getLiveCollection(editionId);
                    observeCollection(collection);
                }
            }
        } catch (Exception e) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * A single instance is kept so onDestroy can remove a load still queued on mUIHandler.
     */
    protected final Runnable mLoadContentRunnable = () -> loadContent(true);

    /**
     * Needs a usable fragment, a pager and page groups; otherwise the listener gets CANT_RECOVER.
     * It creates the adapter when missing, sets it on the pager when shouldResetAdapter says so
     * and pushes state through updateAdapter. It then fixes the current page, optionally
     * broadcasts EDITION_LOADED, shows the view and clears the change flags.
     */
    @Override
    public void loadContent(boolean notify) {
        try {
            if (usable() && mViewPager != null && mPageGroups != null) {

                if (mPagesAdapter == null) {
                    loadAdapter();
                }

                if (shouldResetAdapter()) {
                    mViewPager.setAdapter(mPagesAdapter);
                }

                updateAdapter();

                int curPageIndex = mCurrentPageIndex;

                // These cases rebuild the groups, so the old index may point elsewhere. Page 7 at
                // index 6 in single-page mode sits at a different index once paired into spreads,
                // so the jump resolves by page number instead.
                if (mIsFirstLoad || mChangingOrientation || mChangingFitToWidth) {
                    int jumpToIndx = doPostLoadPageJump();
                    if (jumpToIndx != -1) {
                        curPageIndex = jumpToIndx;
                    }
                } else if (curPageIndex > -1) {
                    PageGroup pageGroup = mPageGroups.get(curPageIndex);
                    // Re-syncs the current-page fields from the left page of the group at the old
                    // index, keeping the pager position when nothing was regrouped.
                    BaseReaderPage currentPage = pageGroup.getLeft();
                    if (currentPage != null) {
                        updateCurrentPage(currentPage, curPageIndex, pageGroup);
                    }
                }

                if (notify && curPageIndex > -1 && mPageGroups != null && mPageGroups.size() > 0) {
                    BaseReaderPage editionLoadedPage = mPageGroups.get(curPageIndex).getPage();
                    if (editionLoadedPage != null) {
                        Action action = createPageChangeAction(curPageIndex, editionLoadedPage);
                        if (action != null) {
                            // Reuses the page-change params and renames the action, so
                            // EDITION_LOADED carries the same page, state and section data as
                            // PAGE_CHANGED plus the fit-to-width flag.
                            action.setName(Action.ActionName.EDITION_LOADED);
                            action.addParam(Action.ActionParam.FIT_TO_WIDTH, isFitToWidth);
                            mReaderManager.getActionManager().notify(action);
                        }
                    }
                }

                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }

                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                }

                // Cleared only after a successful pass; if loading failed early they stay set and
                // the next loadContent still performs the jump.
                mChangingOrientation = false;
                mChangingFitToWidth = false;
            } else if (mLoadListener != null) {
                mLoadListener.failed(new ContentException(ContentException.Reason.CANT_RECOVER, TAG));
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void loadPages(List<BaseReaderPage> pages, boolean readerCentered) {
        try {
            // Spread mode and direction come from current state: shouldBeDualPageSpread and the
            // manager's right-to-left mode.
            loadPages(pages, shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void loadPages(List<BaseReaderPage> pages, boolean dualPageSpread, boolean rtl) {
        try {
            loadPages(new PageGroups(pages), dualPageSpread, rtl);
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Raised by updateDoublePaged and by loadReader on a fit-to-width change; while set,
     * loadReader regroups the pages, and loadPages clears it.
     */
    protected boolean mPageGroupsNeedUpdate;
    /**
     * Posts loadContent to the UI handler rather than calling it, so it runs after the current
     * work. Existing groups are updated in place with the new page list; the rtl argument only
     * takes effect when the groups are first assigned.
     */
    protected void loadPages(PageGroups pageGroups, boolean dualPageSpread, boolean rtl) {
        try {
            if (mPageGroups != null) {
                // Updating in place keeps the same PageGroups object that the collection and the
                // page observers hold.
                mPageGroups.update(pageGroups.getPageList(), dualPageSpread, false);
            } else {
                mPageGroups = pageGroups;
                mPageGroups.setDualPageMode(dualPageSpread);
                // Reverses only when the current order differs from the requested direction, so
                // repeated calls don't flip it back.
                if (rtl != mPageGroups.isReversed()) {
                    mPageGroups.reversePages();
                }
            }

            if (mPageGroups != null) {
                // The collection is given this same object, so getPageGroups and the collection
                // stay in step.
                mPageCollection.setPageGroups(mPageGroups);
            }

            mPageGroupsNeedUpdate = false;

            // Posting on mUIHandler queues loadContent before anything posted later; observePages
            // relies on this so pages are shown before their observers register.
            mUIHandler.post(mLoadContentRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set by setPageCollection and cleared by onCollectionObserved once a value with the same id
     * is merged; loadReader and loadSettings treat it as "opening a new collection".
     */
    protected boolean mChangingCollection;
    /**
     * Set from updateOrientation in loadReader and cleared at the end of a successful loadContent,
     * which does a page-number jump while it is set.
     */
    protected boolean mChangingOrientation;
    protected boolean mChangingFitToWidth;

    /**
     * Order matters. The orientation step may call updateDoublePaged, which raises
     * mPageGroupsNeedUpdate, before the branch below reads it. The first load runs
     * onOrientationChanged with viaCallback false, so no ORIENTATION_CHANGED is broadcast then.
     */
    protected void loadReader() {
        try {
            mChangingOrientation = updateOrientation(getResources().getConfiguration().orientation);
            if (mChangingOrientation || isFirstLoad()) {
                onOrientationChanged(!isFirstLoad());
            }

            if (mChangingFitToWidth) {
                mPageGroupsNeedUpdate = true;
                Log.d(TAG, "loadReader: mChangingFitToWidth " + mChangingFitToWidth);
            }

            // A new collection, or an empty observed list, fetches the collection again; otherwise
            // only a pending regroup is applied to the existing groups.
            if (mChangingCollection || (mObservedPages != null && mObservedPages.size() == 0)) {
                loadCollection();
            } else if (mPageGroupsNeedUpdate) {
                loadPages(mPageGroups, shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadSettings() {
        try {
            PSConfig config = mReaderManager.getConfigManager().getConfig();
            if (config != null) {
                PSConfigGenericReader configReader = config.getReader();
                if (configReader != null) {
                    PSConfigGenericReaderSettings configReaderSettings = configReader.getSettings();
                    if (configReaderSettings != null) {
                        // Broadsheet readers open new collections in fit-to-width. The current
                        // page is saved so the refit load returns to it, and alreadyTrackedOpening
                        // is set, which makes the next trackEditionOpened skip one EDITION_OPENED.
                        if (configReaderSettings.broadsheet) {
                            if (mChangingCollection) {
                                if (!isFitToWidth) {
                                    alreadyTrackedOpening = true;
                                    if (isFirstLoad()) {
                                        wasFitToWidth = true;
                                    } else {
                                        wasFitToWidth = isFitToWidth;
                                    }

                                    isFitToWidth = true;

                                    if (mCurrentPage != null) {
                                        setPostLoadPageJumpNum(mCurrentPage.getPageNum());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Pending jump resolution: a positive options.pageNum wins, then the page found for
            // options.pageId, then the stored jump, and -1 becomes page 1. For example, pageNum 0,
            // an unknown pageId and nothing stored end at page 1.
            int savedPageRef = 0;
            if (mContentOptions != null) {
                if (mContentOptions.pageNum > 0) {
                    savedPageRef = mContentOptions.pageNum;
                } else if (!TextUtils.isEmpty(mContentOptions.pageId)) {
                    // The collection's own groups until loadPages sets mPageGroups
                    BaseReaderPage readerPage = getPageGroups() != null ? getPageGroups().getPageById(mContentOptions.pageId) : null;
                    if (readerPage != null) {
                        savedPageRef = readerPage.getPageNum();
                    }
                }
            }

            if (savedPageRef == 0) {
                savedPageRef = getPostLoadPageJumpNum();
            }

            if (savedPageRef == -1) {
                savedPageRef = 1;
            }

            setPostLoadPageJumpNum(savedPageRef);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * EDITION_OPENED is tracked before observing. Registration runs on the UI thread because
     * LiveData.observe must be called on the main thread. Earlier observers owned by this fragment
     * are removed so repeated calls don't stack callbacks. Each value is handled on the UI thread,
     * which reads the groups, and a null value drops the page groups and loads the collection again.
     */
    public void observeCollection(final LiveData<T> liveCollection) {
        trackEditionOpened();
        PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {
                if (liveCollection != null) {
                    if (liveCollection.hasActiveObservers()) {
                        liveCollection.removeObservers(PSReader.this);
                    }
                    liveCollection.observe(PSReader.this, (collection) -> {
                        Log.d(TAG, "observeCollection: ");
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            if (collection != null) {
                                onCollectionObserved(collection);
                            } else {
                                mPageCollection.setPageGroups(null);
                                loadCollection();
                            }
                        });
                    });
                } else if (PSUtils.isDebug()) {
                    Log.w(TAG, "liveCollection was null, is content still observed?");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Does nothing before onCreateView, since it needs the view's lifecycle owner. It regroups
     * from getPageGroups, then in a posted step replaces all page observers with one live page per
     * ReaderPage. Groups that have page objects of other types get no observer.
     */
    public void observePages() {
        if (mOnCreateViewCalled) {
            loadPages(getPageGroups(), shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());

            // Captured before posting so the observers are tied to the current view's lifecycle
            // and are dropped when that view is destroyed.
            final LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
            mUIHandler.post(() -> {
                try {
                    // A null list, after clearObservedPages, means the view was torn down, so
                    // nothing is registered.
                    if (mObservedPages != null && mPageGroups != null) {

                        List<BaseReaderPage> pageList = mPageGroups.getPageList();

                        int size = mObservedPages.size();
                        for (int i = size - 1; i >= 0; i--) {
                            LiveData<? extends BaseReaderPage> observedPage = mObservedPages.get(i);
                            observedPage.removeObservers(lifecycleOwner);
                        }
                        mObservedPages.clear();

                        for (BaseReaderPage page : pageList) {
                            if (page instanceof ReaderPage) {
                                ReaderPage pageObject = (ReaderPage) page;

                                final ContentOptions options = new ContentOptions();
                                options.pageType = pageObject.getPageType();
                                options.pageId = pageObject.getId();

                                LiveData<ReaderPage> livePage = new DistinctLiveData<ReaderPage>() {
                                    @Override
                                    protected LiveData<ReaderPage> load() {
                                        // Reads mPageCollection when load runs, not when this live
                                        // data was built, so the current collection's id is used.
                                        return mReaderManager.getContentManager().getLivePage(mPageCollection.getId(), options);
                                    }

                                    @Override
                                    protected boolean equals(ReaderPage o1, ReaderPage o2) {
                                        // A null previous value is treated as different from
                                        // anything.
                                        return o1 != null ? o1.equals(o2) : false;
                                    }
                                }.asLiveData();

                                mObservedPages.add(livePage);
                                livePage.observe(lifecycleOwner, (readerPage) -> {
                                    if (readerPage != null) {
                                        if (mPageGroups != null && mPageGroups.size() > 0) {
                                            // setPage swaps the updated page into its group and
                                            // returns that group's index. Only an update to the
                                            // visible group refreshes the current-page fields, and
                                            // with isAdjusted false it is not broadcast.
                                            int changedPageIndx = mPageGroups.setPage(readerPage);
                                            if (changedPageIndx > -1 && mCurrentPageIndex == changedPageIndx) {
                                                onPageChanged(changedPageIndx, false);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // Each request code reads its own int extra; a missing extra reads as 0 and
                    // causes no jump. When not resumed, goToPage stores the number as the pending
                    // jump instead of moving.
                    int jumpPageNum = 0;
                    if (requestCode == 10011) {
                        jumpPageNum = extras.getInt("pageBrowserSelectedPage");
                    } else if (requestCode == 10015) {
                        jumpPageNum = extras.getInt("arg_parent_page");
                    }

                    if (jumpPageNum > 0) {
                        goToPage(jumpPageNum);
                    }
                }
            } catch (Exception e) {
                onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Defaults to the parent fragment manager unless setPopupFragmentManager supplied one
            // before attach.
            if (isAdded() && mPopupFragmentManager == null) {
                mPopupFragmentManager = getParentFragmentManager();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by shouldResetAdapter: a different id from the current collection makes loadContent set
     * the adapter on the pager again.
     */
    private T mPreviousCollection;
    /**
     * Fit-to-width state before the last change; setFitToWidth compares it with the new value to
     * decide whether to raise mChangingFitToWidth and broadcast.
     */
    protected boolean wasFitToWidth;

    /**
     * The same id as the current collection merges the new data, starts page observation and ends
     * the change. A different id switches collections and reloads. mPreviousCollection is kept
     * only for a changed collection that already has content, outside the first load.
     */
    public void onCollectionObserved(T collection) {
        try {
            if (mChangingCollection) {
                if (!collection.equals(mPageCollection)) {
                    if (collection.hasContent() && !isFirstLoad()) {
                        mPreviousCollection = mPageCollection;
                    }
                }
            }

            String previousCollectionId = mPageCollection.getId();
            String newEditionId = collection.getId();
            if (previousCollectionId.equals(newEditionId)) {
                updateCollection(collection);
                observePages();
                mChangingCollection = false;
            } else {
                setPageCollection(collection);
                loadReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Reloads only when resumed; a change seen while paused is picked up by the loadReader
            // call in onResume.
            if (usableAndResumed()) {
                loadReader();
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The window becomes secure when the config forbids screenshots; applyFlagSecure leaves it
        // unchanged when screenshots are allowed.
        applyFlagSecure(!mReaderManager.getConfigManager().allowScreenshots());

        return v;
    }

    @Override
    public void onDestroy() {
        // Must run before resetContents, which drops the collection that EDITION_CLOSED reads its
        // params from.
        trackEditionClosed();

        resetContents();
        mLoadListener = null;

        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager = null;
        }

        mContentOptions = null;
        mPostLoadPageJumpNum = -1;
        mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
        mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;
        mActionInProgress = false;
        // Pending runnables are removed so neither the action reset nor a queued loadContent runs
        // on a destroyed fragment.
        mHandler.removeCallbacks(mResetActionInProgressRunnable);

        mUIHandler.removeCallbacks(mLoadContentRunnable);

        mPageType = null;

        mReaderManager.getActionManager().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the view lifecycle owner is still reachable when the page observers
        // are removed.
        clearObservedPages();
        super.onDestroyView();
    }

    public void onOrientationChanged(boolean viaCallback) {
        onOrientationChanged(mCurrentOrientation, viaCallback);
    }

    /**
     * isAdjusted is true from the pager listener and broadcasts PAGE_CHANGED; false only updates
     * the current-page fields. mPreviousPageIndex ends up holding the index just handled,
     * including negatives.
     */
    public void onPageChanged(int pageIndex, boolean isAdjusted) {
        try {
            if (pageIndex > -1) {
                if (mPageGroups != null && mPageGroups.size() > 0) {
                    PageGroup pageGroup = mPageGroups.get(pageIndex);
                    BaseReaderPage currentPage = pageGroup.getPage();
                    if (currentPage != null) {
                        updateCurrentPage(currentPage, pageIndex, pageGroup);

                        if (isAdjusted) {
                            Action action = createPageChangeAction(pageIndex, currentPage);
                            if (action != null) {
                                mReaderManager.getActionManager().notify(action);
                            }
                        }
                    }
                }
            }
            mPreviousPageIndex = pageIndex;
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
    protected int mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onPause() {
        try {
            // The saved page becomes the pending jump (memory and preferences), so a resume,
            // rotation or recreation reopens it; onResume enables the observer again.
            mPreviousOrientation = mCurrentOrientation;
            mReaderManager.getActionManager().disableObserver(this);
            if (mCurrentPage != null) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }

            if (savePSConfig()) {
                PSConfig psConfig = mReaderManager.getConfigManager().getConfig();
                if (psConfig != null) {
                    ReaderManager.saveReaderConfig(psConfig, "renewal_psconfigfile");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * A positive restored jump overrides options.pageNum, which loadSettings checks first, so the
     * restored page wins over the originally requested one. When mContentOptions exists, that
     * shared object is modified.
     */
    protected void onRestoredEditionObtained(T content) {
        try {
            ContentOptions options = mContentOptions != null ? mContentOptions : new ContentOptions();

            if (mPostLoadPageJumpNum > 0) {
                options.pageNum = mPostLoadPageJumpNum;
            }

            updateCollection(content, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A stale in-progress flag from before the pause is cleared, and its pending reset is
            // dropped with it.
            mReaderManager.getActionManager().enableObserver(this);
            mHandler.removeCallbacks(mResetActionInProgressRunnable);
            mActionInProgress = false;

            if (!mBlockReaderLoad) {
                loadReader();
            } else {
                mBlockReaderLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Each key here is read back in onViewStateRestored; the collection itself is not saved,
        // only its guid, and it is fetched again on restore.
        savedInstance.putParcelable("contentoptions", mContentOptions);
        savedInstance.putString("pagetype", mPageType);
        savedInstance.putBoolean("forcedualpagespread", forceDualPageSpread);
        savedInstance.putBoolean("dualpagespread", isDualPageSpread);
        savedInstance.putBoolean("fitToWidth", isFitToWidth);
        savedInstance.putBoolean("wasFitToWidth", wasFitToWidth);
        savedInstance.putInt("postloadpagejump", mPostLoadPageJumpNum);
        savedInstance.putInt("currentorientation", mCurrentOrientation);
        savedInstance.putInt("previousorientation", mPreviousOrientation);
        savedInstance.putString("currentpageid", mCurrentPageId);
        savedInstance.putInt("previouspageindex", mPreviousPageIndex);
        savedInstance.putParcelable("currentpage", mCurrentPage);
        savedInstance.putBoolean("trackedopening", alreadyTrackedOpening);
        if (mPageCollection != null) {
            savedInstance.putString("editionguid", mPageCollection.getEditionGuid());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstance) {
        super.onViewStateRestored(savedInstance);

        // Restored values overwrite the current fields. Missing int keys read as 0 and missing
        // booleans as false. The edition arrives asynchronously through onRestoredEditionObtained,
        // and a fetch failure goes straight to the load listener.
        if (savedInstance != null) {
            alreadyTrackedOpening = savedInstance.getBoolean("trackedopening");
            mContentOptions = savedInstance.getParcelable("contentoptions");
            mPageType = savedInstance.getString("pagetype");
            forceDualPageSpread = savedInstance.getBoolean("forcedualpagespread");
            isDualPageSpread = savedInstance.getBoolean("dualpagespread");
            isFitToWidth = savedInstance.getBoolean("fitToWidth");
            wasFitToWidth = savedInstance.getBoolean("wasFitToWidth");
            mPostLoadPageJumpNum = savedInstance.getInt("postloadpagejump");
            mCurrentOrientation = savedInstance.getInt("currentorientation");
            mPreviousOrientation = savedInstance.getInt("previousorientation");
            mCurrentPageId = savedInstance.getString("currentpageid");
            mCurrentPage = savedInstance.getParcelable("currentpage");
            mPreviousPageIndex = savedInstance.getInt("previouspageindex");

            String guid = savedInstance.getString("editionguid");
            if (!TextUtils.isEmpty(guid)) {
                // The double cast adapts a listener typed for T to the manager's PageCollection
                // signature without a runtime check.
                mReaderManager.getContentManager().getEdition(guid, (IContentManager.IContentListener<PageCollection>) (IContentManager.IContentListener) new IContentManager.IContentListener<T>() {
                    @Override
                    public void failed(ContentException exception) {
                        if (mLoadListener != null) {
                            mLoadListener.failed(exception);
                        }
                    }

                    @Override
                    public void deliverContent(T content) {
                        onRestoredEditionObtained(content);
                    }
                });
            }
        }
    }

    public void readerLoadFailure() {
        readerLoadFailure(null);
    }

    /**
     * A null exception is reported as UNKNOWN; without a listener the failure is only printed.
     */
    public void readerLoadFailure(ContentException exception) {
        try {
            ContentException reported;
            if (exception != null) {
                reported = exception;
            } else {
                reported = new ContentException(ContentException.Reason.UNKNOWN, TAG);
            }
            if (mLoadListener != null) {
                mLoadListener.failed(reported);
            } else {
                reported.printStackTrace();
            }
        } catch (Exception ex) {
            if (mLoadListener != null) {
                mLoadListener.failed(exception);
                mLoadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG, ex));
            } else {
                if (exception != null) exception.printStackTrace();
                ex.printStackTrace();
            }
        }
    }

    /**
     * The current collection becomes mPreviousCollection before it is dropped. Nulling the adapter
     * makes the next loadContent build one, and shouldResetAdapter then sees a different adapter
     * and sets it on the pager.
     */
    protected void resetContents() {
        mPostLoadPageJumpNum = -1;
        mCurrentPage = null;
        mCurrentPageId = null;
        mCurrentPageGroup = null;
        mCurrentPageIndex = -1;
        mPreviousPageIndex = -1;
        mPageGroups = null;
        mPagesAdapter = null;
        clearObservedPages();
        mPreviousCollection = mPageCollection;
        mPageCollection = null;
    }

    /**
     * Applies a color to the pager immediately; setBackgroundColorValue only stores it, and
     * setupViews applies the stored value.
     */
    public void setBackgroundColor(int bgColor) {
        try {
            if (mViewPager != null) {
                mViewPager.setBackgroundColor(bgColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackgroundColorValue(String hexColor) {
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown string; it is
            // caught, so the stored color stays as it was.
            int bgColor = Color.parseColor(hexColor);
            setBackgroundColorValue(bgColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBlockReaderLoad(boolean blockReaderLoad) {
        mBlockReaderLoad = blockReaderLoad;
    }

    @Override
    public void setContentOptions(ContentOptions options) {
        mContentOptions = options;
    }

    /**
     * Only stores the flag; groups change when mPageGroupsNeedUpdate is set and loadReader runs.
     */
    @Override
    public void setDualPageSpread(boolean dualPageSpread, boolean reposition) {
        isDualPageSpread = dualPageSpread;
    }

    @Override
    public void setFitToWidth(boolean isFitToWidth, boolean save) {
        try {
            Log.d(TAG, "setFitToWidth: ");
            alreadyTrackedOpening = true;
            // On the first load wasFitToWidth takes the new value, and the isFirstLoad check below
            // still forces the broadcast. Later, going from false to true sets wasFitToWidth
            // false, sees a difference, raises mChangingFitToWidth and sends UPDATED_FIT_TO_WIDTH.
            // Passing the same value sends nothing.
            if (isFirstLoad()) {
                wasFitToWidth = isFitToWidth;
            } else {
                wasFitToWidth = this.isFitToWidth;
            }

            this.isFitToWidth = isFitToWidth;

            if (mCurrentPage != null) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }

            if (wasFitToWidth != this.isFitToWidth || isFirstLoad()) {
                mChangingFitToWidth = true;
                Action action = new Action(Action.ActionName.UPDATED_FIT_TO_WIDTH, TAG);
                action.addParam(Action.ActionParam.FIT_TO_WIDTH, this.isFitToWidth);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void setForcedDualPageSpread(boolean forceDualPageSpread) {
        this.forceDualPageSpread = forceDualPageSpread;
    }

    /**
     * EDITION_CLOSED is sent for the outgoing collection before resetContents clears it. The new
     * empty observed list makes the next loadReader call loadCollection.
     */
    @Override
    public void setPageCollection(PageCollection collection) {
        try {
            Log.d(TAG, "setEdition: " + collection);
            trackEditionClosed();

            mChangingCollection = true;

            resetContents();

            mPageCollection = (T) collection;
            mObservedPages = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    @Override
    public void setPopupFragmentManager(FragmentManager fragmentManager) {
        mPopupFragmentManager = fragmentManager;
    }

    /**
     * Negative numbers are ignored, so -1 can't be stored this way; clearPostLoadPageJumpNum
     * removes a jump. The preference write needs mPageCollection for its key.
     */
    @Override
    public void setPostLoadPageJumpNum(int pageNum) {
        if (pageNum >= 0) {
            mPostLoadPageJumpNum = pageNum;
            ReaderPreferences.addInternalPref(getPostLoadPageJumpNumKey(), pageNum);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        View v = getView();
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void setupArguments(Bundle arguments) {
        try {
            if (arguments != null) {
                // Page type defaults to "normal" when arguments lack it; updateDoublePaged later
                // calls equals on mPageType.
                mPageType = arguments.getString("arg_page_type", "normal");
            }

            // The configured background is stored only when no color has been set yet; setupViews
            // applies it to the pager.
            if (mBgColor == 0) {
                setBackgroundColorValue(mReaderManager.getConfigManager().getReaderBackgroundColor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupComponents() {
        try {
            // A new empty list makes the first loadReader fetch the collection.
            mObservedPages = new ArrayList<>();

            mReaderManager.getActionManager().addObserver(this);
            // The load listener comes from the static field on ReaderManager at this moment; later
            // changes there are not picked up.
            mLoadListener = ReaderManager.sReaderLoadListener;

            mCurrentOrientation = getResources().getConfiguration().orientation;

        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void setupViews(View v) {
        if (v != null) {
            try {
                // OnPageChange Listener
                if (mOnPageChangeListener == null) {
                    mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Every selection, from a swipe or setCurrentItem, counts as adjusted
                            // and broadcasts PAGE_CHANGED.
                            onPageChanged(position, true);
                        }
                    };
                }

                mViewPager = v.findViewById(R.id.readerPager);
                mViewPager.clearOnPageChangeListeners();
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);
                setBackgroundColor(mBgColor);

            } catch (Exception e) {
                readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    protected void sharePageAction(Action action) {
        try {
            final Action.ActionName actionName = action.getName();
            // Dual-page groups ask which side to share; a single group shares the current page. A
            // null group throws here and is only printed.
            if (mCurrentPageGroup.isDualPage()) {

                PageSelectedListener pageSelectedListener = new PageSelectedListener() {

                    @Override
                    public void leftPageSelected() {
                        if (mCurrentPageGroup != null) {
                            doSharePage(mCurrentPageGroup.getLeft());
                        }
                    }

                    @Override
                    public void rightPageSelected() {
                        if (mCurrentPageGroup != null) {
                            doSharePage(mCurrentPageGroup.getRight());
                        }
                    }
                };

                PSUtils.showSelectPageDialog(getActivity(), getString(R.string.reader_dialog_selectPage_message_share), getString(R.string.left), getString(R.string.right), pageSelectedListener, (ViewGroup) getView());
            } else {
                if (mCurrentPage != null) {
                    doSharePage(mCurrentPage);
                }
            }
            Log.d(TAG, "Action: " + actionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldBeDualPageSpread() {
        // Dual spread only when landscape spreads apply and fit-to-width is off; forcing makes
        // both checks pass.
        return (isDualPageSpread() && !isFitToWidth());
    }

    /**
     * True when the pager has no adapter, holds another adapter, or the collection id differs from
     * mPreviousCollection's; a null mPreviousCollection with content means no reset.
     */
    public boolean shouldResetAdapter() {
        try {
            if (mViewPager.getAdapter() == null) {
                return true;
            } else if (!mViewPager.getAdapter().equals(mPagesAdapter)) {
                return true;
            } else if (hasContent()) {
                if (mPreviousCollection == null) {
                    return false;
                } else if (!mPageCollection.getId().equals(mPreviousCollection.getId())) {
                    return true;
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        return false;
    }

    protected void trackEditionClosed() {
        try {
            if (mPageCollection != null) {
                Action action = new Action(Action.ActionName.EDITION_CLOSED, TAG);
                addDefaultParams(action);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void trackEditionOpened() {
        try {
            // Suppressed once when alreadyTrackedOpening is set; the flag is cleared in both cases
            // so only one event is skipped.
            if (mPageCollection != null && !alreadyTrackedOpening) {
                Action action = new Action(Action.ActionName.EDITION_OPENED, TAG);
                addDefaultParams(action);
                mReaderManager.getActionManager().notify(action);
            }

            alreadyTrackedOpening = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAdapter() {
        try {
            if (mPagesAdapter != null) {
                // Compares with the raw field, not the forced-aware getter, so the adapter is told
                // data changed when the stored fit state differs from its own.
                boolean dataUpdated = (mPagesAdapter.getFitToWidth() != isFitToWidth);

                // The collection must be a ReaderEdition; other types throw here and the failure
                // is reported through readerLoadFailure.
                mPagesAdapter.setEdition((ReaderEdition) mPageCollection);
                mPagesAdapter.setDualPageSpread(isDualPageSpread());
                mPagesAdapter.setFitToWidth(isFitToWidth());

                // The adapter gets a copy, so in-place updates to mPageGroups reach it only
                // through the next updateAdapter.
                mPagesAdapter.updateContents(dataUpdated, new PageGroups(mPageGroups));
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void updateCollection(PageCollection collection) {
        try {
            // Missing options become a fresh ContentOptions, so updateCollection(collection,
            // options) always gets a non-null options object.
            updateCollection(collection, mContentOptions != null ? mContentOptions : new ContentOptions());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the four current-page fields in step; a null page throws on getId after mCurrentPage
     * is already set, and that failure is reported.
     */
    public void updateCurrentPage(BaseReaderPage page, int pageIndex, PageGroup pageGroup) {
        try {
            mCurrentPage = page;
            mCurrentPageId = page.getId();
            mCurrentPageIndex = pageIndex;
            mCurrentPageGroup = pageGroup;
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * The popup page type keeps its dual-spread state and needs mPageType to be non-null. The
     * current page becomes the jump target only when none is pending (below 1). The reload it
     * starts is not an opening, unless a new collection is being opened.
     */
    @Override
    public void updateDoublePaged(int newOrientation) {
        try {
            Log.d(TAG, "updateDoublePaged: ");
            if (!mChangingCollection) {
                alreadyTrackedOpening = true;
            }
            setForcedDualPageSpread(checkForceDPS(newOrientation));
            if (!mPageType.equals("popup")) {
                setDualPageSpread(isLandscape(newOrientation), false);
                mPageGroupsNeedUpdate = true;
            }
            if (mCurrentPage != null && mPostLoadPageJumpNum < 1) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public boolean updateOrientation(int newOrientation) {
        // From PORTRAIT to LANDSCAPE it stores PORTRAIT as previous and returns true; the same
        // orientation returns false and changes nothing.
        boolean orientationUpdated = (mCurrentOrientation != newOrientation);

        if (orientationUpdated) {
            mPreviousOrientation = mCurrentOrientation;
            mCurrentOrientation = newOrientation;
        }

        return orientationUpdated;
    }

    /**
     * Hook for subclasses; the default never forces a spread.
     */
    protected boolean checkForceDPS(int orientation) {
        return false;
    }

    @Override
    public BaseFragment getBaseFragment() {
        return this;
    }

    @Override
    public BaseReaderPage getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public String getPageNumberLabel(int pageIndex) {
        try {
            if (usable()) {
                // The resource string's {PAGENUM} and {TOTALNUM} placeholders are filled, for
                // example with "4 & 5" and 12; an unusable fragment or a failure gives "".
                String pageNumString = getPageNumberString(pageIndex);
                return getResources().getString(R.string.reader_format_pagenumberlabel)
                        .replace("{PAGENUM}", pageNumString)
                        .replace("{TOTALNUM}", Integer.toString(getPageCount()));
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        return "";
    }

    @Override
    public BaseReaderPage getReaderPage(int pageIndex) {
        try {
            if (mPageGroups != null) {
                PageGroup pageGroup = mPageGroups.get(pageIndex);
                // In dual mode the slot is chosen by the index's parity within the group at that
                // index: index 3 takes slot 1 of group 3; single mode always takes slot 0.
                int pageIndx = shouldBeDualPageSpread() ? pageIndex % 2 : 0;
                return pageGroup.getPage(pageIndx);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }

        return null;
    }

    public void onOrientationChanged(int orientation, boolean viaCallback) {
        try {
            // updateDoublePaged always runs; ORIENTATION_CHANGED is broadcast only for changes
            // seen after the first load.
            updateDoublePaged(orientation);

            if (viaCallback) {
                Action action = new Action(Action.ActionName.ORIENTATION_CHANGED, TAG);
                action.addParam(Action.ActionParam.ORIENTATION, orientation);
                addDefaultParams(action);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void setBackgroundColorValue(int bgColor) {
        mBgColor = bgColor;
    }

    @Override
    public void updateCollection(PageCollection collection, ContentOptions options) {
        try {
            // Options are stored first so the loadSettings run triggered by a switch reads them.
            mContentOptions = options;

            // The same id merges the new data into the existing object, keeping groups and
            // observers; a different id replaces the collection and reloads.
            if (mPageCollection != null && mPageCollection.getId().equals(collection.getId())) {
                mPageCollection.mergeWith(collection);
            } else {
                setPageCollection(collection);
                loadReader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
