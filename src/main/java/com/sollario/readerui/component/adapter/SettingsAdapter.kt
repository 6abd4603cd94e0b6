package com.sollario.readerui.component.adapter

import android.view.View

import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter
import com.sollario.readerui.R
import com.sollario.readerui.component.model.SettingItem
import com.sollario.readerui.component.viewholder.SettingViewHolder

/**
 * Settings rows: icon, title, description, and then a next arrow, a toggle switch or a custom text
 * as the item asks. Flipping the switch stores the state in the item and runs its action.
 */
open class SettingsAdapter(clickListener: View.OnClickListener) : BaseRecyclerViewAdapter<SettingItem, SettingViewHolder>(clickListener) {

    override fun getLayout(viewType: Int): Int {
        return R.layout.ps_item_setting
    }

    override fun getViewHolder(view: View, viewType: Int): SettingViewHolder {
        return SettingViewHolder(view, mItemClickListener)
    }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = mList[position] ?: return

        holder.mIcon?.visibility = if (item.mIcon != 0) View.VISIBLE else View.GONE
        if (item.mIcon != 0) holder.mIcon?.setImageResource(item.mIcon)
        if (item.mTitle != 0) holder.mTitle?.setText(item.mTitle)
        holder.mDescription?.visibility = if (item.mDescription != 0) View.VISIBLE else View.GONE
        if (item.mDescription != 0) holder.mDescription?.setText(item.mDescription)
        holder.mNextIcon?.visibility = if (item.isShowNextArrow) View.VISIBLE else View.GONE

        holder.mToggleSwitch?.let { switch ->
            switch.visibility = if (item.isToggleSwitch) View.VISIBLE else View.GONE
            // The listener is cleared first so restoring the state does not run the action
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = item.isToggled
            switch.setOnCheckedChangeListener { _, checked ->
                item.isToggled = checked
                item.toggleSwitchAction?.invoke(checked)
            }
        }

        holder.mCustomText?.visibility = if (item.isCustomText) View.VISIBLE else View.GONE
        if (item.isCustomText) holder.mCustomText?.text = item.customTextGetter?.invoke()
    }
}
