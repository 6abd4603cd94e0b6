package com.sollario.reader_sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Shows a web page or an HTML string in a web view.
 * Arguments: "url" (page to load, or base URL of the HTML), "htmlContent" (HTML shown instead of
 * loading the url) and "disableRedirectPrompt" (open leaving links without asking).
 */
public class WebViewFragment extends BaseFragment {

    private static final String TAG = "PS_" + WebViewFragment.class.getSimpleName();
    public static final String ARGS_URL = "url";
    public static final String ARGS_HTML_CONTENT = "htmlContent";
    public static final String ARGS_DISABLE_REDIRECT_PROMPT = "disableRedirectPrompt";

    protected WebView mWebView;
    /** Folder of an offline copy of the page (set by subclasses) */
    protected String mCachePath;
    protected String mUrl;
    protected String mHtmlContent;
    protected boolean mDisableRedirectPrompt;

    /** Told once the web view exists, before anything is loaded into it */
    private LoadingCallback mWebViewLoadListener;
    /** Told when the page has finished loading or failed */
    private LoadingCallback mWebViewContentLoadListener;
    private boolean mLoadFailed;

    @Override
    public int getLayout() {
        return R.layout.ps_webview_fragment;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setWebViewLoadListener(LoadingCallback webViewLoadListener) {
        mWebViewLoadListener = webViewLoadListener;
    }

    public void setWebViewContentLoadListener(LoadingCallback webViewContentLoadListener) {
        mWebViewContentLoadListener = webViewContentLoadListener;
    }

    @Override
    public void setupArguments(Bundle arguments) {
        super.setupArguments(arguments);
        if (arguments != null) {
            mUrl = arguments.getString(ARGS_URL);
            mHtmlContent = arguments.getString(ARGS_HTML_CONTENT);
            mDisableRedirectPrompt = arguments.getBoolean(ARGS_DISABLE_REDIRECT_PROMPT, false);
        }
    }

    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
        try {
            // A subclass of WebView passes its scroll callbacks on to the hooks of this fragment.
            mWebView = new WebView(getActivity()) {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                    super.onScrollChanged(l, t, oldl, oldt);
                    onWebViewScroll(l, t, oldl, oldt);
                }

                @Override
                protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
                    WebViewFragment.this.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
                }
            };
            ((ViewGroup) rootView.findViewById(R.id.webViewFrame)).addView(mWebView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            // Offline copies are loaded with file:// URLs.
            settings.setAllowFileAccess(true);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return overrideUrl(view, request.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return overrideUrl(view, Uri.parse(url));
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mLoadFailed = false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    if (request.isForMainFrame() && mWebViewContentLoadListener != null) {
                        mLoadFailed = true;
                        mWebViewContentLoadListener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!mLoadFailed && mWebViewContentLoadListener != null) {
                        mWebViewContentLoadListener.loaded(false);
                    }
                }
            });

            adjustFontSize();

            // The load listener may add JavaScript interfaces, which only pages loaded afterwards
            // can see.
            if (mWebViewLoadListener != null) {
                mWebViewLoadListener.loaded(false);
            }
            loadUrl();
        } catch (Exception e) {
            e.printStackTrace();
            if (mWebViewLoadListener != null) {
                mWebViewLoadListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Shows the HTML content (relative links resolved against the url), or else loads the url.
     */
    protected void loadUrl() {
        if (mWebView == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mWebView.post(this::loadUrl);
            return;
        }
        if (!TextUtils.isEmpty(mHtmlContent)) {
            mWebView.loadDataWithBaseURL(mUrl, mHtmlContent, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Applies the saved popup font size ("user_preferences"/"popupfontsize", percent) as the text
     * zoom of the page.
     */
    public void adjustFontSize() {
        if (mWebView != null && usable()) {
            int defaultSize = getResources().getInteger(R.integer.fontadjuster_fontsize_default);
            int size = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getInt("popupfontsize", defaultSize);
            mWebView.post(() -> {
                if (mWebView != null) {
                    mWebView.getSettings().setTextZoom(size);
                }
            });
        }
    }

    /** Called when the page is pulled past one of its edges */
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    }

    /** Called when the page scrolls */
    protected void onWebViewScroll(int x, int y, int oldX, int oldY) {
    }

    /**
     * Local pages (file, data, about) load in the web view. Any other link opens in another app,
     * after asking the user unless "disableRedirectPrompt" was given.
     *
     * @return true when the web view must not load the url itself
     */
    protected boolean overrideUrl(WebView view, Uri url) {
        String scheme = url != null ? url.getScheme() : null;
        if (scheme == null || "file".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)) {
            return false;
        }
        if (mDisableRedirectPrompt) {
            openExternally(url);
        } else if (usable()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.webview_redirect_prompt)
                    .setPositiveButton(android.R.string.ok, (di, which) -> openExternally(url))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        return true;
    }

    private void openExternally(Uri url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
