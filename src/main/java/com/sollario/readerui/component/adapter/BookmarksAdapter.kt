/*
 * Shows bookmarked pages on the ps_item_page layout, with a share button that hands the row's page
 * to mShareListener. The edition map from setMEditionMap supplies the publication id for the
 * thumbnail directory and the publication name and date for the subtitle, so rows bound before it
 * is set lack these.
 */
package com.sollario.readerui.component.adapter

import android.view.View

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.readerui.R
import com.sollario.readerui.component.viewholder.ContentViewHolder

/**
 * Bookmarked pages: page thumbnail, "<prefix> <page>" as title, the edition's publication and date
 * below (from the edition map), and a share button.
 */
open class BookmarksAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener?,
                            protected val mShareListener: (BaseContent?) -> Unit) :
    BasicContentAdapter<BaseReaderPage>(clickListener, blockedClickListener) {

    /**
     * Joined before the page label with a space; an empty prefix is trimmed away.
     */
    var mTitlePrefix: String = ""
    private var mEditionMap: HashMap<String, PageCollection>? = null

    /** Editions of the bookmarks, by edition guid */
    fun setMEditionMap(editionMap: HashMap<String, PageCollection>?) {
        mEditionMap = editionMap
    }

    override val imageHeight: String
        get() = ReaderManager.getInstance().applicationContext.resources.getDimensionPixelSize(R.dimen.ps_item_imageHeight).toString()

    override fun getLayout(viewType: Int): Int {
        return R.layout.ps_item_page
    }

    override fun getImageUrl(item: BaseReaderPage): String {
        // Each thumbnail is the page image fetched by edition guid and page number.
        return ReaderManager.getInstance().endpointManager.getImageByPnumEndpoint(item.editionGuid, item.pageNum.toString(), mImageHeight ?: imageHeight).toString()
    }

    override fun getImagePath(item: BaseReaderPage): String {
        // An edition missing from the map gives a null publication id to the path manager.
        return ReaderManager.getInstance().pathManager.getTempDirFor(mEditionMap?.get(item.editionGuid)?.publicationId, "thumbnails")
    }

    override fun getTitle(item: BaseReaderPage): String {
        // displayName is preferred; with prefix "Page", a null displayName and page 5 the title is
        // "Page 5", and with an empty prefix it is "5".
        return (mTitlePrefix + " " + (item.displayName ?: item.pageNum.toString())).trim()
    }

    override fun getSubTitle(item: BaseReaderPage): String {
        val edition = mEditionMap?.get(item.editionGuid)
        // The name comes from the edition when it is a ReaderEdition, else from mPublicationsMap
        // by publication id, looked up with "" when the edition is missing.
        val publicationName = (edition as? ReaderEdition)?.publicationName
            ?: mPublicationsMap?.get(edition?.publicationId ?: "")?.publicationName
        // Null and empty parts are dropped before joining with ", ": a name "Daily" with an empty
        // date gives just "Daily".
        return listOfNotNull(publicationName, getFormattedDate(edition?.date)).filter { it.isNotEmpty() }.joinToString(", ")
    }

    override fun onBindViewHolder(contentViewHolder: ContentViewHolder, position: Int) {
        super.onBindViewHolder(contentViewHolder, position)
        // getOrNull hands a null page to the share listener for an out-of-range position instead
        // of throwing; the listener is set again on every bind so a recycled row shares its
        // current page.
        val page = mList.getOrNull(position)
        contentViewHolder.itemView.findViewById<View>(R.id.ps_item_shareButton)?.setOnClickListener { mShareListener.invoke(page) }
    }

    // Pages have no download button: the download hooks are never reached.
    override fun deletionCompleted(item: BaseReaderPage) {}

    override fun updateDownloadButtonState(holder: ContentViewHolder, item: BaseReaderPage) {}

    override fun onHandleDelete(holder: ContentViewHolder, item: BaseReaderPage) {}

    override fun handleDownloadButtonClick(holder: ContentViewHolder, item: BaseReaderPage) {}
}
