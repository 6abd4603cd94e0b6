package com.sollario.reader_sdk.component.comparison;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IContentManager.IContentListListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Compares freshly fetched editions with the ones stored in the database.
 */
public class PSComparisonManager {

    private final IContentManager mContentManager;

    public PSComparisonManager(IContentManager contentManager) {
        mContentManager = contentManager;
    }

    /**
     * Delivers the editions in their given order. An edition already stored is delivered as the
     * stored object (which keeps its local state: downloaded, bookmarked, its folder) with the
     * fetched values added, and its row is updated when that changed anything. Editions not
     * stored are delivered as fetched.
     */
    public void compareEditions(List<ReaderEdition> editions, IContentListListener<List<ReaderEdition>> listener) {
        if (editions == null || editions.isEmpty()) {
            listener.deliverContent(editions);
            return;
        }
        List<String> guids = new ArrayList<>(editions.size());
        for (ReaderEdition edition : editions) {
            guids.add(edition.getId());
        }
        mContentManager.getEditionListFromDb(guids, null, new IContentListListener<List<ReaderEdition>>() {
            @Override
            public void deliverContent(List<ReaderEdition> storedEditions) {
                HashMap<String, ReaderEdition> stored = new HashMap<>();
                for (ReaderEdition storedEdition : storedEditions) {
                    stored.put(storedEdition.getId(), storedEdition);
                }
                List<ReaderEdition> result = new ArrayList<>(editions.size());
                for (ReaderEdition edition : editions) {
                    ReaderEdition storedEdition = stored.get(edition.getId());
                    if (storedEdition == null) {
                        result.add(edition);
                    } else {
                        if (storedEdition.addContent(edition)) {
                            mContentManager.updateEdition(storedEdition, null);
                        }
                        result.add(storedEdition);
                    }
                }
                listener.deliverContent(result);
            }

            @Override
            public void failed(ContentException exception) {
                listener.failed(exception);
            }
        });
    }
}
