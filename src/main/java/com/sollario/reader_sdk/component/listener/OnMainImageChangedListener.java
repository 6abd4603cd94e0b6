package com.sollario.reader_sdk.component.listener;

/**
 * Told when the centred image of a carousel changes, and whether the user scrolled to it.
 */
public interface OnMainImageChangedListener {

    void onMainImageChanged(int position, boolean isUserScrolling);
}
