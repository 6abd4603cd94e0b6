/*
 * Supplies the layout, list styling and item listeners for a recycled list of downloaded content.
 * Both listeners read the tapped view's tags (the item under tag_metaItem, its adapter position
 * under tag_metaPosition), so the adapter must set these when binding. The inherited isEditing
 * flag, switched on by a long press, decides whether a later tap selects or opens.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

/**
 * Base of the downloaded-content lists. A tap opens the edition in the reader, or
 * toggles its selection while editing; a long press starts editing, selects the item and tells
 * the host (LONG_PRESS_BOOKMARK).
 */
public abstract class PSDownloadedFragment<T extends IContent, S extends RecyclerView.ViewHolder> extends RecycledContentFragment<T, S> {

    /**
     * Prefixed class name, sent as the source of the action the long press raises.
     */
    private static final String TAG = "PS_" + PSDownloadedFragment.class.getSimpleName();

    protected View.OnLongClickListener mItemLongClickListener;

    @Override
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }

    /** Same look as the bookmarks list */
    @Override
    protected PSConfigGenericViewSettings getSettings() {
        // Any exception along this config chain is caught, and null is returned instead.
        try {
            return mReaderManager.getConfigManager().getConfig().getBookmarks().getSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void setupAdapterListeners() {
        mItemClickListener = v -> {
            if (isEditing) {
                selectTaggedItem(v);
            } else {
                Object metaItem = v.getTag(R.id.tag_metaItem);
                // Only editions open; outside editing, a tap on any other item does nothing.
                if (metaItem instanceof ReaderEdition && usable()) {
                    // No content options are passed. A failure goes to onContentException, and
                    // success needs nothing more here.
                    mReaderManager.loadReader(getActivity(), ((ReaderEdition) metaItem).getEditionGuid(), null, new ReaderLoadListener() {
                        @Override
                        public void loaded() {
                        }

                        @Override
                        public void failed(ContentException exception) {
                            onContentException(exception);
                        }
                    });
                }
            }
        };

        mItemLongClickListener = v -> {
            // Nothing here turns editing off, so every later tap selects instead of opening.
            isEditing = true;
            selectTaggedItem(v);
            // The host shows its selection actions, as for bookmarks
            mReaderManager.getActionManager().notify(new Action(Action.ActionName.LONG_PRESS_BOOKMARK, TAG));
            // Returning true consumes the long press, so no click follows it.
            return true;
        };
    }

    private void selectTaggedItem(View v) {
        Object metaPosition = v.getTag(R.id.tag_metaPosition);
        // A view without an Integer position tag, or a list with no adapter yet, is ignored.
        if (metaPosition instanceof Integer && mAdapter != null) {
            mAdapter.selectItem((Integer) metaPosition);
        }
    }
}
