package com.sollario.reader_sdk.component.object.config;

/**
 * A menu shown over the content from a floating button, read from config like any menu.
 */
public class PSConfigFloatingMenu extends PSConfigMenu {

    public PSConfigFloatingMenu() { }
}
