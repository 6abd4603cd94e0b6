/*
 * Binds bookmarked pages into rows of the saved-item layout. getViewHolder attaches the long-click
 * listener to each row view and passes the click listener to the holder. onBindViewHolder lets the
 * base adapter bind first, then fills the title and thumbnail only for BaseReaderPage items.
 * loadImage is shared with PSDownloadsListAdapter, which reuses this binding path.
 */
package com.sollario.reader_sdk.adapter.bookmarks;

import android.text.TextUtils;
import android.view.View;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

/**
 * Rows of bookmarked pages: the page thumbnail and its name (or "Page n").
 */
public class PSBookmarksListAdapter extends BaseRecyclerViewAdapter<IContent, BookmarkVH> {

    /**
     * Set on every inflated row view, not on the holder.
     */
    protected View.OnLongClickListener mItemLongClickListener;

    public PSBookmarksListAdapter(View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
        super(itemClickListener);
        mItemLongClickListener = itemLongClickListener;
    }

    @Override
    public int getLayout(int viewType) {
        return R.layout.pspopups_saved_item;
    }

    @Override
    public BookmarkVH getViewHolder(View view, int viewType) {
        view.setOnLongClickListener(mItemLongClickListener);
        return new BookmarkVH(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(BookmarkVH holder, int position) {
        super.onBindViewHolder(holder, position);
        IContent item = mList.get(position);
        if (item instanceof BaseReaderPage) {
            BaseReaderPage page = (BaseReaderPage) item;
            String title = page.getDisplayName();
            // A null or empty display name falls back to the page_number string formatted with the
            // page number; page 7 without a name shows that string filled with 7.
            holder.mTitle.setText(TextUtils.isEmpty(title) ? holder.itemView.getContext().getString(R.string.page_number, page.getPageNum()) : title);
            // A colour of 0 keeps the layout's own text colour.
            if (mTextColour != 0) holder.mTitle.setTextColor(mTextColour);
            loadImage(holder, page.getThumbnailUrl());
        }
    }

    /**
     * Loads the image into the row (the placeholder stays when there is no url).
     */
    protected void loadImage(BookmarkVH holder, String url) {
        // Reset first, so a reused row never keeps the previous row's image, whether or not a new
        // url follows.
        holder.mImageView.setImageResource(holder.mPlaceholder);
        if (!TextUtils.isEmpty(url)) {
            holder.mImageView.setTag(R.id.tag_imageUrl, url);
            mReaderManager.getImageManager().loadImage(holder.mImageView, url);
        }
    }
}
