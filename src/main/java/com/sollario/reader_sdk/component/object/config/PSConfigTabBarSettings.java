package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Tab bar settings of a navigation bar, read from config. Carried as a whole; nothing reads into
 * it yet.
 */
public class PSConfigTabBarSettings implements Serializable {

    public PSConfigTabBarSettings() { }
}
