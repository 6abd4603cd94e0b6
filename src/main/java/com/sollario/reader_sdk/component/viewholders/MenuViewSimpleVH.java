/*
 * Styles a plain menu row with a title, an optional icon and a bottom divider. After the base
 * styling, bindDataToViewHolder sets the title text and, where the config gives them, the title's
 * color, size, typeface and alignment. It then shows the icon, starts loading it from the config
 * URL through the reader's image manager, and colors the divider from the menu settings. Recycling
 * clears the title and the icon image.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class MenuViewSimpleVH extends MenuViewBaseVH {

    //region view handlers
    private TextView mTitleTV;
    private ImageView mIconIV;
    private View mDividerBottomV;
    //endregion

    public MenuViewSimpleVH(View itemView, View.OnClickListener onClickListener, PSConfigMenuSettings settings) {
        super(itemView, onClickListener, settings);

        try{
            mTitleTV = itemView.findViewById(R.id.menu_title_tv);
            mIconIV = itemView.findViewById(R.id.menu_icon_iv);
            mDividerBottomV = itemView.findViewById(R.id.menu_divider_bottom);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //region public methods
    @Override
    public void bindDataToViewHolder(Object object, int position) {
        super.bindDataToViewHolder(object, position);
        try{
            if (object instanceof PSConfigItemState) {
                PSConfigItemState itemConfig = (PSConfigItemState) object;

                if (mTitleTV != null) {
                    // Unlike the header, this sets the label even when it is empty, so a null or
                    // empty label blanks the title.
                    mTitleTV.setText(itemConfig.label);
                    // 1, the unset marker, keeps the layout's color.
                    if(itemConfig.textColor != 1) {
                        mTitleTV.setTextColor(itemConfig.textColor);
                    }
                    // Only a positive size is applied, in scaled pixels; 0 and -1 both keep the
                    // layout's size.
                    if(itemConfig.fontSize > 0) {
                        mTitleTV.setTextSize(itemConfig.fontSize);
                    }
                    if(!TextUtils.isEmpty(itemConfig.font)) {
                        if (itemConfig.font.equalsIgnoreCase("System")) {
                            mTitleTV.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                        } else {
                            // Any other name is passed as a font family name with normal style,
                            // for example serif.
                            mTitleTV.setTypeface(Typeface.create(itemConfig.font, Typeface.NORMAL));
                        }
                    }

                    if (!TextUtils.isEmpty(itemConfig.mTextAlignment)) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTitleTV.getLayoutParams();
                        // This uses the same mapping as the header: start is 0.0, center and
                        // unknown values are 0.5, end is 1.0, and matching is case-sensitive.
                        switch (itemConfig.mTextAlignment) {
                            case "center": layoutParams.horizontalBias = 0.5f;break;
                            case "start": layoutParams.horizontalBias = 0.0f;break;
                            case "end": layoutParams.horizontalBias = 1.0f;break;
                            default: layoutParams.horizontalBias = 0.5f;break;
                        }
                        mTitleTV.setLayoutParams(layoutParams);
                    }
                }

                String url = itemConfig.url;
                // With no URL, the icon's visibility is left as the layout set it and is not
                // hidden.
                if (mIconIV != null && !TextUtils.isEmpty(url)) {
                    mIconIV.setVisibility(View.VISIBLE);

                    // The icon view is tagged with the requested URL before the load starts;
                    // BookmarkVH clears the same tag on recycle.
                    mIconIV.setTag(R.id.tag_imageUrl, url);
                    // The image manager is given the view itself, and both callbacks are empty, so
                    // neither success nor failure is acted on here.
                    ReaderManager.getInstance().getImageManager().loadImage(mIconIV, url, new IContentManager.IContentListener<ByteContent>() {
                        @Override
                        public void deliverContent(ByteContent object) {

                        }

                        @Override
                        public void failed(ContentException exception) {

                        }
                    });
                }

                if(mDividerBottomV != null && mSettings != null){
                    // dividerColor is used as a color int for the divider's background. With no
                    // settings, the layout's divider color stays.
                    mDividerBottomV.setBackgroundColor(mSettings.dividerColor);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void recycleViewHolder() {
        try{
            if(mTitleTV != null) {
                mTitleTV.setText("");
            }
            if(mIconIV != null) {
                // Resource id 0 clears the image, and the icon's visibility is left as it was.
                mIconIV.setImageResource(0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion
}
