/*
 * Adds a toolbar installed as the support action bar, with its navigation arrow tinted black and
 * wired to onBackPressed, and shows the up button only when the screen was opened from the reader.
 */
package com.sollario.reader_sdk.activity;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sollario.reader_sdk.R;

public abstract class BaseToolbarActivity extends BaseActivity {
    //Views
    protected Toolbar mToolbar;

    //Flags
    private boolean mDisplayBackBtn = false;

    @Override
    public void setupArguments() {
        super.setupArguments();

        this.getIntent().getExtras();

        // BaseActivity.onCreate runs setupArguments before setupViews, so this flag is set by the
        // time setupToolbar reads it.
        this.mDisplayBackBtn = mWasLoadedFromReader;
    }

    @Override
    public void setupViews() {
        super.setupViews();

        this.mToolbar = this.findViewById(R.id.toolbar);

        this.setupToolbar();
    }

    /**
     * The layout needs a view with id toolbar; without it mToolbar is null, this throws, and
     * onCreate routes the error to onContentException.
     */
    public void setupToolbar() {
        this.setSupportActionBar(this.mToolbar);

        Drawable backArrow = this.mToolbar.getNavigationIcon();
        if (backArrow != null) {
            backArrow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        this.mToolbar.setNavigationOnClickListener(v -> this.onBackPressed());

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(mDisplayBackBtn);
            actionBar.setDisplayShowHomeEnabled(mDisplayBackBtn);
        }
    }
}
