package com.sollario.reader_sdk.fragment.page.popup;

import android.content.Context;

import com.sollario.reader_sdk.component.action.Action;

/**
 * Article popup page of the reader (page type "popup").
 */
public class PSPopupPageFragment extends PopupPageFragment {

    public PSPopupPageFragment() {
        super();
    }

    /**
     * Articles are plain HTML, so there is nothing to decrypt.
     */
    @Override
    public boolean decrypt() {
        return true;
    }

    /**
     * FONT_RESIZE (from the font adjuster) stores FONT_SIZE as the popup font size and applies it
     * to the article.
     */
    @Override
    public boolean handleAction(Action action) {
        if (action != null && action.getName() == Action.ActionName.FONT_RESIZE) {
            Object size = action.getParam(Action.ActionParam.FONT_SIZE);
            if (size instanceof Integer && usable()) {
                getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putInt("popupfontsize", (Integer) size).apply();
                adjustFontTextSize();
            }
            return true;
        }
        return super.handleAction(action);
    }
}
