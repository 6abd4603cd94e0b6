/*
 * Base for fragments that show one piece of content, tracking its id, the content object and a
 * page type. Values arrive through setupArguments from the fragment arguments and are written to
 * the saved state. They are restored only into the same fragment class, and update replaces the
 * content later. Subclasses supply decrypt and may override loadContent.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.content.IContentFragment;

public abstract class BaseContentFragment<T extends IContent> extends BaseFragment implements IContentFragment<T> {
    private static final String TAG = "PS_" + BaseContentFragment.class.getSimpleName();

    protected String mContentId;

    protected T mContent;
    protected String mPageType;

    public IContent getContent() {
        return mContent;
    }

    public String getContentId() {
        return mContentId;
    }

    /**
     * The content's own id wins over the stored id. With neither, the miss is logged and null is
     * returned.
     */
    protected String getItemId() {
        if (mContent != null) {
            return mContent.getId();
        } else if (mContentId != null) {
            return mContentId;
        } else {
            Log.e(TAG, "missing itemId");
            return null;
        }
    }

    public String getPageType() {
        return mPageType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // References to the content are dropped, so a destroyed fragment holds none of them.
        mContentId = null;
        mContent = null;
        mPageType = null;

        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            // The class name is saved so onViewStateRestored can refuse state written by a
            // different fragment class. Only the id is saved, not the content object.
            savedInstanceState.putString("arg_fragment_type", this.getClass().getCanonicalName());
            savedInstanceState.putString("arg_contentId", mContentId);
            savedInstanceState.putString("arg_page_type", mPageType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                String fragType = savedInstanceState.getString("arg_fragment_type");
                // State saved by one subclass and handed to another leaves mContentId and
                // mPageType untouched.
                if (this.getClass().getCanonicalName().equals(fragType)) {
                    mContentId = savedInstanceState.getString("arg_contentId");
                    mPageType = savedInstanceState.getString("arg_page_type");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setupArguments(Bundle arguments) {
        if (arguments != null) {
            try {
                String tempStr = arguments.getString("arg_contentId");
                // Empty or missing strings leave the current values in place.
                if (!TextUtils.isEmpty(tempStr))
                    mContentId = tempStr;

                tempStr = arguments.getString("arg_page_type");
                if (!TextUtils.isEmpty(tempStr))
                    mPageType = tempStr;

                IContent content = (IContent) arguments.getParcelable("arg_content");
                if (content != null) {
                    mContent = (T) content;

                    // A content given without an explicit id supplies its own id. An explicit
                    // arg_contentId is kept even if it differs from the content's id.
                    if (TextUtils.isEmpty(mContentId))
                        mContentId = mContent.getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * content must not be null. When it differs from the current content, it replaces it and the
     * id follows it, so the new id is content.getId().
     */
    public boolean update(T content) {
        // The check uses the content's equals, so an equal but distinct instance keeps the old
        // object and returns false.
        boolean contentChanged = !content.equals(mContent);
        if (contentChanged) {
            mContent = content;
            mContentId = getItemId();
        }

        return contentChanged;
    }

    public abstract boolean decrypt();

    public void loadContent() {
    }
}
