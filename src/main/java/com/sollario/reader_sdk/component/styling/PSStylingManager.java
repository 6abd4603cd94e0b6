package com.sollario.reader_sdk.component.styling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Styling for the reader: fonts from the app's assets folder "fonts/", loaded once and kept by
 * file name, and colour tints for views.
 */
public class PSStylingManager implements IStylingManager {
    private static final String TAG = "PS_" + PSStylingManager.class.getSimpleName();
    private static final String FONTS_DIR = "fonts";

    private final Context mContext;
    private final ConcurrentHashMap<String, Typeface> mFonts = new ConcurrentHashMap<>();

    public PSStylingManager(Context context) {
        mContext = context;
    }

    @Override
    public void installAllFonts() {
        try {
            String[] fontNames = mContext.getAssets().list(FONTS_DIR);
            if (fontNames != null) {
                for (String fontName : fontNames) {
                    installFont(fontName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void installFont(String fontName) {
        try {
            mFonts.put(fontName, Typeface.createFromAsset(mContext.getAssets(), FONTS_DIR + "/" + fontName));
        } catch (RuntimeException e) {
            Log.w(TAG, "font not found in assets: " + fontName);
        }
    }

    /**
     * @return the font with this file name, installed on first use, or null when the assets
     * don't have it.
     */
    @Override
    public Typeface getFont(String in_fontName) {
        if (!mFonts.containsKey(in_fontName)) {
            installFont(in_fontName);
        }
        return mFonts.get(in_fontName);
    }

    @Override
    public Typeface[] listFonts() {
        return mFonts.values().toArray(new Typeface[0]);
    }

    @Override
    public Color getFontColour(TextView in_textView) {
        return Color.valueOf(in_textView.getCurrentTextColor());
    }

    /**
     * An ImageView's image, or any other view's background, is drawn in the colour where it is
     * opaque (SRC_ATOP), so a transparent colour leaves it as it is.
     */
    @Override
    public void setViewTint(View in_view, int in_blendColour) {
        if (in_view instanceof ImageView) {
            ((ImageView) in_view).setColorFilter(in_blendColour, PorterDuff.Mode.SRC_ATOP);
        } else if (in_view != null) {
            Drawable background = in_view.getBackground();
            if (background != null) {
                background.mutate().setColorFilter(in_blendColour, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
