/*
 * Shows a header or footer bar whose items are built from a PSConfigNavigationBar and kept in step
 * with the reader through the action bus. setup clears and fills the left, middle and right
 * containers. It makes each item view with createItemView in the state held in that side's
 * guid-keyed state map. Once onCreate or setup has registered the bar as an observer, handleAction
 * stores the page label and page guid and posts updateStates, which rebuilds the affected items in
 * place and writes their new states back into the maps. Each item view is tagged with its
 * PSConfigItem so updateStates can find it.
 */
package com.sollario.reader_sdk.component.navigation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.IReaderContainer;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.fragment.reader.IReader;

import java.util.HashMap;
import java.util.List;

/**
 * A header or footer bar built from config: left, middle and right groups of items, each a text,
 * image or search item showing the look of its current state. A click sends the state's action.
 * The bar follows the reader's actions: the page-number item shows the page label, and bookmark,
 * download and first/last page items switch state with the page.
 */
public class PSNavigationBarView extends FrameLayout implements IActionListener {
    private static final String TAG = "PS_" + PSNavigationBarView.class.getSimpleName();

    /** Where the bar is: shown, hidden in place, or hidden and overlaid by the content. */
    public enum NavBar_LifeCycle {
        VISIBLE, HIDDEN, OVERLAID
    }

    protected LinearLayout mItemsContainer;
    protected LinearLayout mLeftContainer, mMiddleContainer, mRightContainer;
    protected PSConfigNavigationBar mConfig;
    /**
     * Item states by config item guid, one map per side. A map passed to updateLeftStates and the
     * like is kept by reference, so the states updateStates puts in it also show up for the
     * caller.
     */
    protected HashMap<String, ITEM_STATE> mLeftStates = new HashMap<>();
    protected HashMap<String, ITEM_STATE> mMiddleStates = new HashMap<>();
    protected HashMap<String, ITEM_STATE> mRightStates = new HashMap<>();
    protected NavBar_LifeCycle mLifeCycleState = NavBar_LifeCycle.VISIBLE;
    protected boolean mLoaded;
    /**
     * Guards against registering twice, since both onCreate and setup call onCreate.
     */
    protected boolean mObserving;
    /**
     * The last String PAGE_NUM_LABEL from a page change; it replaces the label of the page-number
     * spinner item.
     */
    protected String mPageLabel;
    /** The page shown (PAGE_GUID of its reader's last page change); bookmark and save results follow it. */
    protected Object mPageGuid;

    public PSNavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this view, so the containers below can be found by id.
        inflate(context, R.layout.ps_navigation_bar, this);
        mItemsContainer = findViewById(R.id.toolbar_itemsContainer);
        mLeftContainer = findViewById(R.id.navbar_left);
        mMiddleContainer = findViewById(R.id.navbar_middle);
        mRightContainer = findViewById(R.id.navbar_right);
    }

    //region LIFECYCLE
    public void onCreate() {
        IActionManager actionManager = getActionManager();
        // If the action manager is still null here, mObserving stays false, onResume and onPause
        // do nothing, and a later onCreate or setup can register the bar.
        if (actionManager != null && !mObserving) {
            actionManager.addObserver(this);
            mObserving = true;
        }
    }

    public void onResume() {
        IActionManager actionManager = getActionManager();
        // Enabling and disabling only apply after onCreate has registered the bar.
        if (actionManager != null && mObserving) {
            actionManager.enableObserver(this);
        }
    }

    public void onPause() {
        IActionManager actionManager = getActionManager();
        if (actionManager != null && mObserving) {
            actionManager.disableObserver(this);
        }
    }

    public void onDestroy() {
        IActionManager actionManager = getActionManager();
        if (actionManager != null) {
            // Removes the observer even if it was never added. Resetting the flag lets a later
            // onCreate or setup register it again.
            actionManager.removeObserver(this);
        }
        mObserving = false;
    }
    //endregion

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public void setLifeCycleState(NavBar_LifeCycle state) {
        mLifeCycleState = state;
    }

    /** The item states by item guid; the bar keeps them up to date. */
    public void updateLeftStates(HashMap<String, ITEM_STATE> states) {
        // A null map keeps the current one.
        if (states != null) mLeftStates = states;
    }

    public void updateMiddleStates(HashMap<String, ITEM_STATE> states) {
        if (states != null) mMiddleStates = states;
    }

    public void updateRightStates(HashMap<String, ITEM_STATE> states) {
        if (states != null) mRightStates = states;
    }

    /**
     * Builds the items of the config. The bar is made to observe actions if onCreate was not
     * called. With hideWhileUpdating the items stay invisible until they are built. Images come
     * from URLs or drawable names (assetsFolder is where the config's named assets live).
     */
    public void setup(Activity activity, PSConfigNavigationBar config, String assetsFolder, boolean hideWhileUpdating, boolean usesTabs, LoadingCallback callback) {
        try {
            // Registers for actions unless already observing.
            onCreate();
            mConfig = config;
            if (hideWhileUpdating) {
                // Hidden while the items are built, then made visible again after building;
                // without the flag the container just ends up visible.
                mItemsContainer.setVisibility(View.INVISIBLE);
            }

            // A backgroundColor of 0 counts as unset, so the view keeps its current background.
            if (config.settings != null && config.settings.backgroundColor != 0) {
                setBackgroundColor(config.settings.backgroundColor);
            }

            // With no items in the config, buildItems is not called and the containers keep the
            // views they already had.
            if (config.items != null) {
                buildItems(mLeftContainer, config.items.left, mLeftStates);
                buildItems(mMiddleContainer, config.items.middle, mMiddleStates);
                buildItems(mRightContainer, config.items.right, mRightStates);
            }

            mItemsContainer.setVisibility(View.VISIBLE);
            mLoaded = true;
            if (callback != null) {
                // Success always reports true.
                callback.loaded(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    protected void buildItems(ViewGroup container, List<PSConfigItem> items, HashMap<String, ITEM_STATE> states) {
        // Clears earlier views so that calling setup again does not duplicate items.
        container.removeAllViews();
        if (items != null) {
            for (PSConfigItem item : items) {
                if (item != null) {
                    // An item with no guid, or no stored state, is built in DEFAULT.
                    ITEM_STATE state = item.mGuid != null ? states.get(item.mGuid) : null;
                    container.addView(createItemView(item, state != null ? state : ITEM_STATE.DEFAULT));
                }
            }
        }
    }

    /**
     * The item in the given state, falling back to the DEFAULT look and action. An INACTIVE item
     * is dimmed and can't be clicked.
     */
    protected PSNavigationBarItemView createItemView(PSConfigItem item, ITEM_STATE state) {
        Context context = getContext();
        PSConfigItemState defaultLook = item.getState(ITEM_STATE.DEFAULT);
        PSConfigItemState look = item.getState(state);
        // Fallback order for the look: the look of the requested state, then the DEFAULT look,
        // then an empty PSConfigItemState.
        if (look == null) look = defaultLook != null ? defaultLook : new PSConfigItemState();

        // A fresh Action is made from the config each time, taken from the state's look or else
        // the DEFAULT look.
        Action action = null;
        if (look.action != null) {
            action = new Action(look.action);
        } else if (defaultLook != null && defaultLook.action != null) {
            action = new Action(defaultLook.action);
        }
        Action.ActionName actionName = action != null ? action.getName() : null;

        PSNavigationBarItemView itemView;
        // A non-empty url makes an image item whatever its action, so this check comes before the
        // search check.
        if (!TextUtils.isEmpty(look.url)) {
            itemView = new PSNavigationBarItemImageView(context);
            ImageView imageView = (ImageView) itemView.getContentView();
            // A prefix of "http" also covers https, and such urls load through the image manager.
            // Any other url is treated as a drawable name.
            if (look.url.startsWith("http")) {
                ReaderManager.getInstance().getImageManager().loadImage(imageView, look.url);
            } else {
                imageView.setImageDrawable(ReaderManager.getInstance().getImageManager().getDrawable(context, look.url));
            }
            // Tinting is skipped when tintColor is 1 or 0.
            if (look.tintColor != 1 && look.tintColor != 0) {
                ReaderManager.getInstance().getImageManager().tint(imageView, look.tintColor);
            }
            imageView.setContentDescription(look.label);
        } else if (actionName == Action.ActionName.FOCUS_SEARCH || actionName == Action.ActionName.DO_SEARCH) {
            itemView = new PSNavigationBarItemSearchView(context);
            ((PSNavigationBarItemSearchView) itemView).updateTintColour(look);
        } else {
            itemView = new PSNavigationBarItemTextView(context);
            TextView textView = (TextView) itemView.getContentView();
            String label = look.label;
            // Once a page change has given a label, the spinner item shows it instead of the
            // configured label.
            if (actionName == Action.ActionName.OPEN_PAGE_NUMBER_SPINNER && mPageLabel != null) {
                label = mPageLabel;
            }
            textView.setText(label);
            // A textColor of 1 keeps the layout's colour. fontSize is applied in sp only when it
            // is above 0.
            if (look.textColor != 1) textView.setTextColor(look.textColor);
            if (look.fontSize > 0) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.fontSize);
        }

        // A backgroundColor of 1 leaves the item's background as it is.
        if (look.backgroundColor != 1) itemView.setBackgroundColor(look.backgroundColor);
        itemView.setPriority(look.priority);
        itemView.setHeightPercentage(look.heightPercentage);
        itemView.setUrl(look.url);
        // updateStates relies on this tag to find the item's config when it rebuilds it.
        itemView.setTag(item);
        if (action != null) {
            itemView.setAction(action);
            // Without an action manager, or a listener from it, the item gets no click handler.
            View.OnClickListener listener = getActionManager() != null ? getActionManager().getOnActionClickedListener(action) : null;
            if (listener != null) itemView.setOnClickListener(listener);
        }
        // Only INACTIVE disables the item, and it is shown at 40% opacity.
        boolean active = state != ITEM_STATE.INACTIVE;
        itemView.setEnabled(active);
        itemView.setAlpha(active ? 1f : 0.4f);
        itemView.updateLayoutDirection(itemView);
        return itemView;
    }

    /**
     * Page changes update the page label and the items whose state follows the page; a bookmark
     * or save result for the shown page updates its items.
     */
    @Override
    public boolean handleAction(Action action) {
        // Every branch returns false.
        if (action == null || action.getName() == null) return false;
        switch (action.getName()) {
            case PAGE_CHANGED:
            case EDITION_LOADED:
                // The bar follows the pages of its own screen's reader (other readers, or the
                // articles over the pages, send theirs on the same bus).
                IReader<?> reader = getContext() instanceof IReaderContainer ? ((IReaderContainer) getContext()).getReader() : null;
                // The edition is compared by reference. When the context is not an
                // IReaderContainer, or its reader is null, actions from every reader are accepted.
                if (reader != null && reader.getPageCollection() != action.getParam(Action.ActionParam.EDITION)) return false;
                Object label = action.getParam(Action.ActionParam.PAGE_NUM_LABEL);
                // A missing or non-String label keeps the previous label.
                if (label instanceof String) mPageLabel = (String) label;
                // Stored even when null; a null guid makes the bookmark and save results below
                // apply whatever page they name.
                mPageGuid = action.getParam(Action.ActionParam.PAGE_GUID);
                // Read now and captured for the posted rebuild.
                final Object bookmarked = action.getParam(Action.ActionParam.IS_BOOKMARKED_STATE);
                final Object downloaded = action.getParam(Action.ActionParam.IS_DOWNLOADED_STATE);
                final Object first = action.getParam(Action.ActionParam.IS_FIRSTPAGE_STATE);
                final Object last = action.getParam(Action.ActionParam.IS_LASTPAGE_STATE);
                // post runs the rebuild on the view's UI thread, whatever thread sent the action.
                post(() -> {
                    updateStates(mLeftContainer, mLeftStates, bookmarked, downloaded, first, last);
                    updateStates(mMiddleContainer, mMiddleStates, bookmarked, downloaded, first, last);
                    updateStates(mRightContainer, mRightStates, bookmarked, downloaded, first, last);
                });
                return false;
            case BOOKMARK_ADDED:
            case BOOKMARK_REMOVED:
            case PAGE_SAVED:
            case PAGE_DELETED:
                // The page's bookmark (or saved) items take the state the manager reports.
                Object pageGuid = action.getParam(Action.ActionParam.PAGE_GUID);
                // Results for another page are ignored once a page guid is known.
                if (mPageGuid != null && !mPageGuid.equals(pageGuid)) return false;
                final Object state = action.getParam(Action.ActionParam.STATE);
                // Bookmark actions fill the bookmarked slot, while PAGE_SAVED and PAGE_DELETED
                // fill the downloaded slot.
                final boolean bookmark = action.getName() == Action.ActionName.BOOKMARK_ADDED || action.getName() == Action.ActionName.BOOKMARK_REMOVED;
                post(() -> {
                    // For example, PAGE_SAVED with state S gives DOWNLOAD_PAGE and DELETE_PAGE
                    // items the state S. Bookmark, first/last and spinner items get null, so they
                    // are rebuilt in their stored state.
                    updateStates(mLeftContainer, mLeftStates, bookmark ? state : null, bookmark ? null : state, null, null);
                    updateStates(mMiddleContainer, mMiddleStates, bookmark ? state : null, bookmark ? null : state, null, null);
                    updateStates(mRightContainer, mRightStates, bookmark ? state : null, bookmark ? null : state, null, null);
                });
                return false;
            default:
                return false;
        }
    }

    /**
     * Rebuilds each item of the container in the state the page gives it (the state kind comes
     * from the item's DEFAULT action); the page-number item is rebuilt for its new label.
     */
    protected void updateStates(ViewGroup container, HashMap<String, ITEM_STATE> states, Object bookmarked, Object downloaded, Object first, Object last) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Only children built from config carry a PSConfigItem tag; any other child is
            // skipped.
            if (!(child.getTag() instanceof PSConfigItem)) continue;
            PSConfigItem item = (PSConfigItem) child.getTag();
            PSConfigItemState defaultLook = item.getState(ITEM_STATE.DEFAULT);
            // The item's kind comes from its DEFAULT action, not from the action of its current
            // state.
            Action.ActionName name = defaultLook != null && defaultLook.action != null ? new Action(defaultLook.action).getName() : null;
            if (name == null) continue;

            Object newState = null;
            switch (name) {
                case ADD_BOOKMARK:
                case REMOVE_BOOKMARK:
                    newState = bookmarked;
                    break;
                case DOWNLOAD_PAGE:
                case DELETE_PAGE:
                    newState = downloaded;
                    break;
                case OPEN_FIRST_PAGE:
                case OPEN_PREVIOUS_PAGE:
                    newState = first;
                    break;
                case OPEN_NEXT_PAGE:
                case OPEN_FINAL_PAGE:
                    newState = last;
                    break;
                // No new state, but the spinner item falls through to the rebuild so it picks up
                // the new page label.
                case OPEN_PAGE_NUMBER_SPINNER:
                    break;
                default:
                    // Items of any other action are left as they are.
                    continue;
            }

            ITEM_STATE state = item.mGuid != null ? states.get(item.mGuid) : null;
            // A null or non-ITEM_STATE value keeps the stored state. A new state is saved in the
            // map, so a later setup builds the item in it.
            if (newState instanceof ITEM_STATE) {
                state = (ITEM_STATE) newState;
                if (item.mGuid != null) states.put(item.mGuid, state);
            }
            // Replacing the view at the same index keeps the order and the child count, so the
            // loop index stays valid.
            container.removeViewAt(i);
            container.addView(createItemView(item, state != null ? state : ITEM_STATE.DEFAULT), i);
        }
    }

    protected IActionManager getActionManager() {
        ReaderManager readerManager = ReaderManager.getInstance();
        // Returns null instead of failing when the ReaderManager instance is null.
        return readerManager != null ? readerManager.getActionManager() : null;
    }
}
