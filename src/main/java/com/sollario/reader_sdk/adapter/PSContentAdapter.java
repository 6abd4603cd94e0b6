package com.sollario.reader_sdk.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.popups.PSBookmarksFragment;

import java.util.List;

/**
 * Default adapter of tabbed content screens: one bookmarks list per content item (an edition),
 * titled with its display name.
 */
public class PSContentAdapter extends BasePagerAdapter<IContent, List<IContent>> {

    public PSContentAdapter(FragmentManager fragmentManager, List<IContent> contents) {
        super(fragmentManager, contents);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return PSBookmarksFragment.newInstance(mContents.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        IContent content = mContents.get(position);
        return content != null ? content.getDisplayName() : null;
    }
}
