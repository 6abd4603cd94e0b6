package com.sollario.reader_sdk.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Base pager adapter: one fragment per item of its contents. Only the current page's fragment is
 * resumed. It remembers the fragments that exist for each position.
 */
public abstract class BasePagerAdapter<T, L extends List<T>> extends FragmentStatePagerAdapter {

    protected L mContents;
    protected final SparseArray<Fragment> mFragments = new SparseArray<>();

    public BasePagerAdapter(FragmentManager fragmentManager, L contents) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContents = contents;
    }

    /** Replaces the items; call notifyDataSetChanged afterwards. */
    public void setContents(L contents) {
        mContents = contents;
    }

    @Override
    public int getCount() {
        return mContents != null ? mContents.size() : 0;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (mFragments.get(position) == object) {
            mFragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment shown at the position, or null while the pager has not created it.
     */
    public Fragment getExistingFragment(int position) {
        return mFragments.get(position);
    }
}
