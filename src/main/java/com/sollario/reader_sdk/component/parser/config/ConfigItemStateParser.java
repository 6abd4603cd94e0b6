package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

/**
 * Reads one item state (such as the asset defaultState.json) into a PSConfigItemState; its keys
 * are the state's public field names, and what it leaves out stays unset.
 */
public class ConfigItemStateParser extends BasicParser {

    public ConfigItemStateParser() {
    }

    @Override
    public PSConfigItemState parse(Object input) throws Exception {
        JSONObject json = toJsonObject(input);
        return json == null ? null : fill(new PSConfigItemState(), json);
    }
}
