package com.sollario.reader_sdk.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: the shown text view with a text. */
final class ViewTexts {

    private ViewTexts() { }

    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
