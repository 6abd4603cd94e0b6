package com.sollario.reader_sdk.component.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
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
     * An article opens as its popup (OPEN_POPUP with its id). Other media open their url in the
     * app that views it (browser, player...); without a url, or with no app to view it, they are
     * only logged.
     */
    public void loadMediaObject(MediaObject mediaObject) {
        if ("article".equals(mediaObject.getMediaType()) && !TextUtils.isEmpty(mediaObject.getId())) {
            Action action = new Action(Action.ActionName.OPEN_POPUP, TAG, Action.ActionParam.POPUP_ID, mediaObject.getId());
            ReaderManager.getInstance().getActionManager().notify(action);
            return;
        }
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
