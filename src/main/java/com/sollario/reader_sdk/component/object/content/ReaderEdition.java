/*
 * Adds to the edition collection a publication name and the url of its article list, both stored
 * as columns, plus sections and articles that live only on the object. addContent merges a fresher
 * copy field by field on top of the collection's own merge. equals and hashCode cover only the
 * stored strings. Parcelling appends the two strings after the collection's fields, so sections,
 * articles and pages never cross a parcel.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.List;
import java.util.Objects;

/**
 * An edition of a publication, stored in the ContentDatabase. Its articles (popup pages) come
 * from the popup list url; articles and sections are held in memory only.
 */
@Entity(tableName = "editions", primaryKeys = {"mId"})
public class ReaderEdition extends PageCollection {

    private String mPublicationName;
    private String mPopupListUrl;
    // Not a column, so an edition read from the database or built from a parcel has null sections
    // until they are set or merged in.
    @Ignore
    private List<ReaderSection> mSections;
    @Ignore
    private PageGroups mArticles;

    public ReaderEdition() {
    }

    /**
     * Adds the collection fields, then the edition's non-empty strings, sections and articles.
     */
    @Override
    public boolean addContent(IContent content) {
        // The collection merge runs first, so base fields, collection strings and pages are
        // updated before the edition's own fields are looked at.
        boolean added = super.addContent(content);

        if (content instanceof ReaderEdition) {
            ReaderEdition edition = (ReaderEdition) content;

            if (isNewValue(mPublicationName, edition.getPublicationName())) {
                mPublicationName = edition.getPublicationName();
                added = true;
            }
            if (isNewValue(mPopupListUrl, edition.getPopupListUrl())) {
                mPopupListUrl = edition.getPopupListUrl();
                added = true;
            }
            // Sections and articles replace the held ones only when the incoming ones are
            // non-empty. Replacing them does not by itself set added, so the return value reflects
            // only the other fields.
            if (edition.getSections() != null && !edition.getSections().isEmpty()) {
                mSections = edition.getSections();
            }
            if (edition.getArticles() != null && !edition.getArticles().isEmpty()) {
                mArticles = edition.getArticles();
            }
        }

        return added;
    }

    @Override
    public boolean equals(Object o) {
        // The cast below runs only once the collection comparison has passed. Sections and
        // articles take no part, so two editions that differ only in them are equal.
        if (!super.equals(o)) {
            return false;
        }
        ReaderEdition that = (ReaderEdition) o;

        return Objects.equals(mPublicationName, that.mPublicationName)
                && Objects.equals(mPopupListUrl, that.mPopupListUrl);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal editions hash alike.
        return Objects.hash(super.hashCode(), mPublicationName, mPopupListUrl);
    }

    public PageGroups getArticles() {
        return mArticles;
    }

    public String getPopupListUrl() {
        return mPopupListUrl;
    }

    public String getPublicationName() {
        return mPublicationName;
    }

    public List<ReaderSection> getSections() {
        return mSections;
    }

    public void setArticles(PageGroups articles) {
        mArticles = articles;
    }

    public void setPopupListUrl(String popupListUrl) {
        mPopupListUrl = popupListUrl;
    }

    public void setPublicationName(String publicationName) {
        mPublicationName = publicationName;
    }

    public void setSections(List<ReaderSection> sections) {
        mSections = sections;
    }

    /**
     * Edition fields follow the collection fields, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mPublicationName);
        out.writeString(mPopupListUrl);
    }

    public static final Parcelable.Creator<ReaderEdition> CREATOR = new Parcelable.Creator<ReaderEdition>() {
        @Override
        public ReaderEdition createFromParcel(Parcel in) {
            return new ReaderEdition(in);
        }

        @Override
        public ReaderEdition[] newArray(int size) {
            return new ReaderEdition[size];
        }
    };

    // Reads the two strings after the collection's fields, in the order writeToParcel wrote them;
    // sections and articles are not in the parcel and stay null.
    @Ignore
    protected ReaderEdition(Parcel in) {
        super(in);
        mPublicationName = in.readString();
        mPopupListUrl = in.readString();
    }
}
