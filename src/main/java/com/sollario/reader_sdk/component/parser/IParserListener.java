package com.sollario.reader_sdk.component.parser;

/**
 * Told whether a parse succeeded.
 */
public interface IParserListener {

    void successful();

    void failed();
}
