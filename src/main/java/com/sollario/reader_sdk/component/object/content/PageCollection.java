package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.text.TextUtils;

import androidx.room.Ignore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A collection of pages, i.e. an edition. The edition guid is the id itself, so getEditionGuid()
 * and getId() never differ. The page list is never null; the page groups exist only once pages
 * are set. The date is written dd/MM/yyyy. Pages are stored in their own tables, not with the
 * collection, and are not parcelled.
 */
public class PageCollection extends BaseContent {

    private String mPublicationId;
    private String mDate;
    private String mZipUrl;
    private String mName;
    @Ignore
    private List<BaseReaderPage> mPages = new ArrayList<>();
    @Ignore
    private PageGroups mPageGroups;

    public PageCollection() {
    }

    /**
     * Adds the base fields, then the collection's non-empty strings, and its pages when it has
     * any. An incoming collection without pages (e.g. a stored row) keeps the pages held here.
     */
    @Override
    public boolean addContent(IContent content) {
        boolean added = super.addContent(content);

        if (content instanceof PageCollection) {
            PageCollection collection = (PageCollection) content;

            if (isNewValue(mPublicationId, collection.getPublicationId())) {
                mPublicationId = collection.getPublicationId();
                added = true;
            }
            if (isNewValue(mDate, collection.getDate())) {
                mDate = collection.getDate();
                added = true;
            }
            if (isNewValue(mZipUrl, collection.getZipUrl())) {
                mZipUrl = collection.getZipUrl();
                added = true;
            }
            if (isNewValue(mName, collection.getName())) {
                mName = collection.getName();
                added = true;
            }
            List<BaseReaderPage> pages = collection.getPages();
            if (!pages.isEmpty() && !pages.equals(mPages)) {
                setPages(pages);
                added = true;
            }
        }

        return added;
    }

    protected static boolean isNewValue(String current, String value) {
        return !TextUtils.isEmpty(value) && !value.equals(current);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        PageCollection that = (PageCollection) o;

        return Objects.equals(mPublicationId, that.mPublicationId)
                && Objects.equals(mDate, that.mDate)
                && Objects.equals(mZipUrl, that.mZipUrl)
                && Objects.equals(mName, that.mName)
                && mPages.equals(that.mPages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mPublicationId, mDate, mZipUrl, mName, mPages);
    }

    /**
     * Release date, dd/MM/yyyy.
     */
    public String getDate() {
        return mDate;
    }

    public String getEditionGuid() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPageCount() {
        return mPages.size();
    }

    public PageGroups getPageGroups() {
        return mPageGroups;
    }

    public List<BaseReaderPage> getPages() {
        return mPages;
    }

    /**
     * The parent of an edition is its publication.
     */
    @Override
    public String getParentId() {
        return mPublicationId;
    }

    public String getPublicationId() {
        return mPublicationId;
    }

    public String getZipUrl() {
        return mZipUrl;
    }

    public void setDate(String date) {
        mDate = date;
    }

    /**
     * Same as setId: the edition guid is the id.
     */
    public void setEditionGuid(String editionGuid) {
        mId = editionGuid;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPageGroups(PageGroups pageGroups) {
        mPageGroups = pageGroups;
    }

    /**
     * Keeps a copy of the list (null gives an empty one) and groups the pages one per group; an
     * empty list leaves no groups.
     */
    public void setPages(List<? extends BaseReaderPage> pages) {
        mPages = (pages != null) ? new ArrayList<>(pages) : new ArrayList<>();
        mPageGroups = mPages.isEmpty() ? null : new PageGroups(new ArrayList<>(mPages));
    }

    public void setPublicationId(String publicationId) {
        mPublicationId = publicationId;
    }

    public void setZipUrl(String zipUrl) {
        mZipUrl = zipUrl;
    }

    /**
     * Collection fields follow the base fields, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mPublicationId);
        out.writeString(mDate);
        out.writeString(mZipUrl);
        out.writeString(mName);
    }

    @Ignore
    public PageCollection(Parcel in) {
        super(in);
        mPublicationId = in.readString();
        mDate = in.readString();
        mZipUrl = in.readString();
        mName = in.readString();
    }
}
