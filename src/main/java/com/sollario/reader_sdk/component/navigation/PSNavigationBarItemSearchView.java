/*
 * Navigation bar item wrapping an AppCompat SearchView inflated from navigation_bar_search_item.
 * updateTintColour stores a colour config and walks the search view's child tree, setting the text
 * and hint colour of the query EditText and tinting image drawables. The EditText met on that walk
 * is kept in mSearchQueryText. If called before init found the search view, only the config is
 * stored.
 */
package com.sollario.reader_sdk.component.navigation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

public class PSNavigationBarItemSearchView extends PSNavigationBarItemView {

    private SearchView mSearchView;
    private EditText mSearchQueryText;
    private PSConfigItemState mConfig;

    public PSNavigationBarItemSearchView(Context context) {
        super(context);
    }

    public PSNavigationBarItemSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSNavigationBarItemSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Recursive walk: EditTexts get textColor, ImageViews get tintColor applied with SRC_ATOP, and
     * ViewGroups recurse into each child. A zero colour means unset and leaves that part as it
     * was. Each call has its own catch, so one failing child, such as an ImageView with no
     * drawable, does not stop its siblings. mConfig must be set beforehand, which only
     * updateTintColour does.
     */
    protected void changeSearchViewTextColor(View view) {
        if (view != null) {
            try {
                if (view instanceof EditText) {
                    mSearchQueryText = ((EditText) view);
                    if (mConfig.textColor != 0) {
                        ((EditText) view).setTextColor(mConfig.textColor);
                        ((EditText) view).setHintTextColor(mConfig.textColor);
                    }
                } else if (view instanceof ImageView) {
                    if (mConfig.tintColor!=0)
                        ((ImageView) view).getDrawable().setColorFilter(mConfig.tintColor, PorterDuff.Mode.SRC_ATOP);
                } else if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        changeSearchViewTextColor(((ViewGroup) view).getChildAt(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View getContentView() {
        return mSearchView;
    }

    @Override
    public int getLayout() {
        return R.layout.navigation_bar_search_item;
    }

    /* Extra initialisations if required */
    @Override
    protected void init(Context context) {
        super.init(context);
        if (mRootView != null) {
            //Obtain container
            mSearchView = mRootView.findViewById(R.id.search_item);
        }
    }

    /**
     * A null config is ignored, keeping the previous colours and config.
     */
    public void updateTintColour(PSConfigItemState mConfig) {
        if (mConfig != null) {
            this.mConfig = mConfig;
            if (mSearchView!=null)
                changeSearchViewTextColor(mSearchView);
        }
    }

}
