/*
 * Keeps a flat list of reader pages alongside the list of PageGroups a pager shows, which is
 * rebuilt from it. refreshGroups clears the groups and rebuilds them from mPageList through
 * listToGroups. In single mode that gives one page per group; in dual-page mode it gives a lone
 * first page, then pairs, then for an even count a lone last page on the right. A reversal is
 * requested through mReverseRequired, and the next rebuild reverses the page list in place and
 * toggles mReversed. Page-index methods read the flat list and group-index methods count groups,
 * and setPage updates both so they stay in step.
 */
package com.sollario.reader_sdk.component.object.content;

import android.util.Log;

import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class PageGroups extends ArrayList<PageGroup> {

    private static final String TAG = "PS_" + PageGroups.class.getSimpleName();

    private boolean mDualPageMode = false;
    /**
     * The flat page list is held by reference, so reversal and setPage change the caller's list
     * object itself.
     */
    private List<BaseReaderPage> mPageList;
    /**
     * A pending reversal, consumed by the next rebuild.
     */
    private boolean mReverseRequired;
    /**
     * Whether mPageList is currently in reverse order; each reversal that is performed flips this
     * flag.
     */
    private boolean mReversed;

    /**
     * Creates no groups and an empty page list with the given capacity; listToGroups uses this
     * constructor for its result.
     */
    public PageGroups(int initialCapacity) {
        super(initialCapacity);

        mPageList = new ArrayList<>(initialCapacity);
    }

    /**
     * Builds one page per group in list order, because the mode and reverse flags still hold their
     * defaults here.
     */
    public PageGroups(List<BaseReaderPage> pageList) {
        mPageList = pageList;

        addAll(listToGroups(pageList));
    }

    public PageGroups(List<BaseReaderPage> pageList, boolean useDualPages, boolean reverseRequired) {
        // mReversed is still false at this point, so this only stores a true request, and the
        // rebuild below then reverses the caller's list in place.
        if (reverseRequired != mReversed) {
            mReverseRequired = reverseRequired;
        }
        mPageList = pageList;

        setDualPageMode(useDualPages);
    }

    public PageGroups(PageGroups pageGroups) {
        // Shares the group objects with the source but copies the page list into a new list.
        super(pageGroups);

        mPageList = new ArrayList<>(pageGroups.getPageList());
        mDualPageMode = pageGroups.mDualPageMode;
        mReverseRequired = pageGroups.mReverseRequired;
        mReversed = pageGroups.mReversed;
    }

    /**
     * When reversed, the list has been flipped in place, so the original first page sits at the
     * last index. An empty list gives null.
     */
    public BaseReaderPage getFirstPage() {
        // a page index: in dual mode there are fewer groups than pages
        return getPageByIndex(isReversed() ? getPageCount() - 1 : 0);
    }

    /**
     * A group index, as the pager's positions.
     */
    public int getFirstPageIndex() {
        // With no groups in the reversed case, this gives -1.
        int index = 0;

        if (isReversed()) {
            index = size() - 1;
        }

        return index;
    }

    /**
     * Resolves the page first, so -1 means no group holds a page with this id.
     */
    public int getIndexForId(String pageId) {
        int index = -1;
        BaseReaderPage page = getPageById(pageId);

        if (page != null) {
            try {
                index = getIndexForPage(page);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return index;
    }

    /**
     * A page with an id is matched by id, and one without is matched by page number, which
     * PageGroup searches only when positive. The first group holding it wins. In dual mode with
     * pages A, B, C and D, the groups are [A], (B, C) and [D], so C is found at group index 1.
     */
    public int getIndexForPage(BaseReaderPage page) {
        int result = -1;

        try {
            int groupCount = size();

            if (page != null) {
                for (int i = 0; i < groupCount; i++) {
                    PageGroup group = get(i);

                    if (group != null) {
                        String pageId = page.getId();
                        BaseReaderPage foundPage;

                        if (pageId != null) {
                            foundPage = group.getPageById(pageId);
                        } else {
                            foundPage = group.getPageByPnum(page.getPageNum());
                        }

                        if (foundPage != null) {
                            result = i;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A page number that no group holds, or one that is not above 0, gives -1.
     */
    public int getIndexForPnum(int pageNum) {
        int index = -1;
        BaseReaderPage page = getPageByPnum(pageNum);

        if (page != null) {
            try {
                index = getIndexForPage(page);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return index;
    }

    public BaseReaderPage getLastPage() {
        return getPageByIndex(isReversed() ? 0 : getPageCount() - 1);
    }

    /**
     * A group index, as the pager's positions.
     */
    public int getLastPageIndex() {
        // An empty list gives -1 in normal order.
        int index = size() - 1;

        if (isReversed()) {
            index = 0;
        }

        return index;
    }

    /**
     * Scans the groups in order and returns the first match, or null; a null id finds nothing.
     */
    public BaseReaderPage getPageById(String pageId) {
        BaseReaderPage result = null;

        for (PageGroup group : this) {
            result = group.getPageById(pageId);

            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Indexes the flat page list, not the groups; an index out of range, or no list, gives null.
     */
    public BaseReaderPage getPageByIndex(int index) {
        BaseReaderPage result = null;

        try {
            if (mPageList != null && index >= 0 && index < mPageList.size()) {
                result = mPageList.get(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public BaseReaderPage getPageByPnum(int pageNum) {
        BaseReaderPage result = null;

        try {
            for (PageGroup group : this) {
                result = group.getPageByPnum(pageNum);

                if (result != null) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Counts pages, whereas size() counts groups.
     */
    public int getPageCount() {
        int result = 0;

        if (mPageList != null) {
            result = mPageList.size();
        }

        return result;
    }

    public List<BaseReaderPage> getPageList() {
        return mPageList;
    }

    /**
     * Builds one new inner list per non-null group, left page before right; the pages themselves
     * are shared.
     */
    public List<List<BaseReaderPage>> groupsToList() {
        List<List<BaseReaderPage>> groupedPageList = new ArrayList<>(size());

        try {
            for (PageGroup group : this) {
                if (group != null) {
                    List<BaseReaderPage> pageList = new ArrayList<>(group.getPageCount());

                    pageList.addAll(group.getPages());
                    groupedPageList.add(pageList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupedPageList;
    }

    public boolean isDualPageMode() {
        return mDualPageMode;
    }

    /**
     * Matches by id when the page has one, otherwise by page number; false with no pages.
     */
    public boolean isFirstPage(BaseReaderPage page) {
        BaseReaderPage firstPage = getFirstPage();

        return firstPage != null && (page.getId() != null
                ? page.getId().equalsIgnoreCase(firstPage.getId()) : page.getPageNum() == firstPage.getPageNum());
    }

    /**
     * Uses the same matching as isFirstPage, against the page chosen by getLastPage.
     */
    public boolean isLastPage(BaseReaderPage page) {
        BaseReaderPage lastPage = getLastPage();

        return lastPage != null && (page.getId() != null
                ? page.getId().equalsIgnoreCase(lastPage.getId()) : page.getPageNum() == lastPage.getPageNum());
    }

    public boolean isReversed() {
        return mReversed;
    }

    /**
     * Returns a new PageGroups and does not touch this one's groups, though a pending reversal
     * flips the given list in place and updates this object's flags. arraySize is only the
     * starting capacity.
     */
    public PageGroups listToGroups(List<BaseReaderPage> pageList) {
        if (pageList == null) {
            return new PageGroups(0);
        }

        int arraySize = pageList.size();

        if (mDualPageMode) {
            arraySize /= 2;
        }
        PageGroups result = new PageGroups(arraySize);

        try {
            if (pageList.size() > 0) {
                if (mReverseRequired) {
                    reversePages(pageList);
                }

                if (mDualPageMode) {
                    // first page alone, then pairs, then the last page alone on the right
                    result.add(new PageGroup(pageList.get(0)));
                    // lim is the last index, so each pair (i, i + 1) stays in range. With 6 pages
                    // the groups are [0], (1, 2), (3, 4) and [5] on the right, 4 in all. With 5
                    // pages they are [0], (1, 2) and (3, 4), 3 in all.
                    for (int i = 1, lim = pageList.size() - 1; i < lim; i += 2) {
                        result.add(new PageGroup(pageList.get(i), pageList.get(i + 1)));
                    }
                    // an odd count ends in a pair, which already holds the last page
                    if (pageList.size() % 2 == 0) {
                        result.add(new PageGroup(pageList.get(pageList.size() - 1), false));
                    }
                } else {
                    for (BaseReaderPage page : pageList) {
                        result.add(new PageGroup(page));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void refreshGroups() {
        try {
            // The groups are rebuilt from mPageList, so a list passed to setPageList appears only
            // after the next refresh.
            clear();
            addAll(listToGroups(mPageList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reversePages() {
        // Requests a reversal; the refresh below performs it at once on mPageList and flips
        // mReversed.
        mReverseRequired = true;

        refreshGroups();
    }

    public void setDualPageMode(boolean useDualPages) {
        try {
            mDualPageMode = useDualPages;

            refreshGroups();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the group index of the replaced page, or -1 if no group holds it. The flat list is
     * searched by id only and just its first match is replaced, so newPage needs a non-null id.
     */
    public int setPage(BaseReaderPage newPage) {
        int groupIndex = -1;

        try {
            groupIndex = getIndexForPage(newPage);

            if (groupIndex > -1) {
                PageGroup updatedGroup = get(groupIndex);

                updatedGroup.setPageById(newPage);
                set(groupIndex, updatedGroup);

                for (int j = 0, maxPageIndex = mPageList.size() - 1; j <= maxPageIndex; j++) {
                    BaseReaderPage psPage = mPageList.get(j);

                    if (newPage.getId().equals(psPage.getId())) {
                        mPageList.set(j, newPage);
                        break;
                    }
                }
            } else if (PSUtils.isDebug()) {
                Log.e(TAG, "setPage: groupIndex was less than 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupIndex;
    }

    public void setPageList(List<BaseReaderPage> pageList) {
        // Only swaps the list; the groups change at the next refreshGroups.
        mPageList = pageList;
    }

    public void update(List<BaseReaderPage> pageList) {
        update(pageList, mDualPageMode);
    }

    public void update(List<BaseReaderPage> pageList, boolean useDualPages) {
        update(pageList, useDualPages, false);
    }

    /**
     * The reverse flag is always overwritten, so the shorter overloads cancel any pending
     * reversal. A new list is taken in its own order; the current list keeps its order.
     */
    public void update(List<BaseReaderPage> pageList, boolean useDualPages, boolean reverseRequired) {
        try {
            mReverseRequired = reverseRequired;
            if (pageList != mPageList) {
                mReversed = false;
            }
            mPageList = pageList;

            setDualPageMode(useDualPages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when a reversal is pending, then marks it done so later refreshes keep the current
     * order. A second reversal brings back the original order.
     */
    public void reversePages(List<BaseReaderPage> pageList) {
        try {
            if (mReverseRequired) {
                // The list is reversed in place, so when it is mPageList, the caller's list object
                // changes too.
                Collections.reverse(pageList);

                mReverseRequired = false;
                mReversed = !mReversed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
