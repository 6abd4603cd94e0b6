/*
 * Relabels the edition row for magazines: the title is publicationName, else name, else "", and
 * the subtitle is the formatted date or ""; downloads work as in the parent.
 */
package com.sollario.readerui.component.adapter

import android.view.View

import com.sollario.reader_sdk.component.`object`.content.ReaderEdition

/**
 * Magazines row: the magazine's name as title and its date below.
 */
open class MagazinesAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener? = null) :
    BasicNewsstandAdapter(clickListener, blockedClickListener) {

    override fun getTitle(item: ReaderEdition): String {
        return item.publicationName ?: item.name ?: ""
    }

    override fun getSubTitle(item: ReaderEdition): String {
        return getFormattedDate(item.date) ?: ""
    }
}
