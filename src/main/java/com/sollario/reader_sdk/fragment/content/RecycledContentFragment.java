package com.sollario.reader_sdk.fragment.content;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.ActionContentFragment;

import java.util.HashMap;
import java.util.List;

/**
 *
 * CLASS: RecycledContentFragment
 *
 * DETAILS: Extension of ActionContentFragment class to include global handling for
 * recycled views.
 * Note: Must be linked with an associated class for handling recycler adapter
 * and its view items.
 *
 */
public abstract class RecycledContentFragment<T extends IContent, S extends RecyclerView.ViewHolder> extends ActionContentFragment<T> {

    /**
     * Log tag for this class, prefixed with "PS_".
     */
    private static final String TAG = "PS_" + RecycledContentFragment.class.getSimpleName();

    /**
     * Adapter used to show items in RecyclerView
     */
    protected BaseRecyclerViewAdapter<T, S> mAdapter;

    /**
     * List of contents to display for this fragment
     */
    protected List<T> mContents;

    /**
     * Recycler view to display list of available items
     */
    protected RecyclerView mRecyclerView;

    /**
     * Layout manager for mRecyclerView
     */
    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * Listener for item clicks in mRecyclerView
     */
    protected View.OnClickListener mItemClickListener;

    /**
     * Description for SDK Settings for Fragment
     */
    protected PSConfigGenericViewSettings mSettings;

    protected boolean isEditing = false;

    protected View mNoneAvailable;

    /**
     * Tab index this fragment answers to. ACT_ON_SELECTION runs here only when its TAB_NUM equals
     * this value.
     */
    protected int tabIndex = 0;

    {
        mSettings = getSettings();
    }

    /**
     * Ends editing and cancels all selections in the adapter
     * @param contentList Content items to cancel selection on
     */
    public void cancelSelection(List<T> contentList) {
        isEditing = false;
        if (mAdapter != null) {
            mAdapter.cancelSelections();
        }
    }

    /**
     * Applicable to layout manager to be used - override as needed
     * @return Layout Manager for fragment's content
     */
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    }

    /**
     * Applicable to adapter to be used based on Fragment
     * @return The recycler view adapter to use for this fragment
     */
    protected abstract BaseRecyclerViewAdapter<T, S> getAdapter();

    /**
     * Handles actions assigned to implementing fragment
     * @see Action
     * @param action
     */
    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            Action.ActionName actionName = action.getName();
            HashMap<Action.ActionParam, Object> params = action.getParams();
            // Both handled actions return true even when nothing was done, such as a tab mismatch
            // or a null adapter, so they never reach super.
            switch (actionName) {
                // Act on whatever is the currently selected items in the current tab
                case ACT_ON_SELECTION:
                    if (mAdapter != null) {
                        Object tabNum = params.get(Action.ActionParam.TAB_NUM);
                        // A missing or non-Integer TAB_NUM is ignored.
                        if (tabNum instanceof Integer && (int)tabNum == tabIndex) {
                            actOnSelection(mAdapter.getSelection());
                        }
                    }
                    Log.d(TAG, "Action: " + actionName);
                    return true;
                case CANCEL_ACTION_MODE:
                    if (mAdapter != null) {
                        cancelSelection(mAdapter.getSelection());
                    }
                    Log.d(TAG, "Action: " + actionName);
                    return true;
            }
        }

        return super.handleAction(action);
    }

    /**
     * Prompts child classes that handle actions that involve selection of items,
     * to act on the selections
     * @param contentList The current list of content items to act on
     */
    public void actOnSelection(List<T> contentList){
        //do nothing
    }

    /**
     * @param savedInstanceState - Bundle containing the activity's previously frozen state, if there was one
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content loading starts only after the base class has finished its own activity-created
        // work.
        loadContent();
    }

    /**
     * Binds the recycler view, its adapter and layout manager, and the empty-state view
     * @param rootView The fragment's root view
     */
    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);

        mRecyclerView = rootView.findViewById(com.sollario.reader_sdk.R.id.recyclerView);

        // On the first setup this hook runs while mAdapter is still null.
        setupAdapterListeners();

        // Adapter and layout manager are created once and kept across later setupViews calls.
        if (mAdapter == null) {
            mAdapter = getAdapter();
            try {
                if (mSettings != null ) {
                    // A colour of 0 is treated as "not set", so fully transparent black cannot be
                    // applied.
                    if (mSettings.selectionColour != 0) mAdapter.setSelectionColour(mSettings.selectionColour);
                    if (mSettings.textColor != 0)mAdapter.setTextColour(mSettings.textColor);
                }
            }catch (Exception e){e.printStackTrace();}

            mLayoutManager = getLayoutManager();
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
        }

        mNoneAvailable = rootView.findViewById(R.id.noneAvailable);
        try {
            if (mSettings != null ) {
                if (mSettings.textColor != 0 && mNoneAvailable instanceof TextView)((TextView) mNoneAvailable).setTextColor(mSettings.textColor);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    protected void hideEmpty(){
        if(mNoneAvailable!=null){
            // Posting lets this be called from any thread; the visibility change runs on the
            // view's UI thread.
            mNoneAvailable.post (() -> mNoneAvailable.setVisibility(View.GONE));
        }
    }

    protected void showEmpty(){
        if(mNoneAvailable!=null){
            mNoneAvailable.post (() -> mNoneAvailable.setVisibility(View.VISIBLE));
        }
    }

    /**
     * A null adapter counts as empty.
     */
    public void showHideEmpty(){
        if(mAdapter != null && mAdapter.getItemCount()>0){
            hideEmpty();
        }else{
            showEmpty();
        }
    }

    protected void setupAdapterListeners(){
        //to extend
    }

    /**
     * Returns the settings to use for the view
     * @return The settings to be used for viewing content associated with this fragment
     */
    protected abstract PSConfigGenericViewSettings getSettings();

    /**
     * Associates a list of contents to add to list adapter
     * @param items List of items to set current content items to
     */
    public void setContents(List<T> items) {
        // Only stores the list; call updateItems() to show it.
        mContents = items;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Set visibility of recycler view items
        if(mAdapter != null) {
            // Keeps the adapter's visibility flag matching the fragment's user-visible hint.
            mAdapter.mIsVisible = getUserVisibleHint();
        }
    }

    /**
     * Updates current list of items to the currently set items and notifies the view to re-draw it's contents
     */
    public void updateItems() {
        // mAdapter must already exist, so this must run after setupViews.
        mAdapter.setItems(mContents);
        mAdapter.notifyDataSetChanged();
        showHideEmpty();
    }
}
