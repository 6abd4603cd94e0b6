package com.sollario.readerui.component.model;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One row of a settings list: id, icon, title and description resources, and how the row shows
 * (next arrow, toggle switch, custom text).
 */
public class SettingItem {
    /** Id resource the click handler switches on */
    public int mId;
    /** Drawable resource; 0 = no icon */
    public int mIcon;
    /** String resource of the title */
    public int mTitle;
    /** String resource of the description; 0 = none */
    public int mDescription;

    protected boolean mShowNextArrow;
    protected boolean mToggleSwitch;
    protected boolean mToggled;
    protected Function1<Boolean, Unit> mToggleSwitchAction;
    protected boolean mCustomText;
    protected Function0<String> mCustomTextGetter;

    public int getMId() {
        return mId;
    }

    public boolean isShowNextArrow() {
        return mShowNextArrow;
    }

    public void setShowNextArrow(boolean showNextArrow) {
        mShowNextArrow = showNextArrow;
    }

    public boolean isToggleSwitch() {
        return mToggleSwitch;
    }

    public void setToggleSwitch(boolean toggleSwitch) {
        mToggleSwitch = toggleSwitch;
    }

    public boolean isToggled() {
        return mToggled;
    }

    public void setToggled(boolean toggled) {
        mToggled = toggled;
    }

    public Function1<Boolean, Unit> getToggleSwitchAction() {
        return mToggleSwitchAction;
    }

    /** Runs with the new state when the user flips the switch */
    public void setToggleSwitchAction(Function1<Boolean, Unit> toggleSwitchAction) {
        mToggleSwitchAction = toggleSwitchAction;
    }

    public boolean isCustomText() {
        return mCustomText;
    }

    public void setCustomText(boolean customText) {
        mCustomText = customText;
    }

    public Function0<String> getCustomTextGetter() {
        return mCustomTextGetter;
    }

    /** Gives the row's custom text each time the row is shown */
    public void setCustomTextGetter(Function0<String> customTextGetter) {
        mCustomTextGetter = customTextGetter;
    }
}
