/*
 * Adds a TabLayout under the header navigation bar, passes tab selection and unselection to
 * abstract methods, and turns off the navigation toggle. The header bar is built with tabs and
 * populated after layout. The tab background takes the nav bar config's colour when the
 * two-argument setupNavBar is used.
 */
package com.sollario.reader_sdk.activity;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;

public abstract class TabbedToolbarActivity extends CustomToolbarActivity {
    protected TabLayout mTabLayout;

    //region METHODS
    @Override
    protected void setupHeader() {
        try
        {
            if (mNavigationBar == null) {
                mNavigationBar = findViewById(R.id.navigationBar);
            }

            PSConfigNavigationBar psConfigNavigationBar = getConfigNavBar();

            if(psConfigNavigationBar != null)
            {
                // This calls the four-argument setupNavBar with hideWhileUpdating false, usesTabs
                // true and updateAfterLayout true. The bar is therefore set up and shown after its
                // first layout, but the colouring override below is skipped. Unlike the base
                // setupHeader, onCreate is not called here.
                setupNavBar(psConfigNavigationBar, false, true, true);
            } else {
                // mNavigationBar is used without a null check. A missing view ends in the catch.
                mNavigationBar.setLoaded(true);
                // Hides at once without overlay, so the bar becomes INVISIBLE and HIDDEN and keeps
                // its layout space.
                hideNavBar(false, false);
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupNavBarToggle(PSConfigNavigationBar navBarConfig) {
        //No toggle behaviour on this type of template
    }

    @Override
    public void setupNavBar(PSConfigNavigationBar config, boolean updateAfterLayout) {
        // Only calls through this two-argument overload colour the tabs. A backgroundColor of 0 is
        // applied as is.
        super.setupNavBar(config, updateAfterLayout);

        try {
            if(config != null && mTabLayout != null)
            {
                if(config.settings != null) {
                    mTabLayout.setBackgroundColor(config.settings.backgroundColor);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupViews() {
        try {
            // The tab layout is assigned before super.setupViews, so a subclass such as
            // TabbedFragmentsActivity, which calls super first, can already see mTabLayout.
            mTabLayout = findViewById(R.id.tabLayout);

            if(mTabLayout != null)
            {
                mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        TabbedToolbarActivity.this.onTabSelected(tab);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        TabbedToolbarActivity.this.onTabUnselected(tab);
                    }

                    // Reselecting a tab is ignored.
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        super.setupViews();
    }

    public abstract void onTabSelected(TabLayout.Tab tab);
    public abstract void onTabUnselected(TabLayout.Tab tab);
    //endregion
}
