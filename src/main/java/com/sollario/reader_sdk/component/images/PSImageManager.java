/*
 * Loads images into ImageViews and fetches raw image bytes, running the lookup work on a private
 * background HandlerThread and the view updates on the main thread. A view load posts to the
 * background handler, checks that the view's R.id.tag_imageUrl tag equals the url, and shows the
 * placeholder. It then takes the image from the bitmap LruCache if allowed, from the cache
 * manager, from the content manager, or from a drawable resource named by the url, in that order.
 * Bytes, bitmaps and drawables all go through the private loadImage overload. That overload may
 * decrypt the bytes, sizes them to the screen, builds a Glide request and posts it to the UI
 * handler, checking the tag again there. downloadImage uses the same cache and fetch order but
 * hands back bytes without touching a view.
 */
package com.sollario.reader_sdk.component.images;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.glide.GlideApp;
import com.sollario.reader_sdk.component.images.glide.GlideRequest;
import com.sollario.reader_sdk.component.images.glide.GlideRequests;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.io.ByteArrayOutputStream;

public class PSImageManager implements IImageManager {

    private static final String TAG = "PS_" + PSImageManager.class.getSimpleName();

    /**
     * Used only to resolve the placeholder and fallback drawables, so those lookups do not depend
     * on the view's context.
     */
    private final Application mApplication;
    /**
     * mHandler runs on the dedicated HandlerThread and carries all lookup and decode-bounds work;
     * mUiHandler posts to the main looper, which every view change here goes through.
     */
    private final Handler mHandler, mUiHandler;
    /**
     * Bitmaps keyed by the url they were loaded from, with sizes counted in kilobytes as defined
     * by sizeOf below.
     */
    private final LruCache<String, Bitmap> mMemCache;
    /**
     * Index 0 is the width and index 1 the height, as the fit arithmetic in the private loadImage
     * reads them; stays null if the setup in the constructor throws.
     */
    private int[] mScreenSize;
    private ReaderManager mReaderManager;
    /**
     * Turns off Glide's disk and memory caches and asks for immediate priority, so any reuse of an
     * image comes only from mMemCache and the cache manager; every Glide request here starts from
     * these defaults.
     */
    private RequestOptions mDefaultRequestOptions;

    public PSImageManager(Application application) {
        mApplication = application;

        // start() must come before getLooper(), which waits until the new thread has created its
        // looper.
        HandlerThread thread = new HandlerThread(PSImageManager.class.getSimpleName() + application.getPackageName());
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper);
        mUiHandler = new Handler(Looper.getMainLooper());

        // maxMemory is in bytes, so dividing by 1024 gives kilobytes and by 8 gives one eighth of
        // the heap; for a 256 MB heap that is 262144 / 8 = 32768 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemCache = new LruCache<String, Bitmap>(cacheSize) {
            // Returns kilobytes to match the capacity unit; for example, a 512x512 ARGB_8888
            // bitmap is 1048576 bytes, which counts as 1024.
            protected int sizeOf(String data, Bitmap bitmap) {
                try {
                    int kbytes = bitmap.getByteCount() / 1024;
                    // Bitmaps under 1 KB count as 1 rather than 0, so that each entry uses some of
                    // the capacity.
                    return (kbytes == 0) ? 1 : kbytes;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };
        // An exception here is only printed, which leaves mScreenSize, mReaderManager or
        // mDefaultRequestOptions null for the rest of this object's life.
        try {
            mScreenSize = DeviceUtils.getScreenSize(application);
            mReaderManager = ReaderManager.getInstance();
            mDefaultRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.IMMEDIATE)
                    .skipMemoryCache(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates with a fresh default ImageOptions and no listener to the four-argument form.
     */
    @Override
    public void loadImage(final ImageView iv, String url) {
        loadImage(iv, url, new ImageOptions());
    }

    @Override
    public void loadImage(final ImageView iv, String url, IContentManager.IContentListener<ByteContent> imageContentListener) {
        loadImage(iv, url, new ImageOptions(), imageContentListener);
    }

    /**
     * Same as the four-argument form with no listener, so the outcome is reported to no one.
     */
    @Override
    public void loadImage(final ImageView iv, final String url, final ImageOptions options) {
        loadImage(iv, url, options, null);
    }

    /**
     * Returns at once after posting the work to mHandler, and the outcome reaches
     * imageContentListener later through fallbackListener. If the view's tag does not equal the
     * url when the background step runs, nothing is loaded and the listener gets no callback at
     * all. A null options throws on the calling thread and is reported at once as EXCEPTION.
     */
    @Override
    public void loadImage(final ImageView iv, final String url, final ImageOptions options, final IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            // These per-call options are applied on top of mDefaultRequestOptions in the private
            // loadImage, so Glide itself shows the fallback resource when a request fails or has a
            // null model.
            final RequestOptions requestOptions = new RequestOptions()
                    .placeholder(options.placeholderResource)
                    .fallback(options.fallbackResource)
                    .error(options.fallbackResource);
            // Both drawables are resolved once here and captured by the callbacks below. Either
            // can be null, and then that step shows nothing.
            final Drawable placeholderDrawable = ContextCompat.getDrawable(mApplication, options.placeholderResource);
            final Drawable fallbackDrawable = ContextCompat.getDrawable(mApplication, options.fallbackResource);
            // On failure, show the fallback drawable before passing the error on
            final IContentManager.IContentListener<ByteContent> fallbackListener = new IContentManager.IContentListener<ByteContent>() {

                @Override
                public void deliverContent(ByteContent content) {
                    if (imageContentListener != null) {
                        imageContentListener.deliverContent(content);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    // Passes the fallback drawable as the model with no listener, so this display
                    // reports nothing further. It still goes through the tag check, and a null
                    // fallbackDrawable matches no model type, so no request is made.
                    PSImageManager.this.loadImage(iv, url, requestOptions, options, fallbackDrawable, null);
                    if (imageContentListener != null) {
                        imageContentListener.failed(e);
                    }
                }
            };
            // Everything in this runnable runs on the background thread; an exception anywhere in
            // it is reported as EXCEPTION through fallbackListener, which also shows the fallback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A tag mismatch drops the whole request silently, which is how a recycled
                        // view that has been retagged ignores an older load.
                        if (checkTag(iv, url)) {
                            // The placeholder goes through Glide as a Drawable model, and the real
                            // image later replaces it on the same view.
                            if (placeholderDrawable != null) {
                                loadImage(iv, url, requestOptions, options, placeholderDrawable, null);
                            }
                            Bitmap bitmap = null;
                            if (options.useMemCache) {
                                bitmap = getBitmapFromMemCache(url);
                            }
                            if (bitmap == null) {
                                // Receives bytes from the cache manager or the content manager and
                                // hands them to Glide; every failure branch here ends in
                                // fallbackListener.failed, which shows the fallback and passes the
                                // error to the caller.
                                IContentManager.IContentListener<ByteContent> contentListener = new IContentManager.IContentListener<ByteContent>() {

                                    @Override
                                    public void deliverContent(final ByteContent content) {
                                        try {
                                            if (content != null) {
                                                byte[] bytes = content.getContent();
                                                if (bytes != null) {
                                                    // Runs when Glide finishes or fails decoding the
                                                    // bytes, so the caller hears about success only
                                                    // after the image has really decoded.
                                                    RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {

                                                        @Override
                                                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                            try {
                                                                if (fallbackListener != null) {
                                                                    fallbackListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                            // Returning false lets Glide go on to its own
                                                            // failure handling on the target, which shows the
                                                            // error drawable set in requestOptions.
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                            try {
                                                                if (target instanceof ViewTarget) {
                                                                    ViewTarget viewTarget = (ViewTarget) target;
                                                                    // The bitmap is cached under the url it was loaded
                                                                    // from, even if the view was retagged while the bytes
                                                                    // were loading. Content is delivered only when the
                                                                    // view's tag is a non-empty string.
                                                                    Object tag = viewTarget.getView().getTag(R.id.tag_imageUrl);
                                                                    if (tag != null) {
                                                                        String tagStr = (String) tag;
                                                                        if (!TextUtils.isEmpty(tagStr)) {
                                                                            if (options.useMemCache) {
                                                                                // addToMemCache keeps an existing entry, so only the
                                                                                // first bitmap stored for a url stays cached.
                                                                                addToMemCache(url, Bitmap.createBitmap(resource));
                                                                            }
                                                                            if (fallbackListener != null) {
                                                                                fallbackListener.deliverContent(content);
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Returning false lets Glide set the bitmap on the
                                                            // view and run the fade-in transition.
                                                            return false;
                                                        }
                                                    };
                                                    // The bytes go to the private overload, which
                                                    // decrypts them when options.isEncrypted is set and
                                                    // sizes them to the screen before Glide decodes
                                                    // them.
                                                    loadImage(iv, url, requestOptions, options, bytes, requestListener);
                                                } else {
                                                    // Content with null bytes counts as an invalid
                                                    // image, the same as null content below.
                                                    if (fallbackListener != null) {
                                                        fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                                    }
                                                }
                                            } else {
                                                if (fallbackListener != null) {
                                                    fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                                }
                                            }
                                        } catch (Exception exception) {
                                            // An exception while handing the bytes to Glide is
                                            // reported as UNKNOWN, without the original exception
                                            // attached.
                                            exception.printStackTrace();
                                            if (fallbackListener != null) {
                                                fallbackListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                            }
                                        }
                                    }

                                    @Override
                                    public void failed(ContentException e) {
                                        try {
                                            if (fallbackDrawable != null) {
                                                mUiHandler.post(() -> {
                                                    if (iv != null) {
                                                        iv.setImageDrawable(fallbackDrawable);
                                                    }
                                                });
                                            }
                                            Log.e(TAG, "Failed to load image: " + url);
                                            if (fallbackListener != null) {
                                                fallbackListener.failed(e);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                };
                                // A url that fails this check is treated as the name of a drawable
                                // resource in the view's package, handled in the else branch
                                // below.
                                if (PSUtils.isValidUrl(url)) {
                                    // With checkForDownloaded, the cache manager is asked first;
                                    // whenever it gives no usable bytes, the request falls through
                                    // to the content manager.
                                    if (options.checkForDownloaded) {
                                        ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                                            @Override
                                            public void success(CachedObject cachedObject) {
                                                if (cachedObject != null) {
                                                    try {
                                                        // A cached object is used when it has not expired,
                                                        // or when it came from a zip whether or not it has
                                                        // expired; an expired object not from a zip is
                                                        // fetched again.
                                                        if (!cachedObject.isExpired() || cachedObject.isFromZip()) {
                                                            cachedObject.setIsFromCache(true);
                                                            // In-memory data is tried before the disk copy at
                                                            // getDirPath. If the disk read also returns null,
                                                            // control drops out of the if and reaches the fetch
                                                            // below.
                                                            if (cachedObject.data != null) {
                                                                ByteContent byteContent = new ByteContent(cachedObject);
                                                                contentListener.deliverContent(byteContent);
                                                                return;
                                                            } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                                cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                                                if (cachedObject.data != null) {
                                                                    ByteContent byteContent = new ByteContent(cachedObject);
                                                                    contentListener.deliverContent(byteContent);
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // Each fetch builds its ContentOptions from the same
                                                // ImageOptions.
                                                mReaderManager.getContentManager().getImage(url, new ContentOptions(options), contentListener);
                                            }

                                            @Override
                                            public void failure(String errorMessage) {
                                                mReaderManager.getContentManager().getImage(url, new ContentOptions(options), contentListener);
                                            }
                                        };
                                        mReaderManager.getCacheManager().getCachedObjectByUrl(url, cacheListener);
                                    } else {
                                        mReaderManager.getContentManager().getImage(url, new ContentOptions(options), contentListener);
                                    }
                                } else {
                                    // getDrawable gets a null listener, so a missing resource is
                                    // reported once, below as INVALID_IMAGE, rather than also
                                    // inside getDrawable.
                                    Drawable drawable = getDrawable(iv.getContext(), url, null);
                                    if (drawable != null) {
                                        loadImage(iv, url, requestOptions, options, drawable, new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                if (fallbackListener != null) {
                                                    fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG, e));
                                                }
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                if (fallbackListener != null) {
                                                    // Success on the drawable and memory-cache paths
                                                    // delivers null content, because no bytes exist
                                                    // there; the caller's listener must accept null on
                                                    // success.
                                                    fallbackListener.deliverContent(null);
                                                }
                                                return false;
                                            }
                                        });
                                    } else if (fallbackListener != null) {
                                        fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                    }
                                }
                            } else {
                                //Immediately deliver bitmap from memCache
                                loadImage(iv, url, requestOptions, options, bitmap, new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        if (fallbackListener != null) {
                                            fallbackListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        if (fallbackListener != null) {
                                            fallbackListener.deliverContent(null);
                                        }
                                        return false;
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // This catch covers exceptions thrown directly in the background step.
                        // Exceptions inside the nested callbacks are handled by their own catches.
                        e.printStackTrace();
                        if (fallbackListener != null) {
                            fallbackListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions raised before the post reach here, for example resolving the
            // drawables. They are reported straight to the caller's listener, with no fallback
            // shown.
            e.printStackTrace();
            if (imageContentListener != null) {
                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    @Override
    public void tint(ImageView imageView, int color) {
    }

    /**
     * Fetches image bytes for url without a view, using default ImageOptions, and reports only
     * through imageContentListener. The lookup order matches loadImage, but there is no Glide
     * step, no decryption and no resource-name lookup.
     */
    @Override
    public void downloadImage(Context context, String url, IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            final ImageOptions options = new ImageOptions();
            Drawable fallbackDrawable = ContextCompat.getDrawable(mApplication, options.fallbackResource);
            IContentManager.IContentListener<ByteContent> contentListener = new IContentManager.IContentListener<ByteContent>() {

                @Override
                public void deliverContent(final ByteContent content) {
                    if (imageContentListener != null) {
                        imageContentListener.deliverContent(content);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    if (imageContentListener != null) {
                        imageContentListener.failed(e);
                    }
                }
            };
            // The lookup runs on the background thread; the listener is called from there or from
            // whatever thread the managers use for their own callbacks.
            mHandler.post(() -> {
                try {
                    // The memory cache is consulted only if the default ImageOptions enables
                    // useMemCache.
                    Bitmap bitmap = null;
                    if (options.useMemCache) {
                        bitmap = getBitmapFromMemCache(url);
                    }
                    if (bitmap == null) {
                        // Passes content on only when both the content and its bytes are non-null;
                        // otherwise the caller gets INVALID_IMAGE.
                        IContentManager.IContentListener<ByteContent> byteListener = new IContentManager.IContentListener<ByteContent>() {

                            @Override
                            public void deliverContent(final ByteContent content) {
                                try {
                                    if (content != null) {
                                        if (content.getContent() != null) {
                                            if (imageContentListener != null) {
                                                imageContentListener.deliverContent(content);
                                            }
                                        } else {
                                            if (imageContentListener != null) {
                                                imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                            }
                                        }
                                    } else {
                                        if (imageContentListener != null) {
                                            imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                        }
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    if (imageContentListener != null) {
                                        imageContentListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                    }
                                }
                            }

                            @Override
                            public void failed(ContentException e) {
                                try {
                                    // The failure is logged with its url and the error passed on
                                    // unchanged.
                                    Log.e(TAG, "Failed to load image: " + url);
                                    if (imageContentListener != null) {
                                        imageContentListener.failed(e);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        if (PSUtils.isValidUrl(url)) {
                            if (options.checkForDownloaded) {
                                ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                                    @Override
                                    public void success(CachedObject cachedObject) {
                                        if (cachedObject != null) {
                                            try {
                                                // Same freshness rule as in loadImage: an object
                                                // from a zip is used even when it has expired.
                                                if (!cachedObject.isExpired() || cachedObject.isFromZip()) {
                                                    cachedObject.setIsFromCache(true);
                                                    if (cachedObject.data != null) {
                                                        ByteContent byteContent = new ByteContent(cachedObject);
                                                        byteListener.deliverContent(byteContent);
                                                        return;
                                                    } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                        cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                                        if (cachedObject.data != null) {
                                                            ByteContent byteContent = new ByteContent(cachedObject);
                                                            byteListener.deliverContent(byteContent);
                                                            return;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // The request ends with this failure; the fetch
                                                // below is not started.
                                                if (imageContentListener != null) {
                                                    imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                                }
                                                return;
                                            }
                                        }
                                        mReaderManager.getContentManager().getImage(url, new ContentOptions(options), byteListener);
                                    }

                                    @Override
                                    public void failure(String errorMessage) {
                                        // A failed lookup falls back to fetching through the
                                        // content manager, as in loadImage.
                                        mReaderManager.getContentManager().getImage(url, new ContentOptions(options), byteListener);
                                    }
                                };
                                mReaderManager.getCacheManager().getCachedObjectByUrl(url, cacheListener);
                            } else {
                                mReaderManager.getContentManager().getImage(url, new ContentOptions(options), byteListener);
                            }
                        } else if (imageContentListener != null) {
                            imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, new Exception("Empty Image URL")));
                        }
                    } else {
                        // Deliver the bitmap from memCache as PNG bytes
                        try {
                            // A cached bitmap is encoded again as PNG, which is lossless and so
                            // ignores the quality value of 100. The delivered ByteContent carries
                            // only these bytes, with none of the cache metadata.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] bytes = stream.toByteArray();
                            ByteContent content = new ByteContent();
                            content.setContent(bytes);
                            if (imageContentListener != null) {
                                imageContentListener.deliverContent(content);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (imageContentListener != null) {
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (imageContentListener != null) {
                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }
            });
        } catch (Exception e) {
            // An exception before the post is only printed; the caller's listener is not told.
            e.printStackTrace();
        }
    }

    @Override
    public Drawable getDrawable(Context context, String resName) {
        return getDrawable(context, resName, null);
    }

    /**
     * Finds a drawable by resource name in the context's own package. It returns null on any
     * failure; a missing resource or a null drawable is reported as INVALID_IMAGE to the listener,
     * while an exception is only printed.
     */
    @Override
    public Drawable getDrawable(Context context, String resName, IContentManager.IContentListener<ByteContent> fallbackListener) {
        try {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(resName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so only positive ids are
            // valid.
            if (resourceId > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                } else if (fallbackListener != null) {
                    fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                }
            } else if (fallbackListener != null) {
                fallbackListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds and shows one Glide request for model, which must be a byte[], Bitmap or Drawable.
     * Any other model, including null, makes no request and calls no listener. The checks and
     * request building run on the calling thread, and only into() is posted to the main thread.
     */
    private void loadImage(final ImageView iv, final String url, final RequestOptions requestOptions, final ImageOptions options, final Object model, final RequestListener<?> listener) {
        try {
            Context context = iv.getContext();
            // A destroyed activity context makes the call do nothing, so Glide is never asked to
            // start a load on a finished activity.
            if (!PSUtils.isDestroyed(context)) {
                if (checkTag(iv, url)) {
                    GlideRequest request = null;
                    // The defaults that turn off Glide caching are set first, then the per-call
                    // placeholder and fallback options are added on top.
                    GlideRequests glide = GlideApp.with(context)
                            .setDefaultRequestOptions(mDefaultRequestOptions)
                            .applyDefaultRequestOptions(requestOptions);
                    // Handle different input images types
                    if (model instanceof byte[]) {
                        byte[] bytes = (byte[]) model;
                        // The key is derived from the page guid parsed out of the url, and the
                        // decrypted bytes replace the input before the bounds are read.
                        if (options != null && options.isEncrypted) {
                            String key = PSEncryptionManager.getDecryptionKey(PSEncryptionManager.getPageGuidFromUri(url));
                            bytes = mReaderManager.getEncryptionManager().decryptImage(bytes, key);
                        }
                        // With inJustDecodeBounds only the dimensions are read and no pixels are
                        // allocated. If the bytes cannot be decoded, BitmapFactory reports -1 for
                        // both sizes. That -1 falls into the first branch, and the w > 0 && h > 0
                        // check below then makes no request and tells the listener it failed.
                        int w = Integer.MIN_VALUE, h = Integer.MIN_VALUE;
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                        int bitmapWidth = opt.outWidth;
                        int bitmapHeight = opt.outHeight;
                        // Small images keep their own size, and larger ones are fitted to the
                        // screen with aspect ratio kept. On a 1080x1920 screen, 800x600 stays
                        // 800x600. For 2160x1920, 1080/2160 = 0.5 <= 1920/1920 = 1.0, so w = 1080
                        // and h = round(1080 * 1920/2160) = 960. For 1000x3840, 1.08 > 0.5, so h =
                        // 1920 and w = round(1920 * 1000/3840) = 500.
                        if (bitmapWidth < mScreenSize[0] && bitmapHeight < mScreenSize[1]) {
                            w = bitmapWidth;
                            h = bitmapHeight;
                        } else if ((float) mScreenSize[0] / bitmapWidth <= (float) mScreenSize[1] / bitmapHeight) {
                            w = mScreenSize[0];
                            h = (int) Math.round((double) w * ((double) bitmapHeight / (double) bitmapWidth));
                        } else {
                            h = mScreenSize[1];
                            w = (int) Math.round((double) h * ((double) bitmapWidth / (double) bitmapHeight));
                        }
                        if (w > 0 && h > 0) {
                            // override makes Glide decode at the fitted size computed above rather
                            // than at the size of the view.
                            request = glide.asBitmap()
                                    .addListener((RequestListener<Bitmap>) listener)
                                    .load(bytes)
                                    .override(w, h);
                        } else {
                            Log.e(TAG, "loadImage - bitmap width: " + w + " height: " + h);
                            if (listener != null) {
                                // The failure is reported straight to the listener with a null
                                // target, so no Glide request ever exists for these bytes.
                                listener.onLoadFailed(new GlideException("Not an image"), model, null, true);
                            }
                        }
                    } else if (model instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) model;
                        // A recycled bitmap is skipped without a request or a listener call.
                        if (!bitmap.isRecycled()) {
                            request = glide.asBitmap()
                                    .addListener((RequestListener<Bitmap>) listener)
                                    .load(bitmap)
                                    .override(Target.SIZE_ORIGINAL);
                        }
                    } else if (model instanceof Drawable) {
                        Drawable drawable = (Drawable) model;
                        // Placeholder, fallback and named-resource drawables all arrive through
                        // this branch.
                        request = glide.asDrawable()
                                .addListener((RequestListener<Drawable>) listener)
                                .load(drawable)
                                .override(Target.SIZE_ORIGINAL);
                    }
                    if (request != null) {
                        // FIT_CENTER downsampling and the platform fade-in animation apply to
                        // every model type.
                        final GlideRequest fRequest = request.downsample(DownsampleStrategy.FIT_CENTER)
                                .transition(GenericTransitionOptions.with(android.R.anim.fade_in));
                        // into() must run on the main thread. The destroyed and tag checks are
                        // repeated there because the view may have been retagged, or the context
                        // destroyed, after the background step.
                        mUiHandler.post(() -> {
                            try {
                                if (!PSUtils.isDestroyed(context) && checkTag(iv, url)) {
                                    fRequest.into(iv);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The check and the put happen under the cache's lock, so two threads adding the same key
     * cannot both insert it, and an existing bitmap is never replaced.
     */
    public void addToMemCache(String key, Bitmap bitmap) {
        synchronized (mMemCache) {
            if (getBitmapFromMemCache(key) == null) {
                mMemCache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        // A hit also marks the entry as most recently used, which keeps it from the next eviction.
        return mMemCache.get(key);
    }

    /**
     * Returns true only when the view's tag equals url by equals(). A missing tag or any other
     * value is logged and returns false, even when url is also null.
     */
    public boolean checkTag(View view, String url) {
        Object tag = view.getTag(R.id.tag_imageUrl);
        if (tag != null) {
            if (tag.equals(url)) {
                return true;
            } else {
                Log.e(TAG, "Tag does not match: " + url);
            }
        } else {
            Log.e(TAG, "Missing tag on image, expected: " + url);
        }
        return false;
    }
}
