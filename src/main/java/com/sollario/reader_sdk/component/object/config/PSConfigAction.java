/*
 * An action of a config item state: a name plus a map of named arguments.
 */
package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.HashMap;

public class PSConfigAction implements Serializable {

    public String name;
    public HashMap<String, Object> args;

    public PSConfigAction() { }
}
