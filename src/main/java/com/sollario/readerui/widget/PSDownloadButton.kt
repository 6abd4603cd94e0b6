/*
 * Shows a download control that switches between four states: not downloaded (icon), working
 * (indeterminate spinner), downloading (circular progress) and complete (a second icon).
 * Construction reads styled attributes first, then inflates the chosen layout, looks up the three
 * child views by id and enters the not-downloaded state. Every state method hides or shows those
 * children and swaps drawables through View.post, so the changes run on the UI thread in the order
 * they are queued. The children are all nullable, so a layout missing any of them just skips the
 * related calls.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.sollario.reader_sdk.widget.CircularProgressBar
import com.sollario.readerui.R

import androidx.core.content.ContextCompat

open class PSDownloadButton(context: Context, attrs: AttributeSet): FrameLayout(context, attrs) {
    /**
     * Drawables are filled from attributes and mutated, so the colour filters set here do not
     * reach other users of the same resource.
     */
    open var mDownloadSelector: Drawable? = null
    open var mDownloadImage: Drawable? = null
    open var mDownloadCompleteImage: Drawable? = null
    /**
     * Default layout, replaced in readAttrs when downloadButtonLayout is set; it must be final
     * before inflation in init.
     */
    protected open var mLayoutId: Int = R.layout.ps_widget_downloadbutton
    protected open var mDownloadImageView: ImageView? = null
    protected open var mProgressBar: CircularProgressBar? = null
    protected open var mSpinner: ProgressBar? = null
    /**
     * A colour of 0 means unset, because getColor falls back to 0 below, so a fully transparent
     * tint can never be applied.
     */
    protected open var mTintColour = 0
    protected open var mIconTintColour = 0
    protected open var mCompleteIconTintColour = 0
    protected open var mSpinnerTintColour = 0
    /**
     * Paddings are applied only when above 0, so a 0 value keeps whatever padding the image view
     * already has.
     */
    protected open var mIconPadding = 0
    protected open var mCompleteIconPadding = 0

    /**
     * Fills the drawable, colour, padding and layout fields from the PSDownloadButton styleable;
     * any exception is printed and leaves the remaining fields at their defaults.
     */
    protected open fun readAttrs(attrs: AttributeSet){
        try{
            val typedArr = context?.obtainStyledAttributes(attrs, R.styleable.PSDownloadButton)
            typedArr?.let {
                val downloadSelectorId = typedArr.getResourceId(R.styleable.PSDownloadButton_buttonSelectorDrawable, 0)
                if(downloadSelectorId != 0) {
                    mDownloadSelector = ContextCompat.getDrawable(
                        context,
                        downloadSelectorId
                    )?.mutate()
                }

                val downloadImageId = typedArr.getResourceId(R.styleable.PSDownloadButton_iconDrawable, 0)
                if(downloadImageId != 0) {
                    mDownloadImage = ContextCompat.getDrawable(
                        context,
                        downloadImageId
                    )?.mutate()
                }

                val downloadCompleteImageId = typedArr.getResourceId(R.styleable.PSDownloadButton_completeIconDrawable, 0)
                if(downloadCompleteImageId != 0) {
                    mDownloadCompleteImage = ContextCompat.getDrawable(
                        context,
                        downloadCompleteImageId
                    )?.mutate()
                }

                mLayoutId = typedArr.getResourceId(R.styleable.PSDownloadButton_downloadButtonLayout, mLayoutId)
                mTintColour = typedArr.getColor(R.styleable.PSDownloadButton_tintColour,0)
                mIconTintColour = typedArr.getColor(R.styleable.PSDownloadButton_iconTintColour,0)
                mCompleteIconTintColour = typedArr.getColor(R.styleable.PSDownloadButton_completeIconTintColour,0)
                // The normal icon is tinted only when it exists and has a non-zero colour; the
                // complete icon relies on ?. for the null case.
                if(mDownloadImage != null && mIconTintColour != 0){
                    mDownloadImage?.colorFilter = PorterDuffColorFilter(mIconTintColour, PorterDuff.Mode.SRC_ATOP)
                }
                if(mCompleteIconTintColour != 0){
                    mDownloadCompleteImage?.colorFilter = PorterDuffColorFilter(mCompleteIconTintColour, PorterDuff.Mode.SRC_ATOP)
                }
                mIconPadding = typedArr.getDimensionPixelSize(R.styleable.PSDownloadButton_iconPadding,0)
                mCompleteIconPadding = typedArr.getDimensionPixelSize(R.styleable.PSDownloadButton_completeIconPadding,0)
                mSpinnerTintColour = typedArr.getColor(R.styleable.PSDownloadButton_spinnerTintColour,0)

                typedArr.recycle()
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    init {
        try{
            readAttrs(attrs)
            // readAttrs has already run, so mLayoutId here may be the attribute's layout instead
            // of the default.
            FrameLayout.inflate(context, mLayoutId, this)?.let { layout ->
                mDownloadImageView = layout.findViewById(R.id.ps_downloadButton_image)
                mDownloadSelector?.let {
                    mDownloadImageView?.background = mDownloadSelector
                    // The general tint goes on the ImageView's content and only when a selector
                    // background was given.
                    if (mTintColour != 0) {
                        mDownloadImageView?.setColorFilter(
                            mTintColour,
                            android.graphics.PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }

                mProgressBar = layout.findViewById(R.id.ps_downloadButton_progress)
                mSpinner = layout.findViewById(R.id.ps_downloadButton_spinner)
                if(mSpinnerTintColour != 0){
                    mSpinner?.let {
                        // The indeterminate drawable is mutated first so the tint stays on this
                        // spinner alone.
                        it.indeterminateDrawable?.mutate()?.colorFilter = PorterDuffColorFilter(mSpinnerTintColour, PorterDuff.Mode.SRC_ATOP)
                    }
                }

                // Sets the starting state; it also posts the icon tint again and resets the
                // progress to 0.
                setNotDownloaded()
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Hides all three children, leaving an empty frame; INVISIBLE keeps their layout space so the
     * button does not change size.
     */
    open fun reset(){
        try{
            mSpinner?.let {
                // Visibility is checked at call time, before the post runs, so a hide is queued
                // only for a view that is visible now.
                if(it.visibility == VISIBLE) {
                    it.post {
                        mSpinner?.visibility = INVISIBLE
                    }
                }
            }

            mDownloadImageView?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mDownloadImageView?.visibility = INVISIBLE
                    }
                }
            }

            mProgressBar?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mProgressBar?.visibility = INVISIBLE
                    }
                }
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * The listener goes on the image view alone, which stays INVISIBLE while spinning or
     * downloading, so taps reach it only when an icon is shown.
     */
    open fun setClickHandler(clickHandler: () -> Unit){
        try{
            mDownloadImageView?.setOnClickListener { clickHandler.invoke() }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Moves to the complete state: spinner and progress hidden, image view shown with the complete
     * drawable.
     */
    open fun setDownloadComplete(){
        try{
            mSpinner?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mSpinner?.visibility = INVISIBLE
                    }
                }
            }
            // Hidden without a visibility check, so the hide is queued even when the bar is
            // already invisible.
            mProgressBar?.post {
                mProgressBar?.visibility = INVISIBLE
            }

            mDownloadImageView?.post {
                mDownloadImageView?.setImageDrawable(mDownloadCompleteImage)
                if(mDownloadImageView?.visibility != View.VISIBLE)
                    mDownloadImageView?.visibility = View.VISIBLE
                // With iconPadding 8 and completeIconPadding 0, this is skipped and the complete
                // icon keeps the 8 px padding from the not-downloaded state.
                if(mCompleteIconPadding > 0) {
                    mDownloadImageView?.setPadding(
                        mCompleteIconPadding,
                        mCompleteIconPadding,
                        mCompleteIconPadding,
                        mCompleteIconPadding
                    )
                }
            }

        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Shows the progress bar and hides the spinner and icon, without touching the progress value,
     * so an earlier value stays until updateProgress or setNotDownloaded changes it.
     */
    open fun setIsDownloading(){
        try{
            mSpinner?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mSpinner?.visibility = INVISIBLE
                    }
                }
            }
            mProgressBar?.let {
                if(it.visibility != VISIBLE) {
                    it.post {
                        mProgressBar?.visibility = VISIBLE
                    }
                }
            }
            mDownloadImageView?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mDownloadImageView?.visibility = INVISIBLE
                    }
                }
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Returns to the first state: spinner hidden, icon tint applied again, icon and selector
     * shown, progress hidden and set to 0.
     */
    open fun setNotDownloaded(){
        try{
            mSpinner?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mSpinner?.visibility = INVISIBLE
                    }
                }
            }

            if(mDownloadImage != null && mIconTintColour != 0){
                mDownloadImageView?.post{
                    // mutate() returns the drawable that readAttrs already mutated, so the filter
                    // stays on this icon.
                    mDownloadImage?.mutate()
                        ?.colorFilter = PorterDuffColorFilter(mIconTintColour, android.graphics.PorterDuff.Mode.SRC_ATOP)
                }
            }

            // In edit mode the state is set at once instead of through a post, so the layout
            // preview shows the icon.
            if(!isInEditMode) {
                mDownloadImageView?.post {
                    setNotDownloadedState()
                }
            }
            else {
                setNotDownloadedState()
            }

            mProgressBar?.post{
                if(mProgressBar?.visibility == View.VISIBLE)
                    mProgressBar?.visibility = INVISIBLE

                // Progress goes back to 0 even if the bar was already hidden, so the next download
                // starts from empty.
                mProgressBar?.progress = 0f
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Sets the icon, visibility, selector and padding directly, without posting, so callers choose
     * the thread; setNotDownloaded posts it unless in edit mode.
     */
    protected open fun setNotDownloadedState(){
        try {
            mDownloadImageView?.let {
                it.setImageDrawable(mDownloadImage)
                if (it.visibility != View.VISIBLE)
                    it.visibility = View.VISIBLE

                mDownloadSelector?.let { selector ->
                    if(it.background != selector)
                        it.background = selector
                }
                if(mIconPadding > 0) {
                    it.setPadding(
                        mIconPadding,
                        mIconPadding,
                        mIconPadding,
                        mIconPadding
                    )
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Shows the spinner and hides the icon; the progress bar is left as it is, so calling this
     * while downloading shows both spinner and progress.
     */
    open fun setShowWorking(){
        try{
            // Posted without a visibility check, unlike the hides, so the spinner is always made
            // visible.
            mSpinner?.post{
                mSpinner?.visibility = VISIBLE
            }
            mDownloadImageView?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mDownloadImageView?.visibility = INVISIBLE
                    }
                }
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Update Progress
     * Shows progress of download, hides the spinner and icon
     * @param progress
     */
    open fun updateProgress(progress: Int) {
        try {
            mSpinner?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mSpinner?.visibility = INVISIBLE
                    }
                }
            }
            // Hiding the icon on each update is cheap after the first call, since the check skips
            // the post once it is INVISIBLE.
            mDownloadImageView?.let {
                if(it.visibility == VISIBLE) {
                    it.post {
                        mDownloadImageView?.visibility = INVISIBLE
                    }
                }
            }
            mProgressBar?.post{
                if(mProgressBar?.visibility != View.VISIBLE)
                    mProgressBar?.visibility = View.VISIBLE

                // The value goes through as given, with no range check here; any clamping is up to
                // CircularProgressBar.
                mProgressBar?.setProgress(progress)
            }
        }catch(ex: Exception){
            ex.printStackTrace()
        }
    }
}
