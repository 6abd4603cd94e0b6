/*
 * Holds a bookmark row's title and image views. On recycle it resets the image to the cover
 * placeholder, so a reused row starts from the placeholder and not from the previous picture.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.reader_sdk.R;

public class BookmarkVH extends BaseRecyclerViewVH {

    public TextView mTitle;
    public ImageView mImageView;
    public int mPlaceholder;

    public BookmarkVH(View itemView) {
        super(itemView);
        init(itemView);
    }


    public BookmarkVH(View itemView, View.OnClickListener onClickListener) {
        super(itemView, onClickListener);
        init(itemView);
    }

    private void init(View itemView) {

        mTitle = itemView.findViewById(R.id.textView);
        mImageView = itemView.findViewById(R.id.imageView);
        // This field is public, so it can be changed after construction; recycleViewHolder applies
        // whatever value it holds at that time.
        mPlaceholder = R.drawable.cover_placeholder;
    }

    @Override
    public void recycleViewHolder() {
        super.recycleViewHolder();

        if (mImageView != null) {
            // Clearing the URL tag as well as the drawable and bitmap leaves the view with no
            // record of its earlier image.
            mImageView.setTag(R.id.tag_imageUrl, null);
            mImageView.setImageDrawable(null);
            mImageView.setImageBitmap(null);
            mImageView.setImageResource(mPlaceholder);
        }
    }
}
