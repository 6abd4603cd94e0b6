/*
 * Turns a search answer, in any form toJsonObject accepts, into a SearchResults holding one
 * SearchResult per entry of its "results" array, kept in array order.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.SearchResult;
import com.sollario.reader_sdk.component.object.content.SearchResults;
import com.sollario.reader_sdk.component.parser.BasicParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the search answer {results: [{id (edition guid), pageNum, displayName}]}.
 */
public class SearchResultsParser extends BasicParser {

    public SearchResultsParser() {
    }

    @Override
    public SearchResults parse(Object input) throws Exception {
        JSONObject json = toJsonObject(input);
        JSONArray results = json != null ? json.optJSONArray("results") : null;
        // Input that gives no JSON object, or a missing or non-array "results", yields null rather
        // than an empty SearchResults.
        if (results == null) {
            return null;
        }
        SearchResults searchResults = new SearchResults();
        for (int i = 0; i < results.length(); i++) {
            // getJSONObject throws when an entry is not an object, so one bad entry fails the
            // whole parse.
            JSONObject item = results.getJSONObject(i);
            SearchResult result = new SearchResult();
            readContent(result, item);
            // optInt gives 0 when pageNum is absent or can't be read as a number.
            result.setPageNum(item.optInt("pageNum"));
            searchResults.results.add(result);
        }
        return searchResults;
    }
}
