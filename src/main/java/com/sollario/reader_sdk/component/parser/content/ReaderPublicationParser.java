/*
 * Builds a ReaderPublication from its JSON object, then hands the "editions" array to a ListParser
 * wrapping a page-less ReaderEditionParser, so each edition carries the publication's id unless
 * its own JSON gives a publicationId.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.ListParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a publication JSON object {id, displayName, editions: [edition without pages, newest
 * first]} into a ReaderPublication; its editions belong to it unless they name another.
 */
public class ReaderPublicationParser extends BasicParser {

    private final String mPublicationId;

    public ReaderPublicationParser(String publicationId) {
        mPublicationId = publicationId;
    }

    @Override
    public ReaderPublication parse(Object input) throws Exception {
        JSONObject json = toJsonObject(input);
        if (json == null) {
            return null;
        }
        ReaderPublication publication = new ReaderPublication();
        // The constructor id is set first, so readContent replaces it only when the JSON has "id".
        publication.setId(mPublicationId);
        readContent(publication, json);
        // Built after readContent, so the editions get the JSON id: constructor "p1" and JSON id
        // "p2" give editions of "p2".
        ReaderEditionParser editionParser = new ReaderEditionParser(publication.getId());
        // Each edition's "pages" array is ignored here.
        editionParser.setParsePages(false);
        JSONArray editions = json.optJSONArray("editions");
        // A missing "editions" key gives an empty list, never null.
        List<ReaderEdition> list = editions != null
                ? new ListParser<ReaderEdition>(editionParser).parse(editions) : new ArrayList<>();
        publication.setEditions(list);
        return publication;
    }
}
