package com.sollario.reader_sdk.component.object.content;

import android.graphics.RectF;

/**
 * A tappable item laid over a page (from the page overlay data): its type, the id of the content
 * it opens (an article's popup id), the url it opens and its bounds on the page.
 */
public class MediaObject {

    private String mId;
    private String mMediaType;
    private String mUrl;
    private RectF mBounds;

    public String getId() {
        return mId;
    }

    public RectF getBounds() {
        return mBounds;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setBounds(RectF bounds) {
        mBounds = bounds;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
