package com.sollario.reader_sdk.component.object.config;

/**
 * Config of the reader (and of the articles). Its settings must be PSConfigGenericReaderSettings.
 */
public class PSConfigGenericReader extends PSConfigGenericView {

    public String uniqueId;

    public PSConfigGenericReader() { }

    @Override
    public PSConfigGenericReaderSettings getSettings() {
        return (PSConfigGenericReaderSettings) settings;
    }
}
