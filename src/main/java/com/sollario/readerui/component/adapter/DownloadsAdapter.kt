package com.sollario.readerui.component.adapter

import android.view.View

import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

/**
 * Downloaded editions: publication name (from the edition, else from the publications map) as
 * title and the date below; the download button deletes.
 */
open class DownloadsAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener? = null) :
    BasicNewsstandAdapter(clickListener, blockedClickListener) {

    override fun getTitle(item: ReaderEdition): String {
        return item.publicationName ?: mPublicationsMap?.get(item.publicationId)?.publicationName ?: item.name ?: ""
    }

    override fun getSubTitle(item: ReaderEdition): String {
        return getFormattedDate(item.date) ?: ""
    }
}
