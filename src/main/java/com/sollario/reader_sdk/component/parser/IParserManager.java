package com.sollario.reader_sdk.component.parser;

/**
 * Runs parsers.
 */
public interface IParserManager {

    /**
     * Parses the input (a String, JSONObject or JSONArray) with the parser. Returns the result,
     * or null when parsing failed; the listener, if any, is told either way.
     */
    Object parse(BasicParser parser, Object input, IParserListener listener);
}
