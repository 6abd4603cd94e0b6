package com.sollario.reader_sdk.component.parser;

/**
 * Runs a parser on its input, catching what it throws; a null result counts as a failure.
 */
public class PSParserManager implements IParserManager {

    @Override
    public Object parse(BasicParser parser, Object input, IParserListener listener) {
        Object result = null;
        try {
            result = parser.parse(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            if (result != null) {
                listener.successful();
            } else {
                listener.failed();
            }
        }
        return result;
    }
}
