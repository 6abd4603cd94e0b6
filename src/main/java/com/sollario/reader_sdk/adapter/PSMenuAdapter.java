/*
 * Keeps a list of menu config items and maps each position to one of three row kinds. setItems
 * puts the overflow header in front of the caller's items, diffs the old list against the new one
 * and swaps the new one in. getItemViewType picks a kind from position 0 and the item's DEFAULT
 * state, and onCreateViewHolder inflates the matching layout, giving the close listener to the top
 * row and onItemClicked to simple rows. A tap reaches onItemClicked, which reads the state tagged
 * on the row and posts its action to the reader's action manager.
 */
package com.sollario.reader_sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.menu.MenuItemsDiffCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.viewholders.MenuViewBaseVH;
import com.sollario.reader_sdk.component.viewholders.MenuViewHeaderVH;
import com.sollario.reader_sdk.component.viewholders.MenuViewSimpleVH;
import com.sollario.reader_sdk.component.viewholders.MenuViewTopVH;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the config-driven menu, each bound with its item's DEFAULT state: first the top row
 * (settings.overflowHeader, whose icon closes the menu), then a header row for each item without
 * an action and a simple row for each item with one. Tapping a simple row sends the item's action,
 * and closes the menu when settings.autoCloseOnItemClick.
 */
public class PSMenuAdapter extends RecyclerView.Adapter<MenuViewBaseVH> {

    /**
     * View type codes. TYPE_TOP is returned only for position 0, and only while an overflow header
     * is configured.
     */
    private static final int TYPE_TOP = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    private final PSConfigMenuSettings mSettings;
    private final View.OnClickListener mMenuCloseListener;
    /**
     * Holds the header followed by the caller's items, so adapter positions index it directly. The
     * shown code only ever replaces it whole in setItems and never changes it in place.
     */
    private List<PSConfigItem> mItems = new ArrayList<>();

    public PSMenuAdapter(PSConfigMenuSettings settings, View.OnClickListener menuCloseListener) {
        mSettings = settings;
        mMenuCloseListener = menuCloseListener;
    }

    /**
     * Shows these menu items under the top row, updating only the rows that changed.
     */
    public void setItems(List<PSConfigItem> items) {
        // A new list is built so the diff can still compare it against the old mItems. With a
        // header and items [A, B] the result is [header, A, B]; a null items argument leaves just
        // the header.
        List<PSConfigItem> newItems = new ArrayList<>();
        if (mSettings != null && mSettings.overflowHeader != null) {
            newItems.add(mSettings.overflowHeader);
        }
        if (items != null) {
            newItems.addAll(items);
        }
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new MenuItemsDiffCallback(mItems, newItems));
        // The list is swapped before dispatching, so the rebinds triggered by the dispatched
        // updates read the new items.
        mItems = newItems;
        result.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemViewType(int position) {
        // Without an overflow header, position 0 is classified like every other item.
        if (position == 0 && mSettings != null && mSettings.overflowHeader != null) {
            return TYPE_TOP;
        }
        PSConfigItemState state = mItems.get(position).getState(PSConfigItemState.ITEM_STATE.DEFAULT);
        // An item whose DEFAULT state is missing, or has no action, becomes a header row.
        return state != null && state.action != null ? TYPE_ITEM : TYPE_HEADER;
    }

    @NonNull
    @Override
    public MenuViewBaseVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TOP) {
            return new MenuViewTopVH(inflater.inflate(R.layout.ps_menu_item_top, parent, false), mMenuCloseListener, mSettings);
        }
        if (viewType == TYPE_HEADER) {
            // Header rows get no click listener.
            return new MenuViewHeaderVH(inflater.inflate(R.layout.ps_menu_item_header, parent, false), null, mSettings);
        }
        MenuViewSimpleVH holder = new MenuViewSimpleVH(inflater.inflate(R.layout.ps_menu_item_simple, parent, false), this::onItemClicked, mSettings);
        // Clicks on the whole row go to the holder, which was built with onItemClicked.
        holder.itemView.setOnClickListener(holder);
        return holder;
    }

    /** The row is tagged with its bound state (MenuViewBaseVH) */
    private void onItemClicked(View view) {
        Object tag = view.getTag(R.id.tag_itemConfig);
        if (tag instanceof PSConfigItemState && ((PSConfigItemState) tag).action != null) {
            ReaderManager.getInstance().getActionManager().notify(new Action(((PSConfigItemState) tag).action));
            // Closing only follows a delivered action; a tap on a row without an action neither
            // notifies nor closes.
            if (mSettings != null && mSettings.autoCloseOnItemClick && mMenuCloseListener != null) {
                mMenuCloseListener.onClick(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewBaseVH holder, int position) {
        holder.bindDataToViewHolder(mItems.get(position).getState(PSConfigItemState.ITEM_STATE.DEFAULT), position);
    }

    @Override
    public void onViewRecycled(@NonNull MenuViewBaseVH holder) {
        super.onViewRecycled(holder);
        holder.recycleViewHolder();
    }

    @Override
    public int getItemCount() {
        // Counts the top row too: a header plus three items gives four rows.
        return mItems.size();
    }
}
