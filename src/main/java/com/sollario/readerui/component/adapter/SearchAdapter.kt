/*
 * Shows search hits on the ps_item_page layout: each row fetches the page thumbnail by result id
 * and page number, labels it with mTitlePrefix and the page number, and puts the headline below.
 * All thumbnails are cached under the single mPublicationGuid, so it is set before rows bind. Each
 * row's share button hands its result to mShareListener.
 */
package com.sollario.readerui.component.adapter

import android.view.View

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.SearchResult
import com.sollario.readerui.R
import com.sollario.readerui.component.viewholder.ContentViewHolder

/**
 * Search results: the page thumbnail of each hit, "<prefix> <page>" as title, the headline below,
 * and a share button.
 * Thumbnails are cached under the publication set in mPublicationGuid.
 */
open class SearchAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener?,
                         protected val mShareListener: (BaseContent?) -> Unit) :
    BasicContentAdapter<SearchResult>(clickListener, blockedClickListener) {

    /**
     * Joined before the page number with a space; an empty prefix is trimmed away.
     */
    var mTitlePrefix: String = ""
    /**
     * One publication for every result; when null it is passed as is to the path manager.
     */
    var mPublicationGuid: String? = null

    override val imageHeight: String
        get() = ReaderManager.getInstance().applicationContext.resources.getDimensionPixelSize(R.dimen.ps_item_imageHeight).toString()

    override fun getLayout(viewType: Int): Int {
        return R.layout.ps_item_page
    }

    override fun getImageUrl(item: SearchResult): String {
        // The height falls back from mImageHeight to the dimension.
        return ReaderManager.getInstance().endpointManager.getImageByPnumEndpoint(item.id, item.pageNum.toString(), mImageHeight ?: imageHeight).toString()
    }

    override fun getImagePath(item: SearchResult): String {
        return ReaderManager.getInstance().pathManager.getTempDirFor(mPublicationGuid, "thumbnails")
    }

    override fun getTitle(item: SearchResult): String {
        // With prefix "Page" and page 12 the title is "Page 12"; with an empty prefix it is "12".
        return (mTitlePrefix + " " + item.pageNum).trim()
    }

    /** The headline of the article found */
    override fun getSubTitle(item: SearchResult): String {
        return item.displayName ?: ""
    }

    override fun onBindViewHolder(contentViewHolder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(contentViewHolder, position)
        // getOrNull gives the share listener a null result for an out-of-range position; the
        // listener is set again on every bind so recycled rows share their current result.
        val result = mList.getOrNull(position)
        contentViewHolder.itemView.findViewById<View>(R.id.ps_item_shareButton)?.setOnClickListener { mShareListener.invoke(result) }
    }

    // Results have no download button: the download hooks are never reached.
    override fun deletionCompleted(item: SearchResult) {}

    override fun updateDownloadButtonState(holder: ContentViewHolder, item: SearchResult) {}

    override fun onHandleDelete(holder: ContentViewHolder, item: SearchResult) {}

    override fun handleDownloadButtonClick(holder: ContentViewHolder, item: SearchResult) {}
}
