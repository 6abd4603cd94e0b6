package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The SDK's view pager, declared in layouts.
 */
public class PSViewPager extends ViewPager {

    public PSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
