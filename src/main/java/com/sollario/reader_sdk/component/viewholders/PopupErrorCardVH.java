/*
 * Error card shown inside a popup. It supplies the popup layout, inflates that layout into the
 * parent view, and connects the refresh button to the refresh listener held by the base class.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.sollario.reader_sdk.R;

public class PopupErrorCardVH extends ErrorCardVH
{
    public PopupErrorCardVH(ViewGroup parentView, View.OnClickListener refreshOCL, View.OnClickListener dismissOCL) {
        super(parentView, refreshOCL, dismissOCL);
    }

    protected int getErrorCardLayout() {
        return R.layout.popup_errorcard;
    }

    public void setupErrorCard() {
        try {
            // With attachToRoot true, inflate returns the parent view itself, so the lookups below
            // search the whole parent.
            View rootView = LayoutInflater.from(mParentView.getContext()).inflate(getErrorCardLayout(), mParentView, true);
            if (rootView != null) {
                CardView cardView = rootView.findViewById(R.id.popup_error_cardview);
                ImageView errorImage = rootView.findViewById(R.id.popup_error_image);

                TextView errorText = rootView.findViewById(R.id.popup_error_title);
                TextView errorButton = rootView.findViewById(R.id.popup_error_refreshbtn);

                // A layout without the refresh button leaves the card with no refresh action.
                if (errorButton != null) {
                    errorButton.setOnClickListener(mOnRefreshClicked);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configuration changes are ignored, so the inflated card is kept as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}
