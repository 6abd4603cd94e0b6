/*
 * Binds the top row of a menu, which holds an optional icon that closes the menu when tapped. The
 * constructor looks up two guidelines and the icon, and gives the icon the close listener. Binding
 * a PSConfigItemState with a non-empty url places the icon against one guideline, chosen by the
 * settings' originates side. It then tags the icon with the state and asks the reader's image
 * manager to load the url. When the bytes arrive, the icon is tinted with the state's tintColor,
 * and recycling clears the drawable so a reused row starts blank.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class MenuViewTopVH extends MenuViewBaseVH {

    private Guideline mGuideline1, mGuideline2;
    private ImageView mIconIV;

    public MenuViewTopVH(View itemView, View.OnClickListener menuCloseOCL, PSConfigMenuSettings settings) {
        super(itemView, settings);
        // Any lookup or wiring failure is printed and swallowed, and the holder keeps whatever
        // fields were set before it.
        try {
            mGuideline1 = itemView.findViewById(R.id.guideline1);
            mGuideline2 = itemView.findViewById(R.id.guideline2);

            mIconIV = itemView.findViewById(R.id.menu_icon_iv);
            if (mIconIV != null) {
                mIconIV.setOnClickListener(menuCloseOCL);
            }

            // Only the icon closes the menu, because the row itself gets no click listener.
            itemView.setOnClickListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindDataToViewHolder(Object data, int position) {
        super.bindDataToViewHolder(data, position);
        try {
            // Data of any other type gets only the base class binding.
            if (data instanceof PSConfigItemState) {
                PSConfigItemState item = (PSConfigItemState) data;

                String drawableURL = item.url;

                if (mIconIV != null) {
                    // A null or empty url hides the icon instead of loading anything.
                    if (!TextUtils.isEmpty(drawableURL)) {
                        if (mSettings != null) {
                            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mIconIV.getLayoutParams();
                            // The match ignores case, so "left" also attaches the icon's start to
                            // guideline1's end, while Right attaches its end to guideline2's
                            // start. Each branch unsets the opposite constraint because a reused
                            // holder may still carry the one from an earlier binding. Any other
                            // value keeps the current constraints.
                            if ("Left".equalsIgnoreCase(mSettings.originates)) {
                                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET;
                                layoutParams.startToEnd = mGuideline1.getId();
                            } else if ("Right".equalsIgnoreCase(mSettings.originates)) {
                                layoutParams.endToStart = mGuideline2.getId();
                                layoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                            }

                            mIconIV.setLayoutParams(layoutParams);
                        }

                        // onImageDownloaded reads this tag back to find the tint colour, so it is
                        // set before the load is started.
                        mIconIV.setTag(R.id.tag_itemConfig, item);

                        mIconIV.setVisibility(View.VISIBLE);
                        IContentManager.IContentListener<ByteContent> iContentListener = new IContentManager.IContentListener<ByteContent>() {
                            @Override
                            public void failed(ContentException e) {
                                onImageFailed(e);
                            }

                            @Override
                            public void deliverContent(ByteContent byteContent) {
                                onImageDownloaded(byteContent);
                            }
                        };

                        mIconIV.setTag(R.id.tag_imageUrl, drawableURL);
                        ReaderManager.getInstance().getImageManager().loadImage(mIconIV, drawableURL, iContentListener);
                    } else {
                        mIconIV.setVisibility(View.GONE);
                    }
                }

                // The row's own config tag is cleared, so only the icon carries the bound state.
                this.itemView.setTag(R.id.tag_itemConfig, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load failures are ignored here, and subclasses can override this hook.
     */
    protected void onImageFailed(ContentException e) {

    }

    /**
     * This tints the icon with the bound state's colour. Nothing happens when the tag is not a
     * PSConfigItemState.
     */
    protected void onImageDownloaded(BaseContent baseContent) {
        try {
            if (mIconIV != null) {
                Object tagItem = mIconIV.getTag(R.id.tag_itemConfig);
                // The bound item state itself is the tag (see bindDataToViewHolder).
                if (tagItem instanceof PSConfigItemState) {
                    PSConfigItemState itemState = (PSConfigItemState) tagItem;
                    ReaderManager.getInstance().getStylingManager().setViewTint(mIconIV, itemState.tintColor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void recycleViewHolder() {
        try {
            if (mIconIV != null) {
                // Resource id 0 removes the drawable, so a reused holder shows no stale icon
                // before its next load.
                mIconIV.setImageResource(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
