package com.sollario.readerui.component.adapter

import android.view.View

/**
 * Archive row: the main publication's older editions, dated.
 */
open class ArchiveAdapter(clickListener: View.OnClickListener, blockedClickListener: View.OnClickListener? = null) :
    BasicNewsstandAdapter(clickListener, blockedClickListener)
