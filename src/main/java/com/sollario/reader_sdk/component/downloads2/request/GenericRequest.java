package com.sollario.reader_sdk.component.downloads2.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the downloads manager's Volley requests. Volley's own cache is not used (the app keeps
 * its cache in CacheDatabase and its files); a known etag makes the request conditional, and a
 * 304 answer then means the cached copy is still good.
 */
public abstract class GenericRequest<T> extends Request<T> {
    private static final String TAG = "PS_" + GenericRequest.class.getSimpleName();

    private String mEtag;

    /**
     * @param method  a Volley Request.Method (0 = GET).
     * @param timeout the socket timeout in ms; 0 or less keeps Volley's default.
     */
    public GenericRequest(int method, String url, int timeout, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setShouldCache(false);
        if (timeout > 0) {
            setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (mEtag != null) {
            headers.put("If-None-Match", mEtag);
        }
        return headers;
    }

    /**
     * Logs a step of this request in debug builds.
     */
    public void debug(String message) {
        if (PSUtils.isDebug()) {
            Log.d(TAG, message + " (" + getUrl() + ")");
        }
    }
}
