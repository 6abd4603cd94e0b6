/*
 * Shows one lead edition as a cover image, a title and a download button, and moves that button
 * through download and delete using the reader SDK's edition manager. loadLeadEdition posts its
 * work to the view's queue, stores the edition in mLeadPublication, then fills the image, the
 * title and the button in that order. The constructor builds one progress listener, and every
 * download started or joined here uses it. Its callbacks go to downloadComplete and
 * downloadFailed, while delete callbacks go to deletedEdition and failedToDelete. Each stage is
 * open, so a subclass can replace one stage and keep the order.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.R
import com.sollario.readerui.component.NewsstandManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class PSLeadEditionView: RelativeLayout {

    /**
     * This is the default layout. readAttrs may replace it with the leadEditionLayout attribute,
     * so it has to run before the layout is inflated.
     */
    protected var mLayoutId: Int = R.layout.ps_widget_newsstand_leadedition
    protected var mLeadEditionTitle: TextView? = null
    protected var mLeadEditionImage: ImageView? = null
    protected var mLeadEditionDownloadButton: PSDownloadButton? = null
    protected var mListener: IContentManager.IContentProgressListener? = null
    /**
     * These patterns are read from string resources in the constructor. loadEditionTitle parses
     * with the first input pattern, tries the second only when the first throws, and formats the
     * result with the output pattern.
     */
    var mDateFormatInput: String? = null
    var mDateFormatInputSecond: String? = null
    var mDateFormatOutput: String? = null

    /**
     * Only downloadsAllowedOnCellularStatus is read from it. When the manager is null or that
     * value is not true, a download click goes to blockedClickHandler instead.
     */
    var mNewsstandManager: NewsstandManager?=null
    /**
     * When set, these images are copied onto the download button each time
     * loadEditionDownloadButton runs. When null, the button keeps its own images.
     */
    var mDownloadImage: Drawable?=null
    var mDownloadCompleteImage: Drawable?=null
    var mLeadPublication: ReaderEdition?=null
    /**
     * Receives the edition that was bound when the image click listener was set, which may be
     * null.
     */
    var imageClickListener: ((ReaderEdition?)->Unit)?=null
    var blockedClickHandler: (()->Unit)?=null

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs){
        // This must come before inflate, because it can change mLayoutId. Called later, the
        // default layout would be inflated instead.
        readAttrs(attrs)
        try {
            // The three children are found by id. They stay null if the chosen layout lacks them,
            // and every later step checks for null before using them.
            val lead = RelativeLayout.inflate(context, mLayoutId, this)
            if(lead!=null){
                mLeadEditionImage = lead.findViewById(R.id.ps_newsstand_leadEdition_image)
                mLeadEditionTitle = lead.findViewById(R.id.ps_newsstand_leadEdition_title)
                mLeadEditionDownloadButton = lead.findViewById(R.id.ps_newsstand_leadEdition_downloadButton)
            }

            mDateFormatInput = context.resources?.getString(R.string.ps_dateFormat_leadEdition_input)
            mDateFormatInputSecond = context.resources?.getString(R.string.ps_dateFormat_leadEdition_inputSecond)
            mDateFormatOutput = context.resources?.getString(R.string.ps_dateFormat_leadEdition_output)

            // One listener instance serves all downloads. Each progress update first puts the
            // button into the downloading state and then sets the percentage, so a button showing
            // working switches to progress on the first update.
            mListener = object : IContentManager.IContentProgressListener {
                override fun progressUpdate(downloadGuid: String, percentage: Int, state: PSEditionManager.PSDownloadState
                ) {
                    mLeadEditionDownloadButton?.setIsDownloading()
                    mLeadEditionDownloadButton?.updateProgress(percentage)
                }

                override fun deliverContent(content: IContent) {
                    downloadComplete()
                }

                override fun failed(e: ContentException) {
                    downloadFailed()
                }
            }
        }catch(e:Exception){
            // Any failure during setup is only logged, which can leave the children or the
            // listener null.
            e.printStackTrace()
        }
    }

    protected open fun readAttrs(attrs: AttributeSet?){
        try {
            // When the attribute is absent, getResourceId falls back to the current mLayoutId.
            // recycle releases the typed array afterwards.
            context?.obtainStyledAttributes(attrs, R.styleable.PSLeadEditionView)?.run {
                mLayoutId = getResourceId(R.styleable.PSLeadEditionView_leadEditionLayout, mLayoutId)
                recycle()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    open fun loadLeadEdition(leadPublication: ReaderEdition?) {
        try {
            // Binding is deferred to the view's message queue. The edition used is the argument
            // captured when this method is called.
            post {
                try {
                    mLeadPublication = leadPublication
                    loadEditionImage(leadPublication)
                    loadEditionTitle(leadPublication)
                    loadEditionDownloadButton(leadPublication)
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    protected open fun loadEditionImage(leadPublication: ReaderEdition?) {
        try {
            if(mLeadEditionImage!=null){
                //Show Image
                val imageHeight = resources.getDimensionPixelSize(R.dimen.ps_newsstand_leadEdition_image_height)
                // The URL is built from the edition guid and the pixel height of the dimension
                // resource passed as text, for example 400 px becomes "400". The URL is then
                // stored on the view under tag_imageUrl.
                val url = ReaderManager.getInstance().endpointManager.getImageEndpoint(leadPublication?.editionGuid, null, null, imageHeight.toString()).toString()
                mLeadEditionImage?.setTag(R.id.tag_imageUrl, url)
                val options = ImageOptions()
                options.placeholderResource = R.drawable.cover_placeholder
                // Thumbnails are cached in a "thumbnails" temp directory kept separately for each
                // publication id.
                options.requestedPath = ReaderManager.getInstance().pathManager.getTempDirFor(leadPublication?.publicationId, "thumbnails")
                ReaderManager.getInstance().imageManager.loadImage(mLeadEditionImage, url, options, ImageLoadListener())
                mLeadEditionImage?.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        imageClickListener?.invoke(leadPublication)
                    }
                })
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    protected open fun loadEditionTitle(leadPublication: ReaderEdition?){
        try {
            if(mLeadEditionTitle!=null){
                //Show Title
                var output = if(!TextUtils.isEmpty(leadPublication?.date)) leadPublication?.date else leadPublication?.name
                if(!output.isNullOrEmpty()
                        && !TextUtils.isEmpty(mDateFormatInput)
                        && !TextUtils.isEmpty(mDateFormatOutput)){
                    try{
                        val date = SimpleDateFormat(mDateFormatInput, Locale.getDefault()).parse(output)
                        // The type check also covers a null result from parse.
                        if(date is Date){
                            output = SimpleDateFormat(mDateFormatOutput, Locale.getDefault()).format(date)
                        }
                    }catch (e: Exception){
                        //Try Second Date Format
                        try{
                            val date = SimpleDateFormat(mDateFormatInputSecond, Locale.getDefault()).parse(output)
                            if(date is Date){
                                output = SimpleDateFormat(mDateFormatOutput, Locale.getDefault()).format(date)
                            }
                        }catch (e: Exception){  }
                    }

                }
                // The text is set through the title view's own queue, after the rest of this
                // method has run.
                mLeadEditionTitle?.post {
                    mLeadEditionTitle?.text = output
                }
            }
        }catch(e: Exception){
            e.printStackTrace()
        }
    }

    protected open fun loadEditionDownloadButton(leadPublication: ReaderEdition?){
        try {
            if(mDownloadImage!=null) mLeadEditionDownloadButton?.mDownloadImage = mDownloadImage
            if(mDownloadCompleteImage!=null) mLeadEditionDownloadButton?.mDownloadCompleteImage = mDownloadCompleteImage

            // There are three states. A downloaded edition shows as complete. One in progress
            // or queued (as a download started elsewhere is when it is announced) shows working
            // and joins the running download. Anything else, including a null edition, shows as
            // not downloaded.
            if(leadPublication?.isDownloaded == true){
                downloadComplete()
            }else{
                if(ReaderManager.getInstance().editionManager.isInProgress(leadPublication) || ReaderManager.getInstance().editionManager.isQueued(leadPublication)){
                    mLeadEditionDownloadButton?.setShowWorking()
                    addDownloadListener(leadPublication)
                }else {
                    mLeadEditionDownloadButton?.setNotDownloaded()
                }
            }

            // The handler keeps the edition from bind time but reads isDownloaded at click time.
            // False starts a download, or calls the blocked handler. True or null goes to
            // deleteEdition, which does nothing for a null edition.
            mLeadEditionDownloadButton?.setClickHandler {
                try{
                    if(leadPublication?.isDownloaded == false) {
                        // The blocked handler runs when the cellular status is false or the
                        // newsstand manager is null.
                        if(mNewsstandManager?.downloadsAllowedOnCellularStatus == true) downloadEdition(leadPublication)
                        else if(blockedClickHandler!=null) blockedClickHandler?.invoke()
                    }else{deleteEdition(leadPublication)}
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Shows working until the removal callback. Success resets the button to not downloaded, and
     * failure returns it to complete.
     */
    protected open fun deleteEdition(leadPublication: ReaderEdition?){
        if(leadPublication!=null){
            try {
                mLeadEditionDownloadButton?.setShowWorking()
                ReaderManager.getInstance().editionManager.remove(leadPublication.editionGuid,
                        object: IContentManager.IContentListener<PageCollection>{
                            override fun deliverContent(content: PageCollection) {
                                deletedEdition(content)
                            }

                            override fun failed(e: ContentException?) {
                                failedToDelete(e)
                            }
                        })
            }catch (e: Exception){ e.printStackTrace() }
        }
    }

    protected open fun downloadEdition(leadPublication: ReaderEdition?){
        if(leadPublication!=null){
            try {
                mLeadEditionDownloadButton?.setShowWorking()
                // Only sets working here. The shared listener moves the button to progress,
                // complete or not downloaded as the download reports back.
                addDownloadListener(leadPublication)
            }catch (e: Exception){e.printStackTrace()}
        }
    }

    protected open fun addDownloadListener(leadPublication: ReaderEdition?) {
        try {
            // If the edition is not already downloading or queued, get() starts the download with
            // the listener. Otherwise the listener is attached to the running download, so a
            // second download is not started.
            if (!ReaderManager.getInstance().editionManager.isInProgress(leadPublication) && !ReaderManager.getInstance().editionManager.isQueued(leadPublication)) {
                ReaderManager.getInstance().editionManager.get(leadPublication, mListener)
            } else {
                ReaderManager.getInstance().editionManager.addDownloadListener(leadPublication?.editionGuid, mListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected open fun downloadComplete(){
        try {
            // Called both at bind time for an edition that is already downloaded and from the
            // listener's deliverContent.
            mLeadEditionDownloadButton?.setDownloadComplete()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    protected open fun downloadFailed() {
        try {
            //Show Initial Download Button
            mLeadEditionDownloadButton?.setNotDownloaded()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * After a failed removal the edition is treated as still downloaded, so the button goes back
     * to complete.
     */
    protected open fun failedToDelete(e: ContentException?) {
        try {
            //Edition is Downloaded
            mLeadEditionDownloadButton?.setDownloadComplete()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    protected open fun deletedEdition(edition: PageCollection?) {
        try {
            //Show Initial Download Button
            mLeadEditionDownloadButton?.setNotDownloaded()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

}
