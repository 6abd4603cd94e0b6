package com.sollario.reader_sdk.component.parser;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a JSON array with one item parser; items the item parser returns null for are left out.
 */
public class ListParser<T> extends BasicParser {

    private final BasicParser mItemParser;

    public ListParser(BasicParser itemParser) {
        mItemParser = itemParser;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> parse(Object input) throws Exception {
        JSONArray array = toJsonArray(input);
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = mItemParser.parse(array.get(i));
            if (item != null) {
                list.add((T) item);
            }
        }
        return list;
    }
}
