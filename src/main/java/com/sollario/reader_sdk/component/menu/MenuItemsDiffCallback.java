/*
 * Feeds DiffUtil the old and new menu lists, counting a null list as empty.
 */
package com.sollario.reader_sdk.component.menu;

import androidx.recyclerview.widget.DiffUtil;

import com.sollario.reader_sdk.component.object.config.PSConfigItem;

import java.util.List;

/**
 * Compares two lists of menu items to tell a RecyclerView which cells it should redraw
 */

public class MenuItemsDiffCallback extends DiffUtil.Callback {

	private List<PSConfigItem> mOldList;
	private List<PSConfigItem> mNewList;

	public MenuItemsDiffCallback(List<PSConfigItem> oldList, List<PSConfigItem> newList) {
		this.mOldList = oldList;
		this.mNewList = newList;
	}

	@Override
	public int getOldListSize() {
		return mOldList == null ? 0 : mOldList.size();
	}

	@Override
	public int getNewListSize() {
		return mNewList == null ? 0 : mNewList.size();
	}


	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		PSConfigItem oldItem = mOldList.get(oldItemPosition);
		PSConfigItem newItem = mNewList.get(newItemPosition);

		// Full equality through PSConfigItem.equals; DiffUtil calls this only for pairs that
		// areItemsTheSame has already matched.
		return oldItem.equals(newItem);
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		if(mOldList != null && mNewList != null){

			PSConfigItem oldItem = mOldList.get(oldItemPosition);
			PSConfigItem newItem = mNewList.get(newItemPosition);

			// Two items count as the same menu entry when their mGuid values are equal, even if
			// other fields changed; areContentsTheSame then decides whether the cell redraws.
			return oldItem.mGuid.equals(newItem.mGuid);
		}else{
			return false;
		}
	}
}
