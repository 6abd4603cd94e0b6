/*
 * Lays out tabbed content by finding the view pager, giving it the adapter from getAdapter and
 * tying it to the tab layout. That tab layout is found by TabbedToolbarActivity before this
 * setupViews runs. updateItems later replaces the adapter's contents and asks the pager to redraw.
 */
package com.sollario.reader_sdk.activity;

import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.adapter.PSContentAdapter;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.widget.PSViewPager;

import java.util.List;

public abstract class TabbedFragmentsActivity extends TabbedToolbarActivity {
    private static final String TAG = "PS_" + TabbedFragmentsActivity.class.getSimpleName();

    //region MEMBERS
    protected PSViewPager mViewPager;
    protected BasePagerAdapter<IContent, List<IContent>> mAdapter;
    //endregion

    //region METHODS
    @Override
    public void setupViews() {
        super.setupViews();
        try {
            mViewPager = findViewById(R.id.viewPager);
            // getAdapter may be overridden. The default starts with null contents.
            mAdapter = getAdapter();

            if(mViewPager != null)
            {
                mViewPager.setAdapter(mAdapter);
                // If the layout has no tabLayout, mTabLayout is null; the resulting exception is
                // caught and printed.
                mTabLayout.setupWithViewPager(mViewPager);
            } else {
                Log.e(TAG, "You need to include a view pager in the layout to use this activity");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public PSContentAdapter getAdapter() {
        return new PSContentAdapter(getSupportFragmentManager(), null);
    }

    /**
     * Call only after setupViews, because mAdapter is assigned there.
     */
    public void updateItems(List<IContent> items)
    {
        mAdapter.setContents(items);
        mAdapter.notifyDataSetChanged();
    }
    //endregion
}
