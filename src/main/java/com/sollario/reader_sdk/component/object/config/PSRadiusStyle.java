package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Corner radius style of a navigation bar, read from config. Carried as a whole; nothing reads
 * into it yet.
 */
public class PSRadiusStyle implements Serializable {

    public PSRadiusStyle() { }
}
