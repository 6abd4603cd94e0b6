package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed answer of the search endpoint.
 */
public class SearchResults {

    public List<SearchResult> results = new ArrayList<>();
}
