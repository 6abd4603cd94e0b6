package com.sollario.reader_sdk.component.listener;

import android.view.View;

/**
 * A click listener that is also given the adapter position of the clicked row.
 */
public interface OnClickedIndexListener extends View.OnClickListener {

    void onClick(View view, int index);
}
