package com.sollario.reader_sdk.component.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sollario.reader_sdk.widget.PSViewPager;

/**
 * The reader's pager of page groups. Swiping between pages can be switched off, for example
 * while a page is zoomed; setCurrentItem still moves it.
 */
public class ReaderPager extends PSViewPager {

    private boolean mPageSwipeEnabled = true;

    public ReaderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enablePageSwipe(boolean enable) {
        mPageSwipeEnabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPageSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPageSwipeEnabled && super.onTouchEvent(ev);
    }
}
