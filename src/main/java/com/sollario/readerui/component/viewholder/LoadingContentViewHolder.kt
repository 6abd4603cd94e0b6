/*
 * Adds a touch-blocking view and a loading spinner to the content list item. Both are looked up in
 * the overridden init that the parent constructor runs.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.ProgressBar

import com.sollario.readerui.R

class LoadingContentViewHolder(v: View, listener: View.OnClickListener, blockedClickedListener: View.OnClickListener? = null) : ContentViewHolder(v, listener) {
    var mTouchBlocker: View? = null
    var mLoadingSpinner: ProgressBar? = null
    /**
     * Assigned from the constructor argument only after the parent constructor, and so after init,
     * has run.
     */
    val blockedClickedListener: View.OnClickListener? = blockedClickedListener

    init {
        // init(v) runs from the super constructor, before blockedClickedListener is assigned
        if (mTouchBlocker != null) mTouchBlocker!!.setOnClickListener(blockedClickedListener)
    }

    override fun init(v: View) {
        super.init(v)

        mTouchBlocker = v.findViewById(R.id.ps_item_touchBlocker)
        if (mTouchBlocker != null) mTouchBlocker!!.setOnClickListener(blockedClickedListener)
        mLoadingSpinner = v.findViewById<View>(R.id.ps_item_progressSpinner) as ProgressBar?
    }
}
