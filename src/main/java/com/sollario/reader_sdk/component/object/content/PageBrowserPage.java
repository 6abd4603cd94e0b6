package com.sollario.reader_sdk.component.object.content;

/**
 * An item of the page browser strip: a page's thumbnail url, page number and display name.
 */
public class PageBrowserPage extends BaseContent {

    private int mPageNum;

    public PageBrowserPage() {
    }

    public int getPageNum() {
        return mPageNum;
    }

    @Override
    public String getParentId() {
        return null;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }
}
