package com.sollario.reader_sdk.component.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.component.listener.OnClickedIndexListener;

/**
 * Base view holder that keeps an optional click listener and forwards clicks to it. An index-aware
 * listener also gets the item's adapter position. Subclasses override bind and recycle, which do
 * nothing here.
 */
public class BaseRecyclerViewVH extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View.OnClickListener mClickListener;

    public BaseRecyclerViewVH(View itemView) {
        super(itemView);
    }



    public BaseRecyclerViewVH(View itemView, View.OnClickListener onClickListener) {
        super(itemView);
        mClickListener = onClickListener;
    }

    public void bindDataToViewHolder(Object object, int position) {

    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter has
        // pending changes.
        if (mClickListener instanceof OnClickedIndexListener) {
            ((OnClickedIndexListener) mClickListener).onClick(view, getAdapterPosition());
        } else if (mClickListener != null) {
            mClickListener.onClick(view);
        }
    }

    public void recycleViewHolder() {

    }
}
