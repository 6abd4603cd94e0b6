/*
 * Shows a popup article in a web view, loading a cached Article.html from disk when the device is
 * offline and the cache holds it, and otherwise the superclass URL. Scrolling down hides the
 * navigation bar, while scrolling up or overscrolling at the top shows it; each change is sent as
 * an action through the reader's action manager. Links with the infinity scheme go to the article
 * interaction listener, and web links open in an external viewer.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.fragment.WebViewFragment;
import com.sollario.utilities.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

public class PopupWebViewFragment extends WebViewFragment {

    private static final String TAG = "PS_" + PopupWebViewFragment.class.getSimpleName();
    public static final String ARGS_POPUP_CONTENT = "popupContent";
    public static final String ARGS_POPUP_CONTENT_DIR = "popupContentDir";

    protected String mArticleId;
    /**
     * Set after each navbar toggle so that scroll events are ignored until mScrollListener clears
     * it 2.5 seconds later.
     */
    protected boolean mBlockScrollEvents;


    protected ArrayList<String> mCacheFolder;

    private PopupPageFragment.ArticleInteractionListener mArticleInteractionListener;

    public PopupWebViewFragment() {
        mBlockScrollEvents = false;
    }

    /**
     * Posted on mHandler after each toggle to reopen scroll handling.
     */
    protected Runnable mScrollListener = () -> mBlockScrollEvents = false;

    /**
     * The path is built by plain concatenation, so the cache directory must end with a separator:
     * a directory /cache/ and article 42 give /cache/42/Article.html. Any exception yields false.
     */
    protected boolean checkArticleFolderExists() {
        try {
            if (!TextUtils.isEmpty(mCachePath) && !TextUtils.isEmpty(mArticleId)) {
                File file = new File(mCachePath + mArticleId + "/Article.html");
                return file.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public PopupPageFragment.ArticleInteractionListener getArticleInteractionListener() {
        return mArticleInteractionListener;
    }

    @Override
    protected void loadUrl() {
        try {
            // A null arguments bundle throws here and is caught below, and nothing is loaded.
            mArticleId = getArguments().getString(ARGS_POPUP_CONTENT);
            mCachePath = getArguments().getString(ARGS_POPUP_CONTENT_DIR);

            if (!NetworkUtils.isConnected(mReaderManager.getApplicationContext()) && checkArticleFolderExists()) {
                // WebView calls must run on the UI thread, so off the main thread the load is
                // posted to the view.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mWebView.loadUrl("file://" + mCachePath + mArticleId + "/Article.html");
                } else {
                    mWebView.post(() -> mWebView.loadUrl("file://" + mCachePath + mArticleId + "/Article.html"));
                }
            } else
                super.loadUrl();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        //At the top of the webview, pulling down to overscroll the page shows the toolbar/actionbar
        if (scrollY == 0 && mReaderManager != null) {
            Action action = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
            action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
            mReaderManager.getActionManager().notify(action);
        }
    }

    @Override
    protected void onWebViewScroll(int x, int y, int oldX, int oldY) {
        try {
            // Only one toggle fires per 2.5-second window, and scrolls in either direction are
            // ignored while blocked. Equal y values change nothing.
            if (mWebView != null && !mBlockScrollEvents) {
                if (y > oldY) {
                    //Down
                    mBlockScrollEvents = true;
                    if (mReaderManager != null) {
                        Action action = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                        mReaderManager.getActionManager().notify(action);
                        mHandler.postDelayed(mScrollListener, 2500l);
                    }

                } else if (y < oldY) {
                    //Up
                    mBlockScrollEvents = true;
                    if (mReaderManager != null) {
                        Action action = new Action(Action.ActionName.TOGGLE_NAVBAR_VISIBILITY, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        mReaderManager.getActionManager().notify(action);
                        mHandler.postDelayed(mScrollListener, 2500l);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for every infinity URL, even with an unknown host or no listener, so the web
     * view never navigates to it.
     */
    @Override
    protected boolean overrideUrl(WebView view, Uri url) {
        try {
            if ("infinity".equalsIgnoreCase(url.getScheme())) {
                String host = url.getHost();
                if ("share".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.share();
                    }
                } else if ("print".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.print();
                    }
                } else if ("texttospeech".equalsIgnoreCase(host)) {
                    if (mArticleInteractionListener != null) {
                        mArticleInteractionListener.textToSpeech();
                    }
                }
                return true;
            } else {
                // http and https links leave the popup and open through ACTION_VIEW. If starting
                // the activity throws, the catch falls through to the superclass handling.
                if (url.getScheme() != null && (url.getScheme().equalsIgnoreCase("http") || url.getScheme().equalsIgnoreCase("https"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.overrideUrl(view, url);
    }

    /**
     * The listener may be null, in which case each infinity host does nothing.
     */
    public void setArticleInteractionListener(PopupPageFragment.ArticleInteractionListener articleInteractionListener) {
        this.mArticleInteractionListener = articleInteractionListener;

    }


}
