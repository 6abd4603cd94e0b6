package com.sollario.reader_sdk.component.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.component.object.content.MediaObject;

/**
 * Opens the media of a tapped page overlay.
 */
public class PSMediaLoader {
    private static final String TAG = "PS_" + PSMediaLoader.class.getSimpleName();

    private final Context mContext;

    public PSMediaLoader(Context context) {
        mContext = context;
    }

    /**
     * Opens the media's url in the app that views it (browser, player...), whatever its type; a
     * media object without a url, or with no app to view it, is only logged.
     */
    public void loadMediaObject(MediaObject mediaObject) {
        String url = mediaObject.getUrl();
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "media without url: " + mediaObject.getMediaType());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + url);
        }
    }
}
