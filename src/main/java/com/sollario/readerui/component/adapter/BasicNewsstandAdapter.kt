/*
 * Binds ReaderEdition items into rows whose download button both shows and drives the edition
 * manager's state. updateDownloadButtonState picks the button state on each bind,
 * handleDownloadButtonClick starts, joins or deletes a download, and the listeners from
 * createProgressListener push progress back to the button. A delete marks the edition DELETING in
 * mItemState, so rebinding keeps the working state until remove reports back; refreshItem then
 * redraws the row on the main thread. Each listener callback checks isBoundTo before it touches a
 * button, because holders are recycled while downloads run.
 */
package com.sollario.readerui.component.adapter

import android.os.Handler
import android.os.Looper
import android.view.View

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.R
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.sollario.readerui.component.viewholder.LoadingContentViewHolder

/**
 * Row of editions with a cover, a title (the date, or the name), a subtitle (the publication) and a
 * download button that downloads, shows progress and deletes. Downloads that are not allowed go to
 * the blocked click handler. The row at mLoadingItem shows a spinner and takes no taps.
 */
open class BasicNewsstandAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener? = null) :
    BasicContentAdapter<ReaderEdition>(clickListener, blockedClickListener) {

    /**
     * Runs instead of a download when mNewsstandManager does not report downloads allowed on
     * cellular; when null, such a tap does nothing.
     */
    protected var mBlockedClickHandler: (() -> Unit)? = null
    /**
     * refreshItem posts through this handler, so notifyItemChanged runs on the main thread
     * whatever thread the edition manager calls back on.
     */
    protected val mMainHandler = Handler(Looper.getMainLooper())

    open fun setBlockedClickHandler(handler: (() -> Unit)?) {
        mBlockedClickHandler = handler
    }

    /**
     * The dimension in pixels, read again on each access; used only when mImageHeight is null.
     */
    override val imageHeight: String
        get() = ReaderManager.getInstance().applicationContext.resources.getDimensionPixelSize(R.dimen.ps_item_imageHeight).toString()

    override fun getImageUrl(item: ReaderEdition): String {
        // mImageHeight wins over the dimension; the two null arguments are passed as they stand.
        return ReaderManager.getInstance().endpointManager.getImageEndpoint(item.editionGuid, null, null, mImageHeight ?: imageHeight).toString()
    }

    override fun getImagePath(item: ReaderEdition): String {
        // Thumbnails go in a per-publication "thumbnails" temp directory, so editions of one
        // publication share it.
        return ReaderManager.getInstance().pathManager.getTempDirFor(item.publicationId, "thumbnails")
    }

    override fun getTitle(item: ReaderEdition): String {
        // A non-empty date is formatted, else the name is used; with no date and a null name (or a
        // null formatted date) the title is "".
        return (if (!item.date.isNullOrEmpty()) getFormattedDate(item.date) else item.name) ?: ""
    }

    override fun getSubTitle(item: ReaderEdition): String {
        return item.publicationName ?: ""
    }

    override fun getViewHolder(view: View, viewType: Int): ContentViewHolder? {
        // Every holder is a LoadingContentViewHolder whatever the viewType, so the spinner branch
        // of onBindViewHolder always applies; custom download images replace the button's own only
        // when they are set.
        val holder = LoadingContentViewHolder(view, mItemClickListener, mBlockedClickListener)
        if (mDownloadImage != null) holder.mDownloadsBtn?.mDownloadImage = mDownloadImage
        if (mDownloadCompleteImage != null) holder.mDownloadsBtn?.mDownloadCompleteImage = mDownloadCompleteImage
        return holder
    }

    override fun onBindViewHolder(contentViewHolder: ContentViewHolder, position: Int) {
        // The base bind runs first; then, with mLoadingItem 2, row 2 shows spinner and touch
        // blocker and every other row hides both, which also resets recycled holders.
        super.onBindViewHolder(contentViewHolder, position)
        if (contentViewHolder is LoadingContentViewHolder) {
            val visibility = if (position == mLoadingItem) View.VISIBLE else View.GONE
            contentViewHolder.mLoadingSpinner?.visibility = visibility
            contentViewHolder.mTouchBlocker?.visibility = visibility
        }
    }

    override fun updateDownloadButtonState(holder: ContentViewHolder, item: ReaderEdition) {
        val button = holder.mDownloadsBtn ?: return
        val editionManager = ReaderManager.getInstance().editionManager
        when {
            // DELETING is checked before isDownloaded because the edition stays marked downloaded
            // until deletionCompleted; otherwise a rebind mid-delete would show it complete.
            mItemState?.get(item.editionGuid) == ITEM_STATE.DELETING -> button.setShowWorking()
            item.isDownloaded -> button.setDownloadComplete()
            editionManager.isInProgress(item) -> {
                button.setShowWorking()
                // A listener tied to this holder is added on each bind while the download runs;
                // listeners made for other holders skip updates through isBoundTo.
                editionManager.addDownloadListener(item.editionGuid, createProgressListener(holder, item))
            }
            else -> button.setNotDownloaded()
        }
    }

    /**
     * A downloaded edition is deleted. Otherwise a download starts (or the running one is joined)
     * if downloads are allowed now, else the blocked handler runs.
     */
    override fun handleDownloadButtonClick(holder: ContentViewHolder, item: ReaderEdition) {
        if (item.isDownloaded) {
            onHandleDelete(holder, item)
        } else if (mNewsstandManager?.downloadsAllowedOnCellularStatus == true) {
            holder.mDownloadsBtn?.setShowWorking()
            val editionManager = ReaderManager.getInstance().editionManager
            // A running download is joined with a new listener instead of starting a second one.
            if (editionManager.isInProgress(item)) editionManager.addDownloadListener(item.editionGuid, createProgressListener(holder, item))
            else editionManager.get(item, createProgressListener(holder, item))
        } else {
            mBlockedClickHandler?.invoke()
        }
    }

    override fun onHandleDelete(holder: ContentViewHolder, item: ReaderEdition) {
        holder.mDownloadsBtn?.setShowWorking()
        // The state is set before remove is called, so a rebind before the callback still shows
        // the working button.
        mItemState?.put(item.editionGuid, ITEM_STATE.DELETING)
        ReaderManager.getInstance().editionManager.remove(item.editionGuid, object : IContentManager.IContentListener<PageCollection> {
            override fun deliverContent(content: PageCollection?) {
                deletionCompleted(item)
            }

            // On failure the state is cleared but isDownloaded is left true, so the redrawn row
            // shows the edition as downloaded again.
            override fun failed(e: ContentException?) {
                e?.printStackTrace()
                mItemState?.remove(item.editionGuid)
                refreshItem(item)
            }
        })
    }

    override fun deletionCompleted(item: ReaderEdition) {
        mItemState?.remove(item.editionGuid)
        item.setIsDownloaded(false)
        refreshItem(item)
    }

    /** Redraws the row of the edition, on the main thread */
    protected open fun refreshItem(item: ReaderEdition) {
        mMainHandler.post {
            // The row is found by guid when the post runs, not by a stored position, since the
            // list can change meanwhile; -1 means the edition is gone and nothing is redrawn.
            val position = mList.indexOfFirst { it?.editionGuid == item.editionGuid }
            if (position != -1) notifyItemChanged(position)
        }
    }

    /** Whether the holder still shows the edition (holders are reused while downloads run) */
    protected open fun isBoundTo(holder: ContentViewHolder, item: ReaderEdition): Boolean {
        // adapterPosition is -1 (NO_POSITION) once the holder is unbound, which the range check
        // rejects; the guid check catches a holder reused for another edition.
        val position = holder.adapterPosition
        return position in mList.indices && mList[position]?.editionGuid == item.editionGuid
    }

    protected open fun createProgressListener(holder: ContentViewHolder, item: ReaderEdition): IContentManager.IContentProgressListener {
        return object : IContentManager.IContentProgressListener {
            override fun progressUpdate(key: String, percentage: Int, state: PSEditionManager.PSDownloadState) {
                if (isBoundTo(holder, item)) {
                    holder.mDownloadsBtn?.setIsDownloading()
                    holder.mDownloadsBtn?.updateProgress(percentage)
                }
            }

            override fun deliverContent(content: IContent) {
                // The item is flagged even when the holder shows another edition, so the next bind
                // of this edition shows it complete.
                item.setIsDownloaded(true)
                if (isBoundTo(holder, item)) holder.mDownloadsBtn?.setDownloadComplete()
            }

            override fun failed(e: ContentException) {
                // Only the button is reset; isDownloaded stays false, so a rebind shows the
                // edition as not downloaded.
                if (isBoundTo(holder, item)) holder.mDownloadsBtn?.setNotDownloaded()
            }
        }
    }
}
