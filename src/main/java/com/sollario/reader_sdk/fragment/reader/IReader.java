package com.sollario.reader_sdk.fragment.reader;

import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.reader.ReaderPager;
import com.sollario.reader_sdk.fragment.BaseFragment;

import java.util.List;

/**
 * A reader that pages through the page groups of a collection. Indexes are pager positions of the
 * groups; page numbers are the pages' own numbers.
 */
public interface IReader<T extends PageCollection> {

    //region Paging
    void goToDirection(int direction);

    void goToEndPage();

    void goToIndex(int pageIndex);

    void goToNextPage();

    void goToPage(int pageNum);

    void goToPrevPage();

    void goToStartPage();

    void enablePageSwipe(boolean enable);

    /** Applies the pending page jump; returns the index jumped to, or -1. */
    int doPostLoadPageJump();
    //endregion

    //region Current page
    String getCurrentPageId();

    int getCurrentPageIndex();

    int getPreviousPageIndex();

    BaseReaderPage getCurrentPage();

    BaseReaderPage getReaderPage(int pageIndex);
    //endregion

    //region Collection and pages
    ContentOptions getContentOptions();

    T getPageCollection();

    int getPageCount();

    PageGroups getPageGroups();

    String getPageType();

    BasePagerAdapter getPagesAdapter();

    String getPageNumberLabel();

    String getPageNumberLabel(int pageIndex);

    String getPageNumberString(int pageIndex);
    //endregion

    //region View
    FragmentManager getPopupFragmentManager();

    ReaderPager getViewPager();

    int getVisibility();

    BaseFragment getBaseFragment();
    //endregion

    //region State
    boolean isDualPageSpread();

    boolean isFitToWidth();

    boolean isForcedDualPageSpread();

    boolean isReaderLoadBlocked();

    boolean shouldBeDualPageSpread();

    int getPostLoadPageJumpNum();
    //endregion

    //region Loading and setters
    void loadContent(boolean notify);

    void loadPages(List<BaseReaderPage> pages, boolean readerCentered);

    void setBackgroundColorValue(String hexColor);

    void setBackgroundColorValue(int bgColor);

    /** A blocked reader skips its next load on resume. */
    void setBlockReaderLoad(boolean blockReaderLoad);

    void setContentOptions(ContentOptions options);

    void setDualPageSpread(boolean dualPageSpread, boolean reposition);

    void setFitToWidth(boolean isFitToWidth, boolean save);

    void setForcedDualPageSpread(boolean forceDualPageSpread);

    void setPageCollection(PageCollection collection);

    void setPageType(String pageType);

    void setPopupFragmentManager(FragmentManager fragmentManager);

    void setPostLoadPageJumpNum(int pageNum);

    void setVisibility(int visibility);

    void updateCollection(PageCollection collection);

    void updateCollection(PageCollection collection, ContentOptions options);

    void updateDoublePaged(int newOrientation);
    //endregion
}
