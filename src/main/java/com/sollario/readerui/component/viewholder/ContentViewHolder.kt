/*
 * Holds the cover image, title, time stamp text and download button of one list item. init looks
 * them up once from either constructor, and recycleViewHolder clears them again before the holder
 * is reused. The color fields act as options: a value of 0 leaves the layout's own color
 * untouched.
 */
package com.sollario.readerui.component.viewholder

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH
import com.sollario.readerui.R
import com.sollario.readerui.widget.PSDownloadButton

open class ContentViewHolder : BaseRecyclerViewVH {
    open var mImageView: ImageView? = null
    open var text: TextView? = null
    open var subText: TextView? = null

    protected open var mPlaceholder = 0
    protected open var mTextColor = 0
    protected open var mButtonColor = 0

    open var mDownloadsBtn: PSDownloadButton? = null

    constructor(v: View) : super(v) {
        init(v)
    }

    /**
     * Open so subclasses can look up extra views. It runs from the constructors, and any lookup
     * that throws, such as a cast to the wrong view type, stops the remaining lookups and is only
     * logged.
     */
    protected open fun init(v: View) {
        try {
            mImageView = v.findViewById<View>(R.id.imageView) as ImageView?
            text = v.findViewById<View>(R.id.textView) as TextView?
            if (text != null && mTextColor != 0) {
                text!!.setTextColor(mTextColor)
            }
            subText = v.findViewById<View>(R.id.timeStamp) as TextView?
            mPlaceholder = R.drawable.cover_placeholder

            mDownloadsBtn = v.findViewById<View>(R.id.ps_item_downloadButton) as PSDownloadButton?
            if (mDownloadsBtn != null && mButtonColor != 0) {
                if (mDownloadsBtn!!.getBackground() != null) {
                    // SRC_ATOP tints only the drawn pixels of the background with the button
                    // color.
                    mDownloadsBtn!!.getBackground().setColorFilter(mButtonColor, PorterDuff.Mode.SRC_ATOP)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun recycleViewHolder() {
        super.recycleViewHolder()

        try {
            this.itemView.setTag(R.id.tag_metaPosition, null)

            // Clears the image and its URL tag, then shows the placeholder, so a reused row does
            // not show the previous item's cover.
            if (mImageView != null) {
                mImageView!!.setTag(R.id.tag_imageUrl, null)
                mImageView!!.setImageDrawable(null)
                mImageView!!.setImageBitmap(null)
                mImageView!!.setImageResource(mPlaceholder)
            }

            if (mDownloadsBtn != null) {
                mDownloadsBtn!!.reset()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(v: View, listener: View.OnClickListener?) : super(v, listener) {
        init(v)
    }
}
