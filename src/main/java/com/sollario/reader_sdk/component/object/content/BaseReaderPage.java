package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

/**
 * A page of an edition (ReaderPage) or an article shown over a page (PopupPage). Its parent is
 * the edition, so getParentId() is the edition guid. The loaded content (pdf bytes or article)
 * is kept in memory only and is not stored or parcelled.
 */
public abstract class BaseReaderPage extends BaseContent {

    private String mEditionGuid;
    private String mPageId;
    private int mPageNum;
    private String mIosPid;
    private String mName;
    private String mThumbnailUrl;
    private transient SimpleContent<?> mPageContent;

    public BaseReaderPage() {
    }

    public BaseReaderPage(BaseReaderPage page) {
        super(page);
        mEditionGuid = page.getEditionGuid();
        mPageId = page.getPageId();
        mPageNum = page.getPageNum();
        mIosPid = page.getIosPid();
        mName = page.getName();
        mThumbnailUrl = page.getThumbnailUrl();
        mPageContent = page.getPageContent();
    }

    /**
     * Loaded content (a SimpleContent) is kept as the page content; its file location is merged
     * like any other content.
     */
    @Override
    public boolean addContent(IContent content) {
        if (content instanceof SimpleContent) {
            mPageContent = (SimpleContent<?>) content;
        }
        return super.addContent(content);
    }

    public String getEditionGuid() {
        return mEditionGuid;
    }

    public String getIosPid() {
        return mIosPid;
    }

    public String getName() {
        return mName;
    }

    public SimpleContent<?> getPageContent() {
        return mPageContent;
    }

    /**
     * For a page its own page id, for a popup the id of the page it sits on.
     */
    public String getPageId() {
        return mPageId;
    }

    public int getPageNum() {
        return mPageNum;
    }

    @Override
    public String getParentId() {
        return mEditionGuid;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setEditionGuid(String editionGuid) {
        mEditionGuid = editionGuid;
    }

    public void setIosPid(String iosPid) {
        mIosPid = iosPid;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public void setPageNum(int pageNum) {
        mPageNum = pageNum;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    /**
     * Page fields follow the base fields, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mEditionGuid);
        out.writeString(mPageId);
        out.writeInt(mPageNum);
        out.writeString(mIosPid);
        out.writeString(mName);
        out.writeString(mThumbnailUrl);
    }

    public BaseReaderPage(Parcel in) {
        super(in);
        mEditionGuid = in.readString();
        mPageId = in.readString();
        mPageNum = in.readInt();
        mIosPid = in.readString();
        mName = in.readString();
        mThumbnailUrl = in.readString();
    }
}
