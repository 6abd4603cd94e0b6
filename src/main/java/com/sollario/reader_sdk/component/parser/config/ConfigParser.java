package com.sollario.reader_sdk.component.parser.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONObject;

/**
 * Reads the config JSON into a PSConfig: its keys are PSConfig's public field names, nested
 * objects those of the field's type (item states are keyed DEFAULT, ACTIVE, INACTIVE).
 */
public class ConfigParser extends BasicParser {

    public ConfigParser() {
    }

    @Override
    public PSConfig parse(Object input) throws Exception {
        JSONObject json = toJsonObject(input);
        if (json == null) {
            return null;
        }
        // The reader's and articles' settings are of the reader type, so they are made before
        // filling (fill fills the object a field already holds).
        PSConfig config = new PSConfig();
        config.reader.settings = new PSConfigGenericReaderSettings();
        config.articles.settings = new PSConfigGenericReaderSettings();
        return fill(config, json);
    }
}
