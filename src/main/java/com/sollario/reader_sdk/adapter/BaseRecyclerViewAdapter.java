package com.sollario.reader_sdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter: holds the items and a selection, inflates getLayout(viewType) and wires the
 * item click. Subclasses supply the layout and the holder.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mList = new ArrayList<>();
    protected List<T> mSelection = new ArrayList<>();
    protected View.OnClickListener mItemClickListener;
    protected ReaderManager mReaderManager;
    /** Background of selected rows; 0 leaves the row background alone */
    protected int mSelectionColour;
    protected int mTextColour;
    /** Whether the list is on screen (set by the hosting fragment) */
    public boolean mIsVisible = true;

    public BaseRecyclerViewAdapter(View.OnClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
        mReaderManager = ReaderManager.getInstance();
    }

    /** Layout resource inflated for the view type */
    public abstract int getLayout(int viewType);

    /** Holder for an inflated item view */
    public abstract VH getViewHolder(View view, int viewType);

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayout(viewType), parent, false);
        VH holder = getViewHolder(view, viewType);
        // A BaseRecyclerViewVH forwards the click (with its position) to the listener it holds
        if (holder instanceof BaseRecyclerViewVH) view.setOnClickListener((BaseRecyclerViewVH) holder);
        else if (mItemClickListener != null) view.setOnClickListener(mItemClickListener);
        return holder;
    }

    /**
     * Tags the row with its position and item, marks it selected, then lets a BaseRecyclerViewVH
     * bind the item.
     */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        T item = mList.get(position);
        holder.itemView.setTag(R.id.tag_metaPosition, position);
        holder.itemView.setTag(R.id.tag_metaItem, item);
        boolean selected = mSelection.contains(item);
        holder.itemView.setSelected(selected);
        if (mSelectionColour != 0) holder.itemView.setBackgroundColor(selected ? mSelectionColour : 0);
        if (holder instanceof BaseRecyclerViewVH) ((BaseRecyclerViewVH) holder).bindDataToViewHolder(item, position);
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        if (holder instanceof BaseRecyclerViewVH) ((BaseRecyclerViewVH) holder).recycleViewHolder();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public List<T> getItems() {
        return mList;
    }

    public List<T> getList() {
        return mList;
    }

    /** Replaces the items with a copy of the given list (null empties it) */
    public void setItems(List<T> items) {
        mList = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    /** A copy of the selected items */
    public List<T> getSelection() {
        return new ArrayList<>(mSelection);
    }

    /** Toggles the selection of the item at the position */
    public void selectItem(int position) {
        if (position < 0 || position >= mList.size()) return;
        T item = mList.get(position);
        if (!mSelection.remove(item)) mSelection.add(item);
        notifyItemChanged(position);
    }

    public void cancelSelections() {
        mSelection.clear();
        notifyDataSetChanged();
    }

    public void setSelectionColour(int selectionColour) {
        mSelectionColour = selectionColour;
    }

    public void setTextColour(int textColour) {
        mTextColour = textColour;
    }
}
