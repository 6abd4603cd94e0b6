package com.sollario.reader_sdk.adapter.reader;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.PageFragment;

/**
 * The reader's adapter: one page fragment per page group of the edition. Each fragment gets the
 * group itself, and in its arguments the page id, page type, edition id and the dual-spread and
 * fit-to-width flags, so a fragment restored by the pager can load its page again by id.
 */
public abstract class PagesAdapter extends BasePagerAdapter<PageGroup, PageGroups> {

    protected ReaderEdition mEdition;
    protected boolean mDualPageSpread;
    protected boolean mFitToWidth;
    protected PageFragment.Listener_UniqueIdChecker mUniqueIdChecker;
    /** While true, every existing page fragment is rebuilt on the next data change. */
    protected boolean mDataUpdated;

    public PagesAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, null);
    }

    /**
     * The page fragment class for a group, chosen by the subclass.
     */
    protected abstract PageFragment createPageFragment(PageGroup pageGroup);

    @NonNull
    @Override
    public Fragment getItem(int position) {
        PageGroup pageGroup = mContents.get(position);
        PageFragment fragment = createPageFragment(pageGroup);

        BaseReaderPage page = pageGroup.getPage();
        Bundle args = new Bundle();
        args.putString("arg_contentId", page != null ? page.getId() : null);
        args.putString("arg_page_type", pageGroup.getPageType());
        args.putString("ARG_EDITIONID", mEdition != null ? mEdition.getEditionGuid() : pageGroup.getParentId());
        args.putBoolean("ARG_DOUBLESPREADSPREAD", mDualPageSpread);
        args.putBoolean("ARG_FIT_TO_WIDTH", mFitToWidth);
        fragment.setArguments(args);

        fragment.mUniqueIdChecker = mUniqueIdChecker;
        // Hands over the group that is already resolved. The fragment is not attached yet, so the
        // load that update starts stops at once; the real load runs in onActivityCreated.
        fragment.update(pageGroup);
        return fragment;
    }

    /**
     * A fragment keeps its position while it still shows the group there; otherwise, or after a
     * data update, it is rebuilt.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        if (!mDataUpdated && object instanceof PageFragment && mContents != null) {
            IContent content = ((PageFragment) object).getContent();
            for (int i = 0, size = mFragments.size(); i < size; i++) {
                if (mFragments.valueAt(i) == object) {
                    int position = mFragments.keyAt(i);
                    if (content != null && position < mContents.size() && content.getId() != null
                            && content.getId().equals(mContents.get(position).getId())) {
                        return POSITION_UNCHANGED;
                    }
                }
            }
        }
        return POSITION_NONE;
    }

    /**
     * Replaces the page groups; dataUpdated rebuilds every page fragment (for example when fit to
     * width changed).
     */
    public void updateContents(boolean dataUpdated, PageGroups pageGroups) {
        mDataUpdated = dataUpdated;
        setContents(pageGroups);
        notifyDataSetChanged();
        mDataUpdated = false;
    }

    public void setUniqueIdChecker(PageFragment.Listener_UniqueIdChecker uniqueIdChecker) {
        mUniqueIdChecker = uniqueIdChecker;
    }

    public void setEdition(ReaderEdition edition) {
        mEdition = edition;
    }

    public void setDualPageSpread(boolean dualPageSpread) {
        mDualPageSpread = dualPageSpread;
    }

    public void setFitToWidth(boolean fitToWidth) {
        mFitToWidth = fitToWidth;
    }

    public boolean getFitToWidth() {
        return mFitToWidth;
    }
}
