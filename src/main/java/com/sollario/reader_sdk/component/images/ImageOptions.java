package com.sollario.reader_sdk.component.images;

import com.sollario.reader_sdk.component.content.ContentOptions;

/**
 * Options for loading an image into a view: the drawables shown while loading and on failure,
 * whether the memory cache and the stored (downloaded) copy are tried first, and whether the
 * bytes are encrypted.
 */
public class ImageOptions extends ContentOptions {

    public int placeholderResource = android.R.color.darker_gray;
    public int fallbackResource = android.R.color.background_dark;
    public boolean useMemCache = true;
    public boolean checkForDownloaded = true;
    public boolean isEncrypted;

    public ImageOptions() {
    }
}
