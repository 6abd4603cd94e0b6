/*
 * Inflates an error card into a given parent and wires the card's refresh button to the supplied
 * listener. The constructor only stores the parent and the listeners. Nothing is shown until
 * setupErrorCard adds the card, and each call to it inflates another copy into the parent.
 * Subclasses can swap the layout through getErrorCardLayout.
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

public class ErrorCardVH {

    //region variables
    //Error Card
    protected ViewGroup mParentView;
    protected View.OnClickListener mOnRefreshClicked;
    protected View.OnClickListener mOnDismissClicked;
    //endregion

    //region constructor
    public ErrorCardVH(ViewGroup parent, View.OnClickListener onRefreshClicked, View.OnClickListener onDismissClicked) {
        try {
            mParentView = parent;
            mOnRefreshClicked = onRefreshClicked;
            mOnDismissClicked = onDismissClicked;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region public methods
    protected int getErrorCardLayout() {
        // An overriding layout must contain the reader_error_refreshbtn id, or the refresh
        // listener is not attached.
        return R.layout.reader_errorcard;
    }

    //Setup error card, show by being added.
    public void setupErrorCard() {
        try {
            //Show Error Card;
            View rootView = LayoutInflater.from(mParentView.getContext()).inflate(getErrorCardLayout(), mParentView, true);
            //Set Click Listeners
            if (rootView != null) {
                CardView cardView = rootView.findViewById(R.id.reader_error_cardview);
                ImageView errorImage = rootView.findViewById(R.id.reader_error_image);
                TextView errorText = rootView.findViewById(R.id.reader_error_title);
                TextView errorButton = rootView.findViewById(R.id.reader_error_refreshbtn);
                if (errorButton != null) {
                    errorButton.setOnClickListener(mOnRefreshClicked);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {

    }
    //endregion
}
