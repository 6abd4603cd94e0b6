package com.sollario.readerui.component.adapter

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ByteContent
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.util.PSUtils
import com.sollario.reader_sdk.widget.TopCropImageView
import com.sollario.readerui.R
import com.sollario.readerui.component.NewsstandManager
import com.sollario.readerui.component.viewholder.ContentViewHolder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Common Content Adapter / Handler
 */
abstract class BasicContentAdapter<T : IContent>(clickListener: View.OnClickListener, protected val mBlockedClickListener: View.OnClickListener? = null) : BaseRecyclerViewAdapter<T, ContentViewHolder>(clickListener) {

    /**
     * These colours live in the companion object, so every adapter instance shares them. Each new
     * instance's init overwrites them from the archive settings.
     */
    companion object {
        val TAG = "PS_" + BasicContentAdapter::class.java.simpleName

        /**
         * The colour of button text from the archive config settings
         */
        protected var mButtonTextColor: Int = 0

        protected var mButtonColor: Int = 0

        /**
         * The text colour from the archive config settings
         */
        protected var mTextColor: Int = 0
    }

    /**
     * Map of publication editions
     */
    var mPublicationsMap: Map<String, ReaderEdition>? = null

    /**
     * Optional images applied to each holder's download button
     */
    var mDownloadCompleteImage: Drawable? = null

    var mDownloadImage: Drawable? = null

    var mDownloadSelectorImage: Drawable? = null

    var mNewsstandManager: NewsstandManager? = null

    var mLoadingItem: Int = -1

    /**
     * The height that images are required
     */
    protected var mImageHeight: String? = null

    /**
     * The scaleType for images within this Adapter
     */
    protected var mImageScaleType = ImageView.ScaleType.FIT_CENTER

    /**
     * Input date format used by the Simple Date Format class for formatting dates
     */
    protected var mInputDateFormat: SimpleDateFormat? = null

    /**
     * Input date format used by the Simple Date Format class for formatting dates as a fallback
     */
    protected var mInputSecondDateFormat: SimpleDateFormat? = null

    /**
     * Output date format used by the Simple Date Format class for formatting dates
     */
    protected var mOutputDateFormat: SimpleDateFormat? = null

    /**
     * Hash map for handling item state
     */
    protected var mItemState: HashMap<String, ITEM_STATE>? = null

    /**
     * State for each Item
     */
    enum class ITEM_STATE {
        DELETING
    }

    /**
     * Reset hash maps
     */
    protected open fun freshHashMaps() {
        // Replacing the map discards every tracked state, including items marked DELETING.
        mItemState = HashMap()
    }

    /**
     * Format the provided string date
     * @param date
     * @return
     */
    protected open fun getFormattedDate(date: String?): String? {
        // The original string is returned unchanged when either format is unset, the global flag
        // is off, or date is null.
        if (mInputDateFormat != null && mOutputDateFormat != null &&
                NewsstandManager.useFormatDateInAdapters && date is String) {
            var parsedDate: Date? = null
            try {
                parsedDate = mInputDateFormat?.parse(date)
                if (parsedDate == null) return date
                return mOutputDateFormat?.format(parsedDate)
            } catch (ex: Exception) {
                // The second input format is tried only when the first parse throws. If it also
                // fails, the input string is returned as is.
                try {
                    if (mInputSecondDateFormat == null) return date
                    parsedDate = mInputSecondDateFormat?.parse(date)
                    if (parsedDate == null) return date
                    return mOutputDateFormat?.format(parsedDate)
                } catch (ex: Exception) {
                    // This falls through to return the unformatted date, so a bad value still
                    // displays.
                    Log.w(TAG, "Unable to parse [" + date + "]")
                }
            }
        }
        return date
    }

    /**
     * Gets the layout for the associated Holder
     *
     * @param viewType
     * @return layout resource
     */
    override fun getLayout(viewType: Int): Int {
        // getItemViewType always returns 1, so the archive layout is used unless a subclass
        // overrides that method.
        return if (viewType == 1) R.layout.ps_item_archive else R.layout.view_simple_text
    }

    /**
     * Retrieve the image height
     * @return the image height
     */
    abstract val imageHeight: String

    /**
     * Retrieve the image path requested
     * @param item the content object
     * @return the path
     */
    abstract fun getImagePath(item: T): String

    /**
     * Retrieve the title of the given content
     * @param item the content object
     * @return title
     */
    abstract fun getTitle(item: T): String

    /**
     * Retrieve the subtitle of the specified object
     * @param item the content object
     * @return the subtitle
     */
    abstract fun getSubTitle(item: T): String

    /**
     * Retrieve the image url
     * @param item the content object
     * @return the url
     */
    abstract fun getImageUrl(item: T): String

    /**
     * Handle the of deletion being completed on the specified content object
     * @param item the content object
     */
    abstract fun deletionCompleted(item: T)

    /**
     * Handle button update state for the download button
     * @param holder
     * @param item
     */
    abstract fun updateDownloadButtonState(holder: ContentViewHolder, item: T)

    abstract fun onHandleDelete(holder: ContentViewHolder, item: T)

    abstract fun handleDownloadButtonClick(holder: ContentViewHolder, item: T)

    /**
     * Load image into ContentViewHolder
     *
     * @param contentViewHolder
     */
    protected open fun loadImage(contentViewHolder: ContentViewHolder, item: T) {
        try {
            if (contentViewHolder.mImageView != null) {
                val url = this.getImageUrl(item)
                // The requested URL is stored on the view before the asynchronous load starts, so
                // it is present whenever the listener fires.
                contentViewHolder.mImageView?.setTag(R.id.tag_imageUrl, url)

                //Using custom options, specific to this Adapter
                val options = ImageOptions()
                options.placeholderResource = R.drawable.cover_placeholder

                // Scale type is only touched for TopCropImageView. Any other image view keeps the
                // scale type from its layout.
                if (contentViewHolder.mImageView is TopCropImageView) {
                    val topCrop = NewsstandManager.useTopCropImagesInAdapters
                    (contentViewHolder.mImageView as TopCropImageView).setCroppingEnabled(topCrop)

                    // With cropping enabled, the crop view controls its own scaling, so
                    // mImageScaleType is applied only when cropping is off.
                    if (!topCrop) {
                        contentViewHolder.mImageView?.scaleType = this.mImageScaleType
                    }
                }

                options.requestedPath = this.getImagePath(item)
                val readerManager = ReaderManager.getInstance()

                readerManager.imageManager.loadImage(contentViewHolder.mImageView, url, options, object : IContentManager.IContentListener<ByteContent> {
                    override fun failed(ce: ContentException) {
                        onImageFailed(ce, contentViewHolder)
                    }

                    override fun deliverContent(content: ByteContent?) {
                        onImageDownloaded(contentViewHolder)
                    }
                })
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Decide what to do once image is downloaded
     * @param holder
     */
    protected open fun onImageDownloaded(holder: ContentViewHolder?) {
        try {
            if (holder is ContentViewHolder && holder.mImageView != null) {
                holder.mImageView?.visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Decide what to do if an Image fails to download
     * @param ce
     * @param holder
     */
    protected open fun onImageFailed(ce: ContentException, holder: ContentViewHolder?) {
        try {
            if (holder is ContentViewHolder) {
                // Failures are logged and shown as a toast only in debug builds. Otherwise they
                // pass silently.
                if (PSUtils.isDebug()) {
                    val msg = "Source: " + ce.source + System.lineSeparator() + ce.reason.name
                    Log.w(TAG, msg)
                    val readerManager = ReaderManager.getInstance()
                    PSUtils.displayToast(readerManager.applicationContext, msg)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Configure the Date Format strings
     * @param inputFormat
     * @param inputSecondFormat
     * @param outputFormat
     */
    open fun setDateFormats(inputFormat: String, inputSecondFormat: String, outputFormat: String) {
        // An empty format string leaves the current formatter in place rather than clearing it.
        // Formatters use the default locale at the time of this call.
        if (!TextUtils.isEmpty(inputFormat))
            mInputDateFormat = SimpleDateFormat(inputFormat, Locale.getDefault())
        if (!TextUtils.isEmpty(inputSecondFormat))
            mInputSecondDateFormat = SimpleDateFormat(inputSecondFormat, Locale.getDefault())
        if (!TextUtils.isEmpty(outputFormat))
            mOutputDateFormat = SimpleDateFormat(outputFormat, Locale.getDefault())
    }

    /**
     * Change the scaleType
     * @param scaleType
     */
    open fun setImageScaleType(scaleType: ImageView.ScaleType) {
        mImageScaleType = scaleType
        // Every visible row is rebound so the new scale type reaches existing holders.
        notifyDataSetChanged()
    }

    /**
     * Update the item subtitle
     */
    protected open fun updateSubTitle(contentViewHolder: ContentViewHolder, item: T) {
        val subTextView = contentViewHolder.subText
        if (subTextView != null) {
            subTextView.text = getSubTitle(item)
        }
    }

    /**
     * Retrieve the ViewHolder for this Adapter
     * @param view
     * @param viewType
     */
    override fun getViewHolder(view: View, viewType: Int): ContentViewHolder? {
        val holder = ContentViewHolder(view, mItemClickListener)

        // Download drawables are applied only when a holder is created. Changing them later does
        // not affect holders already built.
        if (mDownloadImage != null) {
            holder.mDownloadsBtn?.mDownloadImage = mDownloadImage
        }
        if (mDownloadCompleteImage != null) {
            holder.mDownloadsBtn?.mDownloadCompleteImage = mDownloadCompleteImage
        }
        return holder
    }

    /**
     * Bind the ContentViewHolder with the provided IContent item
     *
     * @param contentViewHolder
     * @param position
     */
    override fun onBindViewHolder(contentViewHolder: ContentViewHolder, position: Int) {
        try {
            val item = mList[position]

            if (item is IContent) {
                // The bound position is stored on the row view, so it is refreshed each time a
                // recycled holder is reused.
                contentViewHolder.itemView.setTag(R.id.tag_metaPosition, position)
                if (contentViewHolder.text != null) {
                    contentViewHolder.text?.text = this.getTitle(item)
                }
                updateSubTitle(contentViewHolder, item)
                loadImage(contentViewHolder, item)
                if (contentViewHolder.mDownloadsBtn != null) {
                    // The click handler is reassigned on every bind, so a recycled holder acts on
                    // its current item rather than the previous one.
                    contentViewHolder.mDownloadsBtn?.setClickHandler { handleDownloadButtonClick(contentViewHolder, item) }

                    this.updateDownloadButtonState(contentViewHolder, item)
                }
            }
        } catch (ex: Exception) {
            // Any exception leaves the row partly bound rather than crashing the list.
            ex.printStackTrace()
        }

    }

    /**
     * Return the view type
     *
     * @param position
     * @return the view type
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    /**
     * Config lookup failures are only printed. The shared colours then keep whatever the last
     * adapter set, and mImageHeight may stay null.
     */
    init {
        try {
            freshHashMaps()
            val config = mReaderManager.configManager.config

            if (config != null) {
                val archive = config.archive
                if (archive != null) {
                    val settings = archive.settings
                    if (settings != null) {
                        mTextColor = settings.textColor
                        mButtonColor = settings.buttonColor
                        mButtonTextColor = settings.buttonTextColor
                    }
                }
            }
            // The abstract imageHeight is read once, during construction, and cached here.
            mImageHeight = imageHeight
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
