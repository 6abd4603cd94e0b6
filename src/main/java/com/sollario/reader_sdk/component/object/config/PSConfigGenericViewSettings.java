package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Colours of a screen read from config. A colour of 0 counts as unset for the screens.
 */
public class PSConfigGenericViewSettings implements Serializable {

    public int backgroundColor;
    public int selectionColour;
    public int textColor;
    public int buttonColor;
    public int buttonTextColor;

    public PSConfigGenericViewSettings() { }
}
