/*
 * Builds the header and footer navigation bars of a reader activity from the reader's navigation
 * bar configuration, passes pause, resume and destroy on to both bars, and fades them in and out.
 * setupToolbar calls setupHeader and then setupFooter. Each of those calls a setupNavBar or
 * setupFooterNavBar overload, which checks that the config has items and loads the bar's states
 * into the shared EditionState. When asked to, it then waits for a layout pass and posts a
 * runnable to mHandler that pushes those states into the bar and calls its setup. setup's
 * LoadingCallback reports failures to mLoadListener and, on load, calls onNavBarLoaded and then
 * the show methods, but only while mNavBarsAreVisible. checkForAutoHideNavBars, onNavBarLoaded and
 * setupNavBarToggle are empty hooks for subclasses.
 */
package com.sollario.reader_sdk.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.config.EditionState;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView;
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView.NavBar_LifeCycle;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;

public abstract class CustomToolbarActivity extends BaseToolbarActivity {
    private static final String TAG = "PS_" + CustomToolbarActivity.class.getSimpleName();

    //region MEMBERS
    protected Handler mFooterHandler;
    /**
     * Fade length in milliseconds for every show and hide animation. It is read in setupComponents
     * and stays 0 until then, so a fade started earlier finishes at once.
     */
    protected int mDuration;
    public PSNavigationBarView mNavigationBar;
    protected PSNavigationBarView mFooterNavBar;

    /**
     * Only ever cleared here, in onDestroy, where all its pending callbacks and messages are
     * dropped. It is null-checked because this class never creates it.
     */
    protected Handler mAutoVisibilityHandler;

    /**
     * Gates the load callbacks: while false, a bar that finishes loading is not shown and the
     * auto-hide hook is not run.
     */
    protected boolean mNavBarsAreVisible = true;

    /**
     * Copied from the static ReaderManager.sReaderLoadListener in setupComponents and set to null
     * in onDestroy, so a bar setup that fails after destroy has nowhere to report to.
     */
    public ReaderLoadListener mLoadListener;

    //endregion

    //region ACCESSORS
    public PSConfig getConfig() {
        // getConfig and the three accessors below all read through the same config manager. The
        // footer, header and settings sections may each be null, and the setup methods branch on
        // that.
        return mReaderManager.getConfigManager().getConfig();
    }

    protected PSConfigNavigationBar getConfigNavBar() {
        return mReaderManager.getConfigManager().getReaderNavBarConfig();
    }

    protected PSConfigNavigationBar getConfigFooterNavBar() {
        return mReaderManager.getConfigManager().getReaderFooter();
    }

    protected PSConfigGenericViewSettings getConfigSettings() {
        return mReaderManager.getConfigManager().getReaderSettings();
    }

    //endregion

    //region EVENTS
    @Override
    protected void onDestroy() {
        // Both bars are torn down and the pending auto-visibility work is dropped before
        // super.onDestroy.
        if (mNavigationBar != null)
            mNavigationBar.onDestroy();

        if (mFooterNavBar != null)
            mFooterNavBar.onDestroy();

        if (mAutoVisibilityHandler != null)
            mAutoVisibilityHandler.removeCallbacksAndMessages(null);

        mLoadListener = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Each bar gets its own pause and resume before the base activity's, and only if it has
        // been assigned.
        if (mNavigationBar != null)
            mNavigationBar.onPause();

        if (mFooterNavBar != null)
            mFooterNavBar.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mNavigationBar != null)
            mNavigationBar.onResume();

        if (mFooterNavBar != null)
            mFooterNavBar.onResume();

        super.onResume();
    }

    //endregion

    //region METHODS
    @Override
    public void setupComponents() {
        // Handler() binds to the looper of the calling thread. It is created before
        // super.setupComponents runs.
        mFooterHandler = new Handler();
        super.setupComponents();
        // Taken after super.setupComponents, so the load listener is whatever ReaderManager holds
        // at this moment.
        mLoadListener = ReaderManager.sReaderLoadListener;

        // The platform's long animation time, used as the fade duration.
        mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    protected void setupHeader() {
        try {
            // The view is looked up only once and kept for later calls.
            if (mNavigationBar == null) {
                mNavigationBar = findViewById(R.id.navigationBar);
            }

            if (mNavigationBar != null) {
                mNavigationBar.onCreate();

                PSConfigNavigationBar psConfigNavigationBar = getConfigNavBar();

                if (psConfigNavigationBar != null) {
                    // This resolves to setupNavBar(config, false, false, false), so
                    // updateAfterLayout is false. Only the edition states and the toggle are set
                    // up here, and the bar's own setup is not called from this path.
                    setupNavBar(psConfigNavigationBar, false, false);
                } else {
                    // With no header config, the bar is marked loaded but only its items container
                    // is hidden. The bar itself keeps its visibility.
                    mNavigationBar.setLoaded(true);
                    hideNavBarContent();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void setupFooter() {
        try {
            if (mFooterNavBar == null) {
                mFooterNavBar = findViewById(R.id.footerNavigationBar);
            }

            if (mFooterNavBar != null) {
                mFooterNavBar.onCreate();

                PSConfigNavigationBar psConfigNavigationBar = getConfigFooterNavBar();

                if (psConfigNavigationBar != null) {
                    // Unlike the header, this resolves through the three-argument overload with
                    // animateOnLoad = true. The result is setupFooterNavBar(config, true, false,
                    // false): hideWhileUpdating is true, and updateAfterLayout is still false.
                    setupFooterNavBar(psConfigNavigationBar, false);
                } else {
                    mFooterNavBar.setLoaded(true);

                    //Hide based on overlay mode
                    hideFooterNavBar(false, getConfig().getReader().getSettings().navbarOverlayMode);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides only the toolbar_itemsContainer child, not the bar. The lifecycle becomes HIDDEN only
     * if that child exists.
     */
    protected void hideNavBarContent() {
        try {
            if (mNavigationBar != null) {
                View navBarContainer = mNavigationBar.findViewById(R.id.toolbar_itemsContainer);
                if (navBarContainer != null) {
                    navBarContainer.setVisibility(View.GONE);
                    mNavigationBar.setLifeCycleState(NavBar_LifeCycle.HIDDEN);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only while the bar is VISIBLE, so repeated calls do nothing. Overlay mode ends in GONE
     * and OVERLAID, otherwise INVISIBLE and HIDDEN.
     */
    protected void hideNavBar(boolean animate, final boolean overlayMode) {
        try {
            if (mNavigationBar != null && mNavigationBar.getVisibility() == View.VISIBLE) {
                if (animate) {
                    // When animated, alpha fades to 0 and visibility changes only when the fade
                    // ends. The listener is set on the view's shared animator, so a later
                    // showNavBar call replaces this end handler.
                    mNavigationBar.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                int visibility = View.INVISIBLE;
                                NavBar_LifeCycle lifecycleState = NavBar_LifeCycle.HIDDEN;
                                if (overlayMode) {
                                    visibility = View.GONE;
                                    lifecycleState = NavBar_LifeCycle.OVERLAID;
                                }

                                mNavigationBar.setVisibility(visibility);
                                mNavigationBar.setLifeCycleState(lifecycleState);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).setDuration(mDuration).start();
                } else {
                    // The non-animated path leaves alpha untouched. A later showNavBar then fades
                    // from the current alpha, usually 1, so the bar appears at once.
                    int visibility = View.INVISIBLE;
                    NavBar_LifeCycle lifecycleState = NavBar_LifeCycle.HIDDEN;
                    if (overlayMode) {
                        visibility = View.GONE;
                        lifecycleState = NavBar_LifeCycle.OVERLAID;
                    }

                    mNavigationBar.setVisibility(visibility);
                    mNavigationBar.setLifeCycleState(lifecycleState);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same rules as hideNavBar, applied to the footer bar.
     */
    protected void hideFooterNavBar(boolean animate, final boolean overlayMode) {
        try {
            if (mFooterNavBar != null && mFooterNavBar.getVisibility() == View.VISIBLE) {
                if (animate) {
                    mFooterNavBar.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                int visibility = View.INVISIBLE;
                                NavBar_LifeCycle lifecycleState = NavBar_LifeCycle.HIDDEN;
                                if (overlayMode) {
                                    visibility = View.GONE;
                                    lifecycleState = NavBar_LifeCycle.OVERLAID;
                                }

                                mFooterNavBar.setVisibility(visibility);
                                mFooterNavBar.setLifeCycleState(lifecycleState);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).setDuration(mDuration).start();
                } else {
                    int visibility = View.INVISIBLE;
                    NavBar_LifeCycle lifecycleState = NavBar_LifeCycle.HIDDEN;
                    if (overlayMode) {
                        visibility = View.GONE;
                        lifecycleState = NavBar_LifeCycle.OVERLAID;
                    }

                    mFooterNavBar.setVisibility(visibility);
                    mFooterNavBar.setLifeCycleState(lifecycleState);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only when the bar is not VISIBLE. Visibility is set when the fade starts, so after an
     * animated hide the bar is seen fading from alpha 0 to 1.
     */
    protected void showNavBar() {
        try {
            if (mNavigationBar != null && mNavigationBar.getVisibility() != View.VISIBLE) {
                mNavigationBar.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        try {
                            // The field is checked again because the listener runs later, when the
                            // animation starts.
                            if (mNavigationBar != null) {
                                mNavigationBar.setLifeCycleState(NavBar_LifeCycle.VISIBLE);
                                mNavigationBar.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).setDuration(mDuration).start();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The footer counterpart of showNavBar. Unlike it, the listener does not check the field for
     * null and relies on the catch instead.
     */
    protected void showFooterNavBar() {
        try {
            if (mFooterNavBar != null && mFooterNavBar.getVisibility() != View.VISIBLE) {
                mFooterNavBar.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        try {
                            mFooterNavBar.setLifeCycleState(NavBar_LifeCycle.VISIBLE);
                            mFooterNavBar.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).setDuration(mDuration).start();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called only from the load callbacks, after the bars have been shown while mNavBarsAreVisible
     * is true.
     */
    protected void checkForAutoHideNavBars() {
    }

    /**
     * Called with the load result before any show decision, whether or not the bars are meant to
     * be visible.
     */
    public void onNavBarLoaded(boolean success) {
    }

    /**
     * Defaults animateOnLoad to true, which the next overload passes into the hideWhileUpdating
     * slot with usesTabs set to false.
     */
    public void setupFooterNavBar(final PSConfigNavigationBar config, boolean updateAfterLayout) {
        setupFooterNavBar(config, true, updateAfterLayout);
    }

    public void setupFooterNavBar(final PSConfigNavigationBar config, boolean animateOnLoad, boolean updateAfterLayout) {
        setupFooterNavBar(config, animateOnLoad, false, updateAfterLayout);
    }

    /**
     * A config counts as non-empty when at least one of left, middle or right is non-null and has
     * a size above 0. For example, left empty, middle null and right of size 1 passes; otherwise
     * the footer fades out.
     */
    public void setupFooterNavBar(final PSConfigNavigationBar config, final boolean hideWhileUpdating, final boolean usesTabs, boolean updateAfterLayout) {
        try {
            if (mFooterNavBar == null) {
                mFooterNavBar = findViewById(R.id.footerNavigationBar);
            }

            if (mFooterNavBar != null) {
                if (config != null && config.items != null &&
                        ((config.items.left != null && config.items.left.size() > 0) ||
                                (config.items.middle != null && config.items.middle.size() > 0) ||
                                (config.items.right != null && config.items.right.size() > 0))) {

                    // The footer passes false here and reads the states back with false. The
                    // header uses the one-argument overload and reads with true, so the two bars
                    // keep separate states.
                    mReaderManager.getConfigManager().getEditionState().setupNavBarStates(config, false);

                    // The footer is populated and shown only on this path. Without
                    // updateAfterLayout, only the states and the toggle are set up.
                    if (updateAfterLayout) {
                        //Listen for the nav bar to be laid out
                        mFooterNavBar.getViewTreeObserver().
                                addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        //If the global bounds has been set, and the view has been laid out
                                        if (mFooterNavBar.getMeasuredHeight() > 0 && mFooterNavBar.isLaidOut()) {
                                            //Remove the listener
                                            mFooterNavBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            // The work is posted to mHandler rather than run
                                            // inside the layout callback, so the bar's setup
                                            // happens after the current layout pass.
                                            Runnable runnable = () -> {
                                                try {
                                                    EditionState editionState = mReaderManager.getConfigManager().getEditionState();

                                                    // The states must be pushed into the bar before
                                                    // setup, which builds the bar from config and
                                                    // reports back through the callback.
                                                    mFooterNavBar.updateMiddleStates(editionState.getMiddleStates(false));
                                                    mFooterNavBar.updateLeftStates(editionState.getLeftStates(false));
                                                    mFooterNavBar.updateRightStates(editionState.getRightStates(false));
                                                    mFooterNavBar.setup(CustomToolbarActivity.this, config, "navBarAssets", hideWhileUpdating, usesTabs, new LoadingCallback() {
                                                        @Override
                                                        public void failed(ContentException ex) {
                                                            if (mLoadListener != null)
                                                                mLoadListener.failed(ex);
                                                        }

                                                        @Override
                                                        public void loaded(boolean success) {
                                                            onNavBarLoaded(success);

                                                            // A loaded footer shows only itself. A loaded
                                                            // header, below, shows both bars.
                                                            if (mNavBarsAreVisible) {
                                                                showFooterNavBar();
                                                                checkForAutoHideNavBars();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            };

                                            mHandler.removeCallbacks(runnable);
                                            mHandler.post(runnable);
                                        }
                                    }
                                });
                    }

                    // Called whenever the config has items, even when no layout listener was
                    // added.
                    setupNavBarToggle(config);
                } else {
                    hideFooterNavBar(true, getConfig().getReader().getSettings().navbarOverlayMode);
                }
            } else {
                // If the layout has no footer view, the base toolbar setup is used instead.
                super.setupToolbar();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setupNavBar(final PSConfigNavigationBar config, boolean addLayoutListener) {
        setupNavBar(config, true, addLayoutListener);
    }

    public void setupNavBar(final PSConfigNavigationBar config, boolean animateOnLoad, boolean addLayoutListener) {
        setupNavBar(config, animateOnLoad, false, addLayoutListener);
    }

    /**
     * The header counterpart of the four-argument setupFooterNavBar. It differs by using the
     * one-argument setupNavBarStates, reading states with true, null-checking the bar inside the
     * layout listener, and showing both bars on load.
     */
    public void setupNavBar(final PSConfigNavigationBar config, final boolean hideWhileUpdating, final boolean usesTabs, boolean updateAfterLayout) {
        try {
            if (mNavigationBar == null) {
                mNavigationBar = findViewById(R.id.navigationBar);
            }

            if (mNavigationBar != null) {
                if (config != null && config.items != null &&
                        ((config.items.left != null && config.items.left.size() > 0) ||
                                (config.items.middle != null && config.items.middle.size() > 0) ||
                                (config.items.right != null && config.items.right.size() > 0))) {

                    mReaderManager.getConfigManager().getEditionState().setupNavBarStates(config);

                    if (updateAfterLayout) {
                        //Listen for the nav bar to be laid out
                        mNavigationBar.getViewTreeObserver().
                                addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        //If the global bounds has been set, and the view has been laid out
                                        if (mNavigationBar != null && mNavigationBar.getMeasuredHeight() > 0 && mNavigationBar.isLaidOut()) {
                                            //Remove the listener
                                            mNavigationBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                            Runnable runnable = () -> {
                                                try {
                                                    EditionState editionState = mReaderManager.getConfigManager().getEditionState();

                                                    mNavigationBar.updateMiddleStates(editionState.getMiddleStates(true));
                                                    mNavigationBar.updateLeftStates(editionState.getLeftStates(true));
                                                    mNavigationBar.updateRightStates(editionState.getRightStates(true));
                                                    mNavigationBar.setup(CustomToolbarActivity.this, config, "navBarAssets", hideWhileUpdating, usesTabs, new LoadingCallback() {
                                                        @Override
                                                        public void failed(ContentException ex) {
                                                            if (mLoadListener != null)
                                                                mLoadListener.failed(ex);
                                                        }

                                                        @Override
                                                        public void loaded(boolean success) {
                                                            onNavBarLoaded(success);

                                                            if (mNavBarsAreVisible) {
                                                                showNavBar();
                                                                showFooterNavBar();
                                                                checkForAutoHideNavBars();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            };

                                            mHandler.removeCallbacks(runnable);
                                            mHandler.post(runnable);
                                        }
                                    }
                                });
                    }
                    setupNavBarToggle(config);
                } else {
                    // An empty or missing header config gives an animated fade-out. Its end state
                    // still follows navbarOverlayMode.
                    hideNavBar(true, getConfig().getReader().getSettings().navbarOverlayMode);
                }
            } else {
                super.setupToolbar();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empty hook; subclasses decide how the bar is toggled.
     */
    public void setupNavBarToggle(PSConfigNavigationBar navBarConfig) {
    }

    @Override
    public void setupToolbar() {
        try {
            // The header is set up before the footer. Each catches its own exceptions, so a
            // failure here usually comes from getConfig and is reported as a ContentException.
            setupHeader();
            setupFooter();

            if (getConfig() == null) {
                // The base toolbar is used only when there is no reader config at all.
                super.setupToolbar();
            }
        } catch (Exception ex) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }
    }

    @Override
    public void setupViews() {
        super.setupViews();

        // The theme is applied after the base views exist, so mContentView can be set.
        updateTheme();
    }

    protected void updateTheme() {
        try {
            if (getConfigSettings() != null) {
                // A backgroundColor of 0 is taken as unset, so the content view keeps its current
                // background.
                if (mContentView != null && getConfigSettings().backgroundColor != 0)
                    mContentView.setBackgroundColor(getConfigSettings().backgroundColor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean canBroadcastKillActivity() {
        // Always answers true for this activity and its subclasses.
        return true;
    }
    //endregion
}
