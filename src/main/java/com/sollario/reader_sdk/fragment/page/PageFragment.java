/*
 * Base fragment that loads one reader page group and its content, reports the outcome to a load
 * listener, and shows a progress bar or an error card. Loading starts in loadContent(listener),
 * which checks the unique id and handler. It then reuses the group in mContent or fetches one by
 * mContentId from the database through loadPage and getPage. getPageContent returns the page's
 * cached content or asks the content manager for it, and loadPageContent merges that content into
 * mContent, saves the page when needed and hands mContent to the caller. Failures go to
 * onPageLoadFailed, which notifies the listener and shows the error card; view changes are posted
 * to mUIHandler.
 */
package com.sollario.reader_sdk.fragment.page;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager.IContentListener;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ContentException.Reason;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.fragment.ActionContentFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;

public abstract class PageFragment extends ActionContentFragment<PageGroup>
{
    /**
     * Log and error tag passed to every ContentException built here, e.g. "PS_PageFragment".
     */
    private final static String TAG = "PS_" + PageFragment.class.getSimpleName();

    private ProgressBar mProgressBar;
    /**
     * Removed from mHandler in onDestroy so a pending post of it does not run after the fragment
     * is gone.
     */
    private Runnable mPageRunnable;
    /**
     * Receives failed() and loaded() callbacks; loadContent replaces it with
     * ReaderManager.sReaderLoadListener on each valid load, and onDestroy clears it.
     */
    private ReaderLoadListener mLoadListener;

    protected FrameLayout mErrorContainer;
    protected ErrorCardVH mErrorCardVH;

    /**
     * Set from outside the fragment; when present, checkValidUniqueId compares its current id with
     * this fragment's id before any load.
     */
    public Listener_UniqueIdChecker mUniqueIdChecker;

    public PageFragment()
    {
        super();
    }

    protected boolean checkValidUniqueId()
    {
        // Defaults to valid, so a missing checker, an empty id on either side, or any exception
        // thrown while reading the ids lets the load proceed. It is invalid only when both ids are
        // non-empty and differ ignoring case: "Abc" against "abc" passes, "abc" against "abd"
        // fails.
        boolean valid = true;

        try
        {
            if(mUniqueIdChecker != null)
            {
                String checkId = mUniqueIdChecker.getCurrentUniqueId();
                String id = getUniqueId();

                if(!TextUtils.isEmpty(checkId) && !TextUtils.isEmpty(id))
                {
                    if(!checkId.equalsIgnoreCase(id))
                    {
                        valid = false;
                    }
                }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Hook for subclasses to supply their own error card holder; setupViews calls it once, passing
     * the error container and the refresh and dismiss handlers.
     */
    protected ErrorCardVH createErrorCardVH(final ViewGroup parent, final View.OnClickListener refreshListener, final View.OnClickListener dismissListener)
    {
        return new ErrorCardVH(parent, refreshListener, dismissListener);
    }

    public abstract String getContentEndpoint(final BaseContent content);

    @Override
    public abstract String getPageType();

    /**
     * Returns only the path part of the joined Uri, so any scheme or authority in basePath is
     * dropped; for basePath "/data/pages" and path "p1/index.html" the result is
     * "/data/pages/p1/index.html".
     */
    public String getFullPath(String basePath, String path)
    {
        return Uri.withAppendedPath(Uri.parse(basePath), path).getPath();
    }

    @Override
    protected String getItemId()
    {
        if(mContent != null)
        {
            IContent left = mContent.getLeft();

            if(left != null)
            {
                String leftId = left.getId();

                if(mContent.hasBoth())
                {
                    IContent right = mContent.getRight();

                    return right != null ? PSUtils.insertSeparator(leftId,right.getId()) : leftId;
                }
            }
        }

        return super.getItemId();
    }

    public ReaderLoadListener getLoadListener()
    {
        return mLoadListener;
    }

    public void getPage(String pageId, final IContentListener<PageGroup> pageListener)
    {
        // When usable() is false nothing happens and neither callback runs; an exception thrown
        // while starting the query goes to onPageLoadFailed, not to pageListener.
        try
        {
            if(usable())
            {
                ContentOptions contentOptions = new ContentOptions();
                contentOptions.pageType = getPageType();
                contentOptions.pageId = pageId;

                mReaderManager.getContentManager().getPageFromDb(getUniqueId(), contentOptions, new IContentListener<BaseReaderPage>()
                {
                    @Override
                    public void failed(final ContentException e)
                    {
                        if(pageListener != null)
                        {
                            pageListener.failed(e);
                        }
                    }

                    @Override
                    public void deliverContent(final BaseReaderPage page)
                    {
                        // A null page from the database counts as a failure with INVALID_ARTICLES,
                        // so the caller's deliverContent only ever receives a non-null group.
                        if(page != null)
                        {
                            PageGroup pageGroup = new PageGroup(page);

                            if(pageListener != null)
                            {
                                pageListener.deliverContent(pageGroup);
                            }
                        } else
                        {
                            if(pageListener != null)
                            {
                                pageListener.failed(new ContentException(Reason.INVALID_ARTICLES, TAG));
                            }
                        }
                    }
                });
            }
        } catch(Exception e)
        {
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e));
        }
    }

    public void getPageContent(final PageGroup pageGroup, final IContentListener<SimpleContent<?>> pageContentListener)
    {
        try
        {
            BaseReaderPage readerPage = pageGroup.getPage();

            if(readerPage != null)
            {
                final SimpleContent<?> pageContent = readerPage.getPageContent();

                // Forwards both outcomes to pageContentListener and tolerates a null one; it is
                // passed to the content manager only when the page has no content yet.
                IContentListener contentListener = new IContentListener<SimpleContent<?>>()
                {
                    @Override
                    public void deliverContent(final SimpleContent<?> content)
                    {
                        if(pageContentListener != null)
                        {
                            pageContentListener.deliverContent(content);
                        }
                    }

                    @Override
                    public void failed(final ContentException e)
                    {
                        if(pageContentListener != null)
                        {
                            pageContentListener.failed(e);
                        }
                    }
                };

                // Cached content is delivered synchronously on the caller's thread; fetched
                // content arrives whenever the content manager calls back.
                if(pageContent == null)
                {
                    //No content found, get content
                    mReaderManager.getContentManager().getPageContent(pageGroup.getPage(), getPageType(), contentListener);
                } else
                {
                    //Content found, deliver content
                    if(pageContentListener != null)
                    {
                        pageContentListener.deliverContent(pageContent);
                    }
                }
            } else
            {
                // A group without a page is reported through onPageLoadFailed and the error card,
                // and pageContentListener is never called.
                onPageLoadFailed(new ContentException(Reason.INVALID_PAGES, TAG));
            }
        } catch(Exception e)
        {
            onPageLoadFailed(e);
        }
    }

    protected void hideErrorCard()
    {
        try
        {
            // The runnable checks usable() again because the fragment's state can change between
            // posting and running.
            if(usable() && mUIHandler != null)
            {
                mUIHandler.post(() ->
                {
                    if(usable())
                    {
                        if(mErrorContainer != null && mErrorContainer.getVisibility() != View.GONE)
                        {
                            mErrorContainer.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void hideProgressBar()
    {
        try
        {
            // Unlike hideErrorCard, the posted runnable only checks mProgressBar for null;
            // onDestroy sets it to null, so a runnable that runs after destruction does nothing.
            if(usable() && mUIHandler != null)
            {
                mUIHandler.post(() ->
                {
                    if(mProgressBar != null)
                    {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        } catch(Exception e)
        {
            // Passes false so that a failure while hiding the progress bar does not also show the
            // error card.
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e), false);
        }
    }

    @Override
    public abstract void loadContent();

    protected abstract String getUniqueId();

    /**
     * The progress bar is shown first and, in this class, is hidden only through
     * onPageContentLoaded; a failed load leaves it visible under the error card. A null mHandler
     * or a unique id that no longer matches the checker stops the load with INVALID_PAGES.
     */
    protected void loadContent(final IContentListener<PageGroup> contentListener)
    {
        try
        {
            showProgressBar();

            boolean isValidRequest = checkValidUniqueId();

            if(mHandler == null || !isValidRequest)
            {
                onPageLoadFailed(new ContentException(Reason.INVALID_PAGES,TAG));
            } else
            {
                setLoadListener(ReaderManager.sReaderLoadListener);

                // A group already held in mContent is reused without a database lookup, so a
                // reload after update() or a refresh works on the same group.
                if(mContent != null)
                {
                    loadPageContent(mContent, contentListener);
                } else if(!TextUtils.isEmpty(mContentId))
                {
                    // The fetched group is stored in mContent before its content loads, because
                    // loadPageContent merges the content into mContent, not into its argument. A
                    // failure here reaches only onPageLoadFailed, never contentListener.
                    loadPage(mContentId,new IContentListener<PageGroup>()
                    {
                        @Override
                        public void failed(final ContentException e)
                        {
                            onPageLoadFailed(e);
                        }

                        @Override
                        public void deliverContent(final PageGroup pageGroup)
                        {
                            if(pageGroup != null)
                            {
                                mContent = pageGroup;

                                loadPageContent(mContent, contentListener);
                            } else
                            {
                                onPageLoadFailed(new ContentException(Reason.INVALID_PAGES,TAG));
                            }
                        }
                    });
                } else
                {
                    onPageLoadFailed(new ContentException(Reason.INVALID_PAGES,TAG));
                }
            }
        } catch(Exception e)
        {
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e));
        }
    }

    public void loadPage(String pageId, final IContentListener<PageGroup> pageListener)
    {
        try
        {
            // An empty id starts no query, and neither callback of pageListener runs.
            if(!TextUtils.isEmpty(pageId))
            {
                getPage(pageId, new IContentListener<PageGroup>()
                {
                    @Override
                    public void deliverContent(final PageGroup pageGroup)
                    {
                        if(pageListener != null)
                        {
                            pageListener.deliverContent(pageGroup);
                        }
                    }

                    @Override
                    public void failed(final ContentException e)
                    {
                        if(pageListener != null)
                        {
                            pageListener.failed(e);
                        }
                    }
                });
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadPageContent(PageGroup pageGroup, final IContentListener<PageGroup> contentListener)
    {
        try
        {
            // The instanceof test is false for null, so a null group is reported as INVALID_PAGES.
            if(pageGroup instanceof PageGroup)
            {
                getPageContent(pageGroup, new IContentListener<SimpleContent<?>>()
                {
                    @Override
                    public void deliverContent(final SimpleContent<?> content)
                    {
                        try
                        {
                            if(content != null && mContent != null)
                            {
                                // addContent reports whether the group changed enough to need
                                // saving; only then is the page written back to the database, with
                                // no callback for the insert.
                                boolean saveToDb = mContent.addContent(content);

                                if(saveToDb)
                                {
                                    BaseReaderPage articlePage = mContent.getPage();
                                    mReaderManager.getContentManager().insertPage(articlePage,null);
                                }

                                if(contentListener != null)
                                {
                                    contentListener.deliverContent(mContent);
                                }
                            } else
                            {
                                // Content arriving while mContent is null, or null content, is
                                // reported as UNKNOWN, and contentListener is not called.
                                onPageLoadFailed(new ContentException(Reason.UNKNOWN, TAG));
                            }
                        } catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(final ContentException e)
                    {
                        onPageLoadFailed(e);
                    }
                });
            } else
            {
                onPageLoadFailed(new ContentException(Reason.INVALID_PAGES, TAG));
            }
        } catch(Exception e)
        {
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e));
        }
    }

    public abstract void loadPageContent(File container);

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Every time the activity is created, loading starts through the subclass's loadContent().
        super.onActivityCreated(savedInstanceState);

        try
        {
            loadContent();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            if(mErrorCardVH != null)
            {
                mErrorCardVH.onConfigurationChanged(newConfig);
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        // Listener and progress bar references are cleared before super.onDestroy so that late
        // callbacks and posted runnables see null.
        try
        {
            mHandler.removeCallbacks(mPageRunnable);
            setLoadListener(null);

            mProgressBar = null;
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    protected void onErrorCardDismissed(View v)
    {
        try
        {
            // Hides the error card only; it does not retry the load.
            if(usable())
            {
                hideErrorCard();
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void onErrorCardRefreshed(View v)
    {
        try
        {
            // The refresh button of the error card restarts the whole load, including the unique
            // id check.
            loadContent();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void onErrorCardTapped(View v)
    {
        //Do nothing
    }

    public void onPageContentLoaded(IContent content)
    {
        hideProgressBar();
    }

    public void onPageLoadFailed(ContentException e)
    {
        // Defaults to showing the error card.
        onPageLoadFailed(e, true);
    }

    public void onPageLoadFailed(ContentException e, boolean showErrorCard)
    {
        try
        {
            // A null exception is replaced by an UNKNOWN one, so the listener never receives null
            // from this path.
            ContentException error = e != null ? e : new ContentException(Reason.UNKNOWN, TAG);

            if(mLoadListener != null)
            {
                mLoadListener.failed(error);
            }

            if(showErrorCard)
            {
                showErrorCard();
            }
        } catch(Exception e1)
        {
            if(mLoadListener != null)
            {
                mLoadListener.failed(e);
                mLoadListener.failed(new ContentException(Reason.UNKNOWN, TAG, e1));
            }
        }
    }


    public void onPageLoadFailed()
    {
        // With a null argument Java picks the ContentException overload as the more specific one,
        // so this ends up reporting UNKNOWN and showing the error card.
        onPageLoadFailed(null);
    }

    public void onPageLoadFailed(Exception e)
    {
        // Wraps any exception, a ContentException included, as Reason.EXCEPTION with this tag and
        // shows the error card.
        e.printStackTrace();
        onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e));
    }

    public void onReaderLoaded()
    {
        if(mLoadListener != null)
        {
            mLoadListener.loaded();
        }
    }

    public void printPage()
    {
        try
        {
            // A missing group or page is reported as INVALID_PAGES; the page content handed to the
            // subclass can itself still be null.
            if(mContent != null)
            {
                if(mContent.getPage() != null)
                {
                    printPage(mContent.getPage().getPageContent());
                } else
                {
                    onPageLoadFailed(new ContentException(Reason.INVALID_PAGES));
                }
            } else
            {
                onPageLoadFailed(new ContentException(Reason.INVALID_PAGES));
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public abstract void printPage(final SimpleContent<?> content);

    public void setLoadListener(ReaderLoadListener loadListener)
    {
        this.mLoadListener = loadListener;
    }

    @Override
    public void setupViews(final View view)
    {
        super.setupViews(view);

        try
        {
            // Both views are optional in the layout; without an error container no error card
            // holder is created, and mErrorCardVH stays null.
            mProgressBar = view.findViewById(R.id.progress_bar);
            mErrorContainer = view.findViewById(R.id.error_container);

            if(mErrorContainer != null)
            {
                // Taps on the container go to onErrorCardTapped, which does nothing here, while
                // the refresh and dismiss buttons of the card reload or hide it.
                mErrorContainer.setOnClickListener(this::onErrorCardTapped);

                View.OnClickListener refreshListener = this::onErrorCardRefreshed;
                View.OnClickListener dismissListener = this::onErrorCardDismissed;
                mErrorCardVH = createErrorCardVH(mErrorContainer, refreshListener, dismissListener);
                mErrorCardVH.setupErrorCard();
            }

            // Shown as soon as the views exist, before loadContent runs from onActivityCreated.
            showProgressBar();
        } catch(Exception e)
        {
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e));
        }
    }

    public void sharePage()
    {
        try
        {
            // Same guards as printPage, but the subclass receives the whole group rather than the
            // page content.
            if(mContent != null)
            {
                if(mContent.getPage() != null)
                {
                    sharePage(mContent);
                } else
                {
                    onPageLoadFailed(new ContentException(Reason.INVALID_PAGES));
                }
            } else
            {
                onPageLoadFailed(new ContentException(Reason.INVALID_PAGES));
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public abstract void sharePage(PageGroup pageGroup);

    protected void showErrorCard()
    {
        try
        {
            // The second usable() check inside the runnable keeps the card from being shown on a
            // fragment that stopped being usable after the post.
            if(usable() && mUIHandler != null)
            {
                mUIHandler.post(() ->
                {
                    if(usable())
                    {
                        if(mErrorContainer != null && mErrorContainer.getVisibility() != View.VISIBLE)
                        {
                            mErrorContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void showProgressBar()
    {
        try
        {
            // Unlike the other view helpers, it posts without checking usable(); the runnable
            // relies only on the null check of mProgressBar.
            if(mUIHandler != null)
            {
                mUIHandler.post(() ->
                {
                    if(mProgressBar != null)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch(Exception e)
        {
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e), false);
        }
    }

    public void updateOrientation()
    {
        try
        {
            int newOrient = getResources().getConfiguration().orientation;
        } catch(Exception e)
        {
            onPageLoadFailed(new ContentException(Reason.EXCEPTION, TAG, e), false);
        }
    }

    @Override
    public boolean update(PageGroup pageGroup)
    {
        // The superclass decides whether the group changed; only then is the orientation read and
        // the full load repeated.
        boolean updated = super.update(pageGroup);

        if(updated)
        {
            updateOrientation();
            loadContent();
        }

        return updated;
    }

    /**
     * Supplies the id that checkValidUniqueId compares with getUniqueId() before each load.
     */
    public interface Listener_UniqueIdChecker
    {
        String getCurrentUniqueId();
    }
}
