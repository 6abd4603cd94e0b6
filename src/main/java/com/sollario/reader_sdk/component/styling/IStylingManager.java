package com.sollario.reader_sdk.component.styling;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * The interface that all Styling Manager process must have. This interface defines various
 * methods that deal with Reader Styling.
 */
public interface IStylingManager
{

    /* values */
    String BLACK_HEX = "#000000";
    /**
     * Colour strings in the "#RRGGBB" form that Color.parseColor accepts: black is all channels at
     * zero and white is all channels at FF. They are constants on the interface, so every
     * implementation shares them and cannot change them.
     */
    String WHITE_HEX = "#FFFFFF";

    /**
     * Install all fonts that need to be used by the SDK, from the application assets so
     * that they're readily available for the viewer.
     */
    void installAllFonts();

    /**
     * Installs a specific font from the application's assets.
     *
     * @param fontName
     *              The name of the font file.
     */
    void installFont(String fontName);

    /**
     * @param in_fontName
     *              The name of the font file.
     *
     * @return Typeface
     *              The typeface object.
     */
    Typeface getFont(String in_fontName);

    /**
     * @return A list of fonts that have been loaded
     */
    Typeface[] listFonts();

    /**
     * Gets the current font colour of a text view
     *
     * @param in_textView
     *              The text view object.
     *
     * @return the font colour
     */
    Color getFontColour(TextView in_textView);

    /**
     * Overlays a solid colour towards a specified view.
     *
     * @param in_view
     *              The android view object.
     *
     * @param in_blendColour
     *              The color int value. Use Color class constants to make things easier!
     */
    void setViewTint(final View in_view, final int in_blendColour);
}
