package com.sollario.readerui.component.adapter

import android.view.View

import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

/**
 * Downloaded editions: publication name (from the edition, else from the publications map) as
 * title and the date below; the download button deletes.
 */
open class DownloadsAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener? = null) :
    BasicNewsstandAdapter(clickListener, blockedClickListener) {

    override fun getTitle(ie: ReaderEdition): String {
        return ie.publicationName ?: mPublicationsMap?.get(ie.publicationId)?.publicationName ?: ie.name ?: ""
    }

    override fun getSubTitle(ie: ReaderEdition): String {
        return getFormattedDate(ie.date) ?: ""
    }
}
