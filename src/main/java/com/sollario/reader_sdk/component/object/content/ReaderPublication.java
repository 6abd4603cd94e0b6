package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication with its editions, newest first as delivered by the publication endpoint.
 */
public class ReaderPublication extends BaseContent {

    private List<ReaderEdition> mEditions = new ArrayList<>();
    private int mEditionCount;

    public ReaderPublication() {
    }

    public int getEditionCount() {
        return mEditionCount;
    }

    public List<ReaderEdition> getEditions() {
        return mEditions;
    }

    @Override
    public String getParentId() {
        return null;
    }

    public void setEditionCount(int editionCount) {
        mEditionCount = editionCount;
    }

    /**
     * Null gives an empty list; the edition count follows the list size.
     */
    public void setEditions(List<ReaderEdition> editions) {
        mEditions = (editions != null) ? editions : new ArrayList<>();
        mEditionCount = mEditions.size();
    }
}
