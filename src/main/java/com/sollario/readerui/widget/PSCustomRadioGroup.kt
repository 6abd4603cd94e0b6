/*
 * Makes whichever radio button is checked bold and returns the previously checked one to a regular
 * font, then reports the checked id to one optional external callback. The constructor loads both
 * custom fonts and installs the group's own checked-change listener. That listener tracks the last
 * bolded button in shared state so the next change can restore it.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.res.ResourcesCompat
import com.sollario.readerui.R

open class PSCustomRadioGroup : RadioGroup {
    protected open var boldTypeface: Typeface? = null
    protected open var regularTypeface: Typeface? = null
    protected open var previousCheckedItem: RadioButton? = null

    protected open var shouldBoldCheckedItem = true

    /**
     * Both fonts stay null when context is null. If loading a font throws, the catch skips
     * installing the listener entirely.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        try {
            if (context != null) {
                regularTypeface = ResourcesCompat.getFont(context, R.font.ps_fonts_default)
                boldTypeface = ResourcesCompat.getFont(context, R.font.ps_fonts_default_bold)
            }

            this.setOnCheckedChangeListener { radioGroup: RadioGroup?, checkId: Int ->
                try {
                    // When bolding is off, typefaces are untouched but the id is still forwarded
                    // below.
                    if(shouldBoldCheckedItem) {
                        val currentCheckedItem =
                            findViewById<View?>(checkId)
                        if (currentCheckedItem != null && currentCheckedItem is RadioButton) {
                            if (regularTypeface != null && boldTypeface != null) {
                                previousCheckedItem?.typeface = regularTypeface
                                currentCheckedItem.setTypeface(boldTypeface, Typeface.BOLD)
                            } else {
                                // Without the custom fonts, keep the button's own typeface so it can be restored later
                                previousCheckedItem?.typeface = regularTypeface
                                // The button's typeface is saved before bolding, so the next check
                                // can restore the previous button with it.
                                regularTypeface = currentCheckedItem.getTypeface()
                                currentCheckedItem.setTypeface(
                                    currentCheckedItem.getTypeface(),
                                    Typeface.BOLD
                                )
                            }
                            // Remembered only for RadioButtons, so a non-button id leaves the
                            // earlier bold item recorded.
                            previousCheckedItem = currentCheckedItem
                        }
                    }
                    changeListener?.invoke(checkId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Single slot: each call to addChangeListener replaces the previous callback.
     */
    protected open var changeListener: ((Int) -> Unit)? = null

    fun addChangeListener(externalListener: (Int) -> Unit) {
        this.changeListener = externalListener
    }

    /**
     * Takes effect on later checks only; an item that is already bold stays bold.
     */
    fun shouldBoldChecked(shouldBold: Boolean) {
        this.shouldBoldCheckedItem = shouldBold
    }
}
