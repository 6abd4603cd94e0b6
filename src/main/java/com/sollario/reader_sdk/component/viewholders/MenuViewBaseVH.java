/*
 * Base holder for menu rows that styles a row from a PSConfigItemState. bindDataToViewHolder
 * applies height, then background, then border, and then tags the row with the config;
 * recycleViewHolder removes the tag. Subclasses call the base bind first and then style their own
 * child views. They keep the menu settings and the screen density taken at construction.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;

public class MenuViewBaseVH extends BaseRecyclerViewVH {
    protected PSConfigMenuSettings mSettings;
    protected float mScreenDensity;

    public MenuViewBaseVH(View itemView, PSConfigMenuSettings settings) {
        super(itemView);
        try {
            mSettings = settings;
            // Pixels per density-independent pixel, for example 2.0 on an xhdpi screen. It stays 0
            // if reading it throws.
            mScreenDensity = itemView.getContext().getResources().getDisplayMetrics().density;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public MenuViewBaseVH(View itemView, View.OnClickListener onClickListener, PSConfigMenuSettings settings) {
        super(itemView, onClickListener);
        try {
            mSettings = settings;
            mScreenDensity = itemView.getContext().getResources().getDisplayMetrics().density;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void applyHeight(PSConfigItemState itemConfig) {
        try {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            itemView.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void applyBackground(PSConfigItemState itemConfig) {
        try {
            if (itemConfig != null) {
                // backgroundColor is used as a packed ARGB color int. A null config leaves the
                // background unchanged.
                itemView.setBackgroundColor(itemConfig.backgroundColor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    protected void applyBorder(PSConfigItemState itemConfig) {
    }



    @Override
    public void bindDataToViewHolder(Object object, int position) {
        try {
            if (object instanceof PSConfigItemState) {
                PSConfigItemState itemConfig = (PSConfigItemState) object;

                applyHeight(itemConfig);
                applyBackground(itemConfig);
                applyBorder(itemConfig);


                // The config is stored under tag_itemConfig, so code that holds only the view can
                // read the config it was bound with. Binding an object of any other type leaves
                // the previous tag in place.
                itemView.setTag(R.id.tag_itemConfig, itemConfig);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void recycleViewHolder() {
        try {
            itemView.setTag(R.id.tag_itemConfig, null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
