package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Look and action of a config item in one state. Unset colours hold 1 and unset numbers hold -1,
 * so that they can be filled from the default state (0 is a real colour).
 */
public class PSConfigItemState implements Serializable {

    public enum ITEM_STATE {
        DEFAULT, ACTIVE, INACTIVE
    }

    public String label;
    public int backgroundColor = 1;
    public int textColor = 1;
    public int tintColor = 1;
    public String font;
    public int fontSize = -1;
    public int fontStyle = -1;
    public int priority = -1;
    public int size = -1;
    public int minWidth = -1;
    public int heightPercentage = -1;
    public String mTextAlignment;
    public String url;
    public PSConfigAction action;

    public PSConfigItemState() { }
}
