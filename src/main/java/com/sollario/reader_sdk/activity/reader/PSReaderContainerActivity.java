package com.sollario.reader_sdk.activity.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.activity.IReaderContainer;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.misc.IClassManager;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.reader.IReaderLoader;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.fragment.reader.IReader;

import java.util.ArrayList;

/**
 * The reader screen. It hosts the reader fragment named by "arg_fragment_type" in its reader
 * container, on the edition passed through the courier manager (or, with "arg_use_pages", on the
 * edition of the first page id) with the "arg_content_options" and "arg_pagenum" extras. Header
 * and footer bars come from config and follow taps, pinches and the bar toggles. Reader actions
 * that open another screen start the class the class manager holds for it; an edition id handed
 * back ("arg_edition_id") opens in this reader.
 */
public class PSReaderContainerActivity extends CustomToolbarActivity implements IReaderContainer, IActionListener {
    private static final String TAG = "PS_" + PSReaderContainerActivity.class.getSimpleName();

    /** Request code of the page browser, whose result PSReader reads. */
    protected static final int REQUEST_PAGE_BROWSER = 10011;

    protected IReader<? extends PageCollection> mReader;
    protected IReaderLoader mReaderLoader;
    /** Speech, font adjuster, menu and floating button over the reader */
    protected PSReaderControls mControls;
    /** The selection action mode of a list shown over the reader, while it is open */
    protected ActionMode mSelectionMode;

    /** Reports to the caller's listener; failures are also shown in debug builds. */
    protected final ReaderLoadListener mReaderLoadListener = new ReaderLoadListener() {
        @Override
        public void failed(ContentException e) {
            if (mLoadListener != null) {
                mLoadListener.failed(e);
            }
            onContentException(e);
        }

        @Override
        public void loaded() {
            if (mLoadListener != null) {
                mLoadListener.loaded();
            }
        }
    };

    @Override
    public int getLayout() {
        return R.layout.ps_activity_reader_container;
    }

    @Override
    public IReader<? extends PageCollection> getReader() {
        return mReader;
    }

    @Override
    public void setReader(IReader<? extends PageCollection> reader) {
        mReader = reader;
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
        mReaderLoader = new PSReaderLoader();
        mReaderManager.getActionManager().addObserver(this);
        mControls = new PSReaderControls(this);
        mReaderManager.getActionManager().addObserver(mControls);
        // An article shown or closed changes the bars
        getSupportFragmentManager().addOnBackStackChangedListener(this::setupToolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReaderManager.getActionManager().enableObserver(this);
        mReaderManager.getActionManager().enableObserver(mControls);
    }

    @Override
    protected void onPause() {
        mReaderManager.getActionManager().disableObserver(this);
        mReaderManager.getActionManager().disableObserver(mControls);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mReaderManager.getActionManager().removeObserver(this);
        mReaderManager.getActionManager().removeObserver(mControls);
        if (mControls != null) {
            mControls.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * While an article is shown over the pages, the bars are the config's article bars.
     */
    @Override
    protected PSConfigNavigationBar getConfigNavBar() {
        return getSupportFragmentManager().findFragmentByTag("arg_popup_reader") != null ? mReaderManager.getConfigManager().getArticleNavBarConfig() : super.getConfigNavBar();
    }

    @Override
    protected PSConfigNavigationBar getConfigFooterNavBar() {
        return getSupportFragmentManager().findFragmentByTag("arg_popup_reader") != null ? mReaderManager.getConfigManager().getArticles().getFooter() : super.getConfigFooterNavBar();
    }

    /**
     * The reader's bars are built once they are laid out.
     */
    @Override
    public void setupNavBar(PSConfigNavigationBar config, boolean hideWhileUpdating, boolean usesTabs, boolean updateAfterLayout) {
        super.setupNavBar(config, hideWhileUpdating, usesTabs, true);
    }

    @Override
    public void setupFooterNavBar(PSConfigNavigationBar config, boolean hideWhileUpdating, boolean usesTabs, boolean updateAfterLayout) {
        super.setupFooterNavBar(config, hideWhileUpdating, usesTabs, true);
    }

    /**
     * A reader restored with the activity is taken back as it is. Otherwise the reader is loaded
     * from the intent's extras.
     */
    @Override
    public void loadContent() {
        try {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("arg_reader_fragment");
            if (restored instanceof IReader) {
                mReader = (IReader<? extends PageCollection>) restored;
                return;
            }

            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mReaderLoadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                return;
            }

            ContentOptions options = extras.getParcelable("arg_content_options");
            if (options == null) {
                options = new ContentOptions();
            }
            options.pageNum = extras.getInt("arg_pagenum", options.pageNum);
            String fragmentType = extras.getString("arg_fragment_type");
            if (!TextUtils.isEmpty(fragmentType)) {
                options.fragmentClass = Class.forName(fragmentType);
            }
            // The caller's container id only counts when this layout has that view.
            int viewId = extras.getInt("arg_viewId", -1);
            options.layoutId = viewId > 0 && findViewById(viewId) != null ? viewId : R.id.reader_container;

            Object pages = mReaderManager.getCourierManager() != null ? mReaderManager.getCourierManager().obtainObjectFromBundle(extras) : null;
            ArrayList<String> pageIds = extras.getStringArrayList("arg_use_pages");
            if (pages instanceof PageCollection) {
                loadEdition((PageCollection) pages, options);
            } else if (pageIds != null && !pageIds.isEmpty()) {
                loadEditionOfPage(pageIds.get(0), options);
            } else {
                mReaderLoadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        } catch (Exception e) {
            mReaderLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void loadEdition(PageCollection pages, ContentOptions options) {
        if (options.fragmentClass == null) {
            options.fragmentClass = mReaderManager.getClassManager().getPopupsClass();
        }
        mReaderLoader.loadEdition(this, this, pages, options, mReaderLoadListener);
    }

    /**
     * Opens the whole edition of the page, at that page.
     */
    protected void loadEditionOfPage(String pageId, final ContentOptions options) {
        mReaderManager.getContentManager().getPageFromDb(pageId, new IContentManager.IContentListener<BaseReaderPage>() {
            @Override
            public void deliverContent(BaseReaderPage page) {
                if (page == null) {
                    failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                    return;
                }
                ReaderEdition edition = new ReaderEdition();
                edition.setId(page.getEditionGuid());
                options.pageNum = page.getPageNum();
                runOnUiThread(() -> loadEdition(edition, options));
            }

            @Override
            public void failed(ContentException e) {
                runOnUiThread(() -> mReaderLoadListener.failed(e));
            }
        });
    }

    /**
     * An edition id handed back by a screen opened from the reader is loaded here unless it is
     * already shown. The result then goes on to the reader (page browser and parent page jumps).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String editionId = data.getStringExtra("arg_edition_id");
                PageCollection shown = mReader != null ? mReader.getPageCollection() : null;
                if (!TextUtils.isEmpty(editionId) && (shown == null || !editionId.equals(shown.getId()))) {
                    ReaderEdition edition = new ReaderEdition();
                    edition.setId(editionId);
                    ContentOptions options = mReader != null && mReader.getContentOptions() != null ? new ContentOptions(mReader.getContentOptions()) : new ContentOptions();
                    options.pageNum = -1;
                    options.pageId = null;
                    options.layoutId = R.id.reader_container;
                    loadEdition(edition, options);
                }
            }

            if (mReader instanceof Fragment) {
                ((Fragment) mReader).onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            mReaderLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * A popup reader or a screen shown over the reader goes back to the reader first.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean handleAction(Action action) {
        if (action == null || action.getName() == null) {
            return false;
        }
        IClassManager classManager = mReaderManager.getClassManager();
        switch (action.getName()) {
            case CLOSE_READER:
                finish();
                return true;
            case CLOSE_VIEW:
                runOnUiThread(this::onBackPressed);
                return true;
            case OPEN_BOOKMARKS:
                return classManager instanceof PSClassManager && openClass(((PSClassManager) classManager).getBookmarksClass(), -1);
            case OPEN_DOWNLOADS:
                return openClass(classManager.getDownloadsClass(), -1);
            case OPEN_ARCHIVE:
                return openClass(classManager.getArchiveClass(), -1);
            case OPEN_SEARCH:
                return openClass(classManager.getSearchClass(), -1);
            case OPEN_SAVED_POPUPS:
                return openClass(classManager.getSavedPopupsClass(), -1);
            case OPEN_BOOKMARK:
                mReaderManager.getBookmarkManager().openBookmarkedPage(this, (String) action.getParam(Action.ActionParam.BOOKMARK),
                        (String) action.getParam(Action.ActionParam.EDITION_GUID), (String) action.getParam(Action.ActionParam.PAGE_TYPE));
                return true;
            case LONG_PRESS_BOOKMARK:
                runOnUiThread(this::startSelectionMode);
                return true;
            case OPEN_PAGEBROWSER:
            case OPEN_PAGEBROWSER2:
            case TOGGLE_PAGEBROWSER:
                return openClass(classManager.getPageBrowserClass(), REQUEST_PAGE_BROWSER);
            case NAVBAR_TOGGLE:
            case PDF_TAPPED:
                runOnUiThread(() -> setNavBarsVisible(!mNavBarsAreVisible));
                return true;
            case PDF_PINCH_TO_ZOOM:
            case TOGGLE_NAVBAR_VISIBILITY:
                Object visibility = action.getParam(Action.ActionParam.VISIBILITY);
                if (visibility instanceof Integer) {
                    runOnUiThread(() -> setNavBarsVisible((Integer) visibility == View.VISIBLE));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A long press in a list shown over the reader: an action mode whose items remove the
     * selected items or all of them; closing it ends the list's selection.
     */
    protected void startSelectionMode() {
        if (mSelectionMode != null) {
            return;
        }
        mSelectionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, 1, 0, R.string.ps_selection_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(Menu.NONE, 2, 1, R.string.ps_selection_removeAll).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Action remove = new Action(item.getItemId() == 1 ? Action.ActionName.ACT_ON_SELECTION : Action.ActionName.REMOVE_ALL_BOOKMARKS, TAG);
                remove.addParam(Action.ActionParam.TAB_NUM, 0);
                mReaderManager.getActionManager().notify(remove);
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mSelectionMode = null;
                mReaderManager.getActionManager().notify(new Action(Action.ActionName.CANCEL_ACTION_MODE, TAG));
            }
        });
    }

    /**
     * Shows or hides both bars, hiding them as the config's overlay mode says.
     */
    protected void setNavBarsVisible(boolean visible) {
        try {
            mNavBarsAreVisible = visible;
            if (visible) {
                showNavBar();
                showFooterNavBar();
            } else {
                boolean overlayMode = getConfig().getReader().getSettings().navbarOverlayMode;
                hideNavBar(true, overlayMode);
                hideFooterNavBar(true, overlayMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an activity class (for a result when it has a request code) with the shown edition's
     * id, or shows a fragment class in place of the reader until Back. False when no class is set.
     */
    protected boolean openClass(Class<?> screenClass, int defaultRequestCode) {
        try {
            if (screenClass == null) {
                return false;
            }
            Bundle extras = new Bundle();
            extras.putBoolean("arg_loadedFromReader", true);
            if (mReader != null && mReader.getPageCollection() != null) {
                extras.putString("arg_edition_id", mReader.getPageCollection().getEditionGuid());
            }

            if (Activity.class.isAssignableFrom(screenClass)) {
                Intent intent = new Intent(this, screenClass);
                intent.putExtras(extras);
                int requestCode = mReaderManager.getClassManager().getClassRequestCode(screenClass.getName());
                if (requestCode == -1) {
                    requestCode = defaultRequestCode;
                }
                if (requestCode != -1) {
                    startActivityForResult(intent, requestCode);
                } else {
                    startActivity(intent);
                }
                return true;
            } else if (Fragment.class.isAssignableFrom(screenClass)) {
                Fragment fragment = (Fragment) screenClass.newInstance();
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.reader_container, fragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        } catch (Exception e) {
            mReaderLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return false;
    }
}
