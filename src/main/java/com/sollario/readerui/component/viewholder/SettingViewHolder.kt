/*
 * Holds the icon, title, description, next arrow, toggle switch and custom text views of one
 * settings row. init looks them all up from either constructor.
 */
package com.sollario.readerui.component.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.sollario.reader_sdk.component.viewholders.BaseRecyclerViewVH
import com.sollario.readerui.R

open class SettingViewHolder : BaseRecyclerViewVH {
    var mIcon: ImageView? = null
    var mTitle: TextView? = null
    var mDescription: TextView? = null
    var mNextIcon: ImageView? = null
    var mToggleSwitch: SwitchCompat? = null
    var mCustomText: TextView? = null

    constructor(v: View) : super(v) {
        init(v)
    }

    /**
     * A view missing from the layout leaves its field null. A view of the wrong type throws on the
     * cast, which is logged and leaves that field and every later one null.
     */
    protected open fun init(v: View) {
        try {
            mIcon = v.findViewById<View>(R.id.ps_settings_icon) as ImageView?
            mTitle = v.findViewById<View>(R.id.ps_settings_title) as TextView?
            mDescription = v.findViewById<View>(R.id.ps_settings_desc) as TextView?
            mNextIcon = v.findViewById<View>(R.id.ps_settings_nextIcon) as ImageView?
            mToggleSwitch = v.findViewById<View>(R.id.ps_settings_toggleSwitch) as SwitchCompat?
            mCustomText = v.findViewById<View>(R.id.ps_settings_customText) as TextView?
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(v: View, listener: View.OnClickListener?) : super(v, listener) {
        init(v)
    }
}
