package com.sollario.reader_sdk.fragment.reader;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

/**
 * The reader of an edition. With page type "normal" it pages through the edition's pages and
 * fetches the edition's articles (popups) once the edition is observed; opening an article shows a
 * second reader of page type "popup" in its place, paging through the articles from that one.
 * Back returns to the pages.
 */
public class PSEditionReader extends PSReader<ReaderEdition> {
    private static final String TAG = "PS_" + PSEditionReader.class.getSimpleName();

    /** The article a popup reader opens at once its pages are shown. */
    protected String mPendingPopupId;
    protected boolean mRequestingArticles;

    public PSEditionReader() {
        super();
    }

    protected boolean isPopupReader() {
        return "popup".equals(mPageType);
    }

    /**
     * The edition's articles; a popup reader's own pages are its articles.
     */
    @Override
    protected PageGroups getPopups() {
        if (isPopupReader()) {
            return mPageGroups;
        }
        return mPageCollection != null ? mPageCollection.getArticles() : null;
    }

    /**
     * A popup reader moves to the article. Otherwise a reader of the popups class shows the
     * edition's articles, opened at this one, in place of this reader.
     */
    @Override
    protected void openPopupsList(BaseReaderPage popup) {
        try {
            if (isPopupReader()) {
                int index = mPageGroups != null ? mPageGroups.getIndexForId(popup.getId()) : -1;
                if (index > -1) {
                    goToIndex(index);
                }
                return;
            }

            if (usable() && getView() != null && mPageCollection != null) {
                ReaderEdition articles = new ReaderEdition();
                articles.setId(mPageCollection.getId());
                articles.setPublicationName(mPageCollection.getPublicationName());
                articles.setArticles(mPageCollection.getArticles());

                ContentOptions options = new ContentOptions();
                options.pageType = "popup";
                options.pageId = popup.getId();

                IReader reader = (IReader) mReaderManager.getClassManager().getPopupsClass().newInstance();
                reader.setContentOptions(options);
                reader.setPageType("popup");
                reader.setBackgroundColorValue(Color.WHITE);
                reader.setPageCollection(articles);

                FragmentManager fragmentManager = getPopupFragmentManager() != null ? getPopupFragmentManager() : getParentFragmentManager();
                int container = ((View) getView().getParent()).getId();
                fragmentManager.beginTransaction()
                        .replace(container, (Fragment) reader, "arg_popup_reader")
                        .addToBackStack(null)
                        .commit();
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * A popup reader shows the articles it was given, without fetching the edition.
     */
    @Override
    public void loadCollection() {
        if (isPopupReader() && mPageCollection != null && mPageCollection.getArticles() != null) {
            mChangingCollection = false;
            mPendingPopupId = mContentOptions != null ? mContentOptions.pageId : null;
            loadPages(mPageCollection.getArticles().getPageList(), false, false);
        } else {
            super.loadCollection();
        }
    }

    /**
     * After the pages are shown, a popup reader moves to the article it was opened at.
     */
    @Override
    public void loadContent(boolean notify) {
        super.loadContent(notify);
        try {
            if (mPendingPopupId != null && mPageGroups != null && mViewPager != null && usable()) {
                int index = mPageGroups.getIndexForId(mPendingPopupId);
                mPendingPopupId = null;
                if (index > -1) {
                    mViewPager.setCurrentItem(index);
                    onPageChanged(index, true);
                }
            }
        } catch (Exception e) {
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * A popup reader keeps its last article apart from the edition's last page.
     */
    @Override
    protected String getPostLoadPageJumpNumKey() {
        return isPopupReader() ? super.getPostLoadPageJumpNumKey() + "_popup" : super.getPostLoadPageJumpNumKey();
    }

    @Override
    public void onCollectionObserved(ReaderEdition collection) {
        super.onCollectionObserved(collection);
        requestArticles();
    }

    /**
     * Fetches the edition's articles once, when it has a popup list. The list URL becomes the
     * options' additional URL, so OPEN_POPUP can tell while the list is still downloading.
     */
    protected void requestArticles() {
        final ReaderEdition edition = mPageCollection;
        if (isPopupReader() || mRequestingArticles || edition == null || edition.getArticles() != null || TextUtils.isEmpty(edition.getPopupListUrl())) {
            return;
        }
        mRequestingArticles = true;
        if (mContentOptions != null && TextUtils.isEmpty(mContentOptions.additionalUrl)) {
            mContentOptions.additionalUrl = edition.getPopupListUrl();
        }
        mReaderManager.getContentManager().getEditionArticlesOnly(edition, new IContentManager.IContentListener<PageCollection>() {
            @Override
            public void deliverContent(PageCollection content) {
                mRequestingArticles = false;
                if (content instanceof ReaderEdition && mPageCollection != null && mPageCollection.getId().equals(content.getId())) {
                    mPageCollection.setArticles(((ReaderEdition) content).getArticles());
                }
            }

            @Override
            public void failed(ContentException e) {
                mRequestingArticles = false;
                e.printStackTrace();
            }
        });
    }
}
