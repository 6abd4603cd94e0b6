/*
 * Styles a menu header row. After the base styling it sets the title's text, color, size, a bold
 * system typeface and horizontal alignment from the item config, each one only when the config
 * gives a value. Recycling clears the title text after the base has cleared the config tag.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;

public class MenuViewHeaderVH extends MenuViewBaseVH {
    //region view handlers
    private TextView mTitleTV;
    //endregion

    public MenuViewHeaderVH(View itemView, View.OnClickListener onClickListener, PSConfigMenuSettings settings) {
        super(itemView, onClickListener,  settings);

        try{
            mTitleTV = itemView.findViewById(R.id.menu_title_tv);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    @Override
    public void bindDataToViewHolder(Object object, int position) {
        super.bindDataToViewHolder(object, position);
        try{
            // Without a title view, all of the header styling below is skipped, but the base
            // styling has already run.
            if (object instanceof PSConfigItemState && mTitleTV != null) {
                PSConfigItemState itemConfig = (PSConfigItemState) object;

                // An empty label keeps whatever text the view already has, and recycle sets that
                // text to an empty string.
                if (!TextUtils.isEmpty(itemConfig.label)) {
                    mTitleTV.setText(itemConfig.label);
                }

                // 1, the unset marker, keeps the layout's color.
                if (itemConfig.textColor != 1) {
                    mTitleTV.setTextColor(itemConfig.textColor);
                }

                // -1 means no size. Any other value, including 0, is applied in scaled pixels, so
                // 18 gives 18sp.
                if (itemConfig.fontSize != -1) {
                    mTitleTV.setTextSize(itemConfig.fontSize);
                }

                // Only the font name System, in any letter case, changes the typeface, and it
                // becomes bold sans-serif. Other names are ignored.
                if (!TextUtils.isEmpty(itemConfig.font) && itemConfig.font.equalsIgnoreCase("System")) {
                    mTitleTV.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                }

                //Change the Alignment (start, center, end)
                if (!TextUtils.isEmpty(itemConfig.mTextAlignment)) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTitleTV.getLayoutParams();
                    // Matching is case-sensitive. "end" gives a bias of 1.0 and pins the title to
                    // the end side, while "End" or any unknown value falls to the default and
                    // centres the title at 0.5.
                    switch (itemConfig.mTextAlignment) {
                        case "center": layoutParams.horizontalBias = 0.5f;break;
                        case "start": layoutParams.horizontalBias = 0.0f;break;
                        case "end": layoutParams.horizontalBias = 1.0f;break;
                        default: layoutParams.horizontalBias = 0.5f;break;
                    }
                    mTitleTV.setLayoutParams(layoutParams);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }



    @Override
    public void recycleViewHolder() {
        super.recycleViewHolder();
        try{
            if(mTitleTV != null) {
                mTitleTV.setText("");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
