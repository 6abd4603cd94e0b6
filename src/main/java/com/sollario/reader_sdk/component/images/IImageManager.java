package com.sollario.reader_sdk.component.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;

/**
 * Loads images from URLs (through the cache) into views, and drawables by name. Callers tag the
 * view with R.id.tag_imageUrl = url before loading.
 */
public interface IImageManager {

    void loadImage(ImageView iv, String url);

    void loadImage(ImageView iv, String url, IContentManager.IContentListener<ByteContent> imageContentListener);

    void loadImage(ImageView iv, String url, ImageOptions options);

    void loadImage(ImageView iv, String url, ImageOptions options, IContentManager.IContentListener<ByteContent> imageContentListener);

    void tint(ImageView imageView, int color);

    /** Fetches the image's bytes without showing them. */
    void downloadImage(Context context, String url, IContentManager.IContentListener<ByteContent> imageContentListener);

    /** A drawable of the app by name, or null. */
    Drawable getDrawable(Context context, String resName);

    /** A drawable of the app by name; a URL is fetched and handed to the listener instead. */
    Drawable getDrawable(Context context, String resName, IContentManager.IContentListener<ByteContent> fallbackListener);
}
