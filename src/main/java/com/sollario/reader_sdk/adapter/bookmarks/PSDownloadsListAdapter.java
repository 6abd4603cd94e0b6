/*
 * Reuses the bookmark rows for downloaded editions. After the parent's binding, a ReaderEdition
 * item gets its title and a cover whose url is built by the endpoint manager.
 */
package com.sollario.reader_sdk.adapter.bookmarks;

import android.text.TextUtils;
import android.view.View;

import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

/**
 * Rows of downloaded editions: the cover and the edition name.
 */
public class PSDownloadsListAdapter extends PSBookmarksListAdapter {

    /** Height in pixels asked of the cover images */
    private static final String COVER_HEIGHT_PX = "240";

    public PSDownloadsListAdapter(View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener) {
        super(itemClickListener, itemLongClickListener);
    }

    @Override
    public void onBindViewHolder(BookmarkVH holder, int position) {
        super.onBindViewHolder(holder, position);
        IContent item = mList.get(position);
        if (item instanceof ReaderEdition) {
            ReaderEdition edition = (ReaderEdition) item;
            String title = edition.getDisplayName();
            // A null or empty display name falls back to the edition name.
            holder.mTitle.setText(TextUtils.isEmpty(title) ? edition.getName() : title);
            if (mTextColour != 0) holder.mTitle.setTextColor(mTextColour);
            // The cover url is built from the edition guid, two null parameters and the fixed
            // height. loadImage then either starts the load or leaves the placeholder.
            loadImage(holder, mReaderManager.getEndpointManager().getImageEndpoint(edition.getEditionGuid(), null, null, COVER_HEIGHT_PX).toString());
        }
    }
}
