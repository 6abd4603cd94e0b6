package com.sollario.reader_sdk.component.object.content;

/**
 * A search hit: the id is the guid of the edition it was found in, with the page number and the
 * page's display name.
 */
public class SearchResult extends BaseContent {

    private int mPageNum;

    public SearchResult() {
    }

    public int getPageNum() {
        return mPageNum;
    }

    /**
     * The result's id is already the edition guid.
     */
    @Override
    public String getParentId() {
        return mId;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }
}
