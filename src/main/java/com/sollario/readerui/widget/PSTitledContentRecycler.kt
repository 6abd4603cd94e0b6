/*
 * A vertical LinearLayout that inflates a title and a horizontally scrolling RecyclerView into
 * itself and reads the title from the contentTitle attribute once, at construction. setAdapter
 * forwards to the inner recycler, which is the only way rows get content.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.readerui.R

/**
 * A titled, horizontally scrolling row of content. The title comes from the contentTitle
 * attribute; no title hides the title view.
 */
open class PSTitledContentRecycler(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var mTitle: TextView? = null
    var mRecyclerView: RecyclerView? = null

    init {
        orientation = VERTICAL
        // The layout is attached to this view, so the findViewById calls below find its children.
        inflate(context, R.layout.ps_widget_titledcontentrecycler, this)
        mTitle = findViewById(R.id.ps_titledContent_title)
        mRecyclerView = findViewById(R.id.ps_titledContent_recycler)
        mRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        // The typed array is read before recycle, since it may not be used afterwards.
        val typedArr = context.obtainStyledAttributes(attrs, R.styleable.PSTitledContentRecycler)
        val title = typedArr.getString(R.styleable.PSTitledContentRecycler_contentTitle)
        typedArr.recycle()
        mTitle?.text = title
        // A null or empty title hides the title view, so the row takes no space for it.
        mTitle?.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    open fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        mRecyclerView?.adapter = adapter
    }
}
