/*
 * Turns each PageBrowserPage into a carousel row. On each bind the row is tagged, its position is
 * compared with mSelectedPage to pick the image background, the label text is chosen and the image
 * load is started through the reader's image manager. Every setter that changes how rows look
 * calls notifyDataSetChanged, so all rows bind again. setImageOptions does not, so new options
 * reach only rows bound after it. setItems copies the list, so later edits to the caller's list
 * reach the carousel only through another setItems call.
 */
package com.sollario.reader_sdk.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the image carousel: the page image with its number (or display name) under it. The
 * selected position is highlighted; a tap goes to the item click listener with the row tagged
 * with its position and page.
 */
public class ImageCarouselAdapter extends RecyclerView.Adapter<ImageCarouselAdapter.ImageVH> {

    private static final int COLOUR_SELECTED = 0xFF1565C0;
    private static final int COLOUR_UNSELECTED = 0xFFE0E0E0;

    private List<PageBrowserPage> mItems = new ArrayList<>();
    private ImageOptions mImageOptions;
    private View.OnClickListener mItemClickListener;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPage is called.
     */
    private int mSelectedPage = -1;
    private boolean mShowPageNumbers = true;
    /** Popups (articles) are labelled with their display name */
    private boolean mIsPopup = false;
    private boolean mUsePageDisplayName = false;

    public ImageCarouselAdapter(ImageOptions imageOptions) {
        mImageOptions = imageOptions;
    }

    static class ImageVH extends RecyclerView.ViewHolder {
        final ImageView mImageView;
        final TextView mPageNumber;

        ImageVH(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.carousel_image);
            mPageNumber = itemView.findViewById(R.id.carousel_pageNumber);
        }
    }

    @NonNull
    @Override
    public ImageVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_carousel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageVH holder, int position) {
        PageBrowserPage page = mItems.get(position);
        holder.itemView.setTag(R.id.tag_metaPosition, position);
        holder.itemView.setTag(R.id.tag_metaItem, page);
        // The listener is set again on each bind, so recycled rows carry the current one after
        // setItemClickListener triggers a full rebind.
        holder.itemView.setOnClickListener(mItemClickListener);

        boolean selected = position == mSelectedPage;
        holder.itemView.setSelected(selected);
        holder.mImageView.setBackgroundColor(selected ? COLOUR_SELECTED : COLOUR_UNSELECTED);

        holder.mPageNumber.setVisibility(mShowPageNumbers ? View.VISIBLE : View.GONE);
        String displayName = page.getDisplayName();
        // Example: a page with display name "Cover" and page number 3 shows "Cover" when mIsPopup
        // or mUsePageDisplayName is set, and "3" otherwise. An empty or null display name always
        // falls back to the number.
        holder.mPageNumber.setText((mIsPopup || mUsePageDisplayName) && !TextUtils.isEmpty(displayName)
                ? displayName : String.valueOf(page.getPageNum()));

        // Clearing first stops a recycled row from showing the previous page's image while the new
        // one loads. It also leaves the row blank when the page has no URL.
        holder.mImageView.setImageDrawable(null);
        String url = page.getUrl();
        if (!TextUtils.isEmpty(url)) {
            holder.mImageView.setTag(R.id.tag_imageUrl, url);
            if (mImageOptions != null) {
                ReaderManager.getInstance().getImageManager().loadImage(holder.mImageView, url, mImageOptions);
            } else {
                ReaderManager.getInstance().getImageManager().loadImage(holder.mImageView, url);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<PageBrowserPage> getItems() {
        return mItems;
    }

    /** Replaces the pages (null empties the carousel) */
    public void setItems(List<PageBrowserPage> items) {
        // A null list gives an empty carousel with a count of 0 rather than a failure in
        // getItemCount.
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Highlights the page at this position */
    public void setSelectedPage(int selectedPage) {
        mSelectedPage = selectedPage;
        // A full rebind is needed because both the old and the new row change colour. A value
        // outside 0 to getItemCount() - 1 highlights no row.
        notifyDataSetChanged();
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
        notifyDataSetChanged();
    }

    public void setImageOptions(ImageOptions imageOptions) {
        mImageOptions = imageOptions;
    }

    public boolean isShowPageNumbers() {
        return mShowPageNumbers;
    }

    public void setShowPageNumbers(boolean showPageNumbers) {
        mShowPageNumbers = showPageNumbers;
        notifyDataSetChanged();
    }

    public void setPopup(boolean isPopup) {
        mIsPopup = isPopup;
        notifyDataSetChanged();
    }

    public void setUsePageDisplayName(boolean usePageDisplayName) {
        mUsePageDisplayName = usePageDisplayName;
        notifyDataSetChanged();
    }
}
