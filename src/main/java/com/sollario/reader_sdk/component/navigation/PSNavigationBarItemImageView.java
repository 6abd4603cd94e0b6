/*
 * Navigation bar item whose content is one ImageView: the base constructor inflates
 * navigation_bar_image_item into the item, then this init looks up item_image for getContentView.
 * In edit mode nothing is inflated and the content view stays null.
 */
package com.sollario.reader_sdk.component.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sollario.reader_sdk.R;

public class PSNavigationBarItemImageView extends PSNavigationBarItemView {

    private ImageView mImageView;

    public PSNavigationBarItemImageView(Context context) {
        super(context);
    }

    public PSNavigationBarItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PSNavigationBarItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getContentView() {
        return mImageView;
    }

    @Override
    public int getLayout() {
        return R.layout.navigation_bar_image_item;
    }

    /* Extra initialisations if required */
    @Override
    protected void init(Context context) {
        // Must run first, since it sets mRootView; mImageView has no initializer, so the value
        // assigned here during the superclass constructor is kept.
        super.init(context);
        if (mRootView != null) {
            //Obtain container
            mImageView = mRootView.findViewById(R.id.item_image);
        }
    }

}
