/*
 * Base for content records that describe stored or downloadable content by id, key, file name,
 * directory, URL and type, with flags for bookmark, download, encryption and where the record came
 * from. Records can be passed as Parcelables or Serializables. addContent and mergeWith combine
 * them by copying non-empty text fields from another record and reporting whether anything
 * changed. hasContent and getFullPath both need key, file name and content directory to be set.
 * Equality and hashing leave out the cache and zip origin flags.
 */
package com.sollario.reader_sdk.component.object.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class BaseContent implements IContent, Parcelable, Serializable {

    private String mDisplayName;
    private boolean mIsEncrypted;
    private String mUrl;
    private String mFileName;
    private String mContentDir;
    private String mContentType;
    private boolean mIsBookmarked;
    private boolean mIsDownloaded;
    @NonNull // Room: mId is the primary key of the stored pages and editions
    protected String mId;
    private String mPageType;
    private String mKey;
    private boolean mIsFromCache;
    private boolean mIsFromZip;

    public BaseContent() {
    }

    /**
     * Takes each of key, file name, content dir, display name, content type, page type and URL
     * from content only when the incoming value is non-empty and differs. Empty incoming values
     * therefore never erase stored ones. Returns true if at least one field changed. The id and
     * the bookmark, download and encryption flags are not touched here.
     */
    @Override
    public boolean addContent(IContent content) {
        boolean isContentDataAdded = false;

        //Add key
        String key = content.getKey();
        // equals is called on the incoming key, which is non-null at this point, so a null stored
        // key counts as different and gets replaced.
        if(!TextUtils.isEmpty(key) && !key.equals(getKey())) {
            isContentDataAdded = true;
            setKey(key);
        }

        //Add file name
        String fileName = content.getFileName();
        if(!TextUtils.isEmpty(fileName) && !fileName.equals(getFileName())) {
            isContentDataAdded = true;
            setFileName(fileName);
        }

        //Add content dir
        String contentDir = content.getContentDir();
        if(!TextUtils.isEmpty(contentDir) && !contentDir.equals(getContentDir())) {
            isContentDataAdded = true;
            setContentDir(contentDir);
        }

        //Add display name
        String displayName = content.getDisplayName();
        if(!TextUtils.isEmpty(displayName) && !displayName.equals(getDisplayName())) {
            isContentDataAdded = true;
            setDisplayName(displayName);
        }

        //Add content type
        String contentType = content.getContentType();
        if(!TextUtils.isEmpty(contentType) && !contentType.equals(getContentType())) {
            isContentDataAdded = true;
            setContentType(contentType);
        }

        //Add page type
        String pageType = content.getPageType();
        if(!TextUtils.isEmpty(pageType) && !pageType.equals(getPageType())) {
            isContentDataAdded = true;
            setPageType(pageType);
        }

        //Add url
        String url = content.getUrl();
        if(!TextUtils.isEmpty(url) && !url.equals(getUrl())) {
            isContentDataAdded = true;
            setUrl(url);
        }

        // When any text field changed, the origin flags follow the incoming record; otherwise they
        // can only be switched on. For example, if nothing changed and content.isFromCache() is
        // false, this record keeps its current flag. If it is true, the flag becomes true.
        if(isContentDataAdded || content.isFromCache()) {
            setIsFromCache(content.isFromCache());
        }

        if(isContentDataAdded || content.isFromZip()) {
            setIsFromZip(content.isFromZip());
        }

        return isContentDataAdded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so two different subclasses with identical fields
        // are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        BaseContent that = (BaseContent) o;

        // Records that differ only in mIsFromCache or mIsFromZip compare equal. hashCode covers
        // the same field set, which keeps equal objects hashing alike.
        return new EqualsBuilder()
                .append(mIsBookmarked, that.mIsBookmarked)
                .append(mIsDownloaded, that.mIsDownloaded)
                .append(mId, that.mId)
                .append(mContentDir, that.mContentDir)
                .append(mContentType, that.mContentType)
                .append(mFileName, that.mFileName)
                .append(mPageType, that.mPageType)
                .append(mUrl, that.mUrl)
                .append(mKey, that.mKey)
                .append(mDisplayName, that.mDisplayName)
                .append(mIsEncrypted, that.isEncrypted())
                .isEquals();
    }

    @Override
    public String getContentDir() {
        return mContentDir;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public String getFullPath() {
        // Parses the directory as a URI and appends the file name as one path segment. Returns
        // null unless key, file name and directory are all non-empty, even though the key is not
        // part of the path.
        return hasContent() ? Uri.parse(mContentDir).buildUpon().appendPath(mFileName).toString() : null;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getPageType() {
        return mPageType;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean hasContent() {
        return !TextUtils.isEmpty(getKey()) && !TextUtils.isEmpty(getFileName()) && !TextUtils.isEmpty(getContentDir());
    }

    @Override
    public int hashCode() {
        // 17 and 37 are the builder's initial value and multiplier. Any field added to equals must
        // be added here too.
        return new HashCodeBuilder(17, 37).append(mId).append(mContentDir).append(mContentType).append(mFileName).append(mIsBookmarked).append(mIsDownloaded).append(mPageType).append(mUrl).append(mKey).append(mDisplayName).append(mIsEncrypted).toHashCode();
    }

    @Override
    public boolean isBookmarked() {
        return mIsBookmarked;
    }

    @Override
    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    @Override
    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    @Override
    public boolean isFromCache() {
        return mIsFromCache;
    }

    @Override
    public boolean isFromZip() {
        return mIsFromZip;
    }

    /**
     * Runs addContent and, only when it changed a text field, also takes the other record's
     * encryption, bookmark and download flags. A null argument, or a record that adds nothing,
     * leaves this one as it is.
     */
    public void mergeWith(BaseContent baseContent) {
        if(baseContent != null) {
            boolean isContentDataAdded = addContent(baseContent);
            if(isContentDataAdded) {
                mIsEncrypted = baseContent.isEncrypted();
                mIsBookmarked = baseContent.isBookmarked();
                mIsDownloaded = baseContent.isDownloaded();
            }
        }
    }

    public void setContentDir(String contentDir) {
        mContentDir = contentDir;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        mIsBookmarked = isBookmarked;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        mIsDownloaded = isDownloaded;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        mIsEncrypted = isEncrypted;
    }

    public void setIsFromCache(boolean isFromCache) {
        mIsFromCache = isFromCache;
    }

    public void setIsFromZip(boolean isFromZip) {
        mIsFromZip = isFromZip;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Booleans are written as single bytes, 1 or 0. The Parcel constructor must read in exactly
     * this order, and ByteContent appends its own fields after this call.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mDisplayName);
        out.writeString(mUrl);
        out.writeString(mFileName);
        out.writeString(mContentDir);
        out.writeString(mContentType);
        out.writeByte((byte) (mIsBookmarked ? 1 : 0));
        out.writeByte((byte) (mIsDownloaded ? 1 : 0));
        out.writeString(mPageType);
        out.writeString(mKey);
        out.writeByte((byte) (mIsFromCache ? 1 : 0));
        out.writeByte((byte) (mIsFromZip ? 1 : 0));
        out.writeByte((byte) (mIsEncrypted ? 1 : 0));
    }

    /**
     * Reads in the order writeToParcel wrote; a null id comes back null.
     */
    public BaseContent(Parcel in) {
        // If reading throws, the exception is printed and the fields already read are kept; the
        // rest stay null or false.
        try {
            mId = in.readString();
            mDisplayName = in.readString();
            mUrl = in.readString();
            mFileName = in.readString();
            mContentDir = in.readString();
            mContentType = in.readString();
            mIsBookmarked = in.readByte() != 0;
            mIsDownloaded = in.readByte() != 0;
            mPageType = in.readString();
            mKey = in.readString();
            mIsFromCache = in.readByte() != 0;
            mIsFromZip = in.readByte() != 0;
            mIsEncrypted = in.readByte() != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key, file name and the bookmark and download flags are not copied, so they stay null or
     * false and hasContent is false for the copy. A null argument throws NullPointerException.
     */
    public BaseContent(BaseContent baseContent) {
        mId = baseContent.getId();
        mUrl = baseContent.getUrl();
        mContentDir = baseContent.getContentDir();
        mContentType = baseContent.getContentType();
        mDisplayName = baseContent.getDisplayName();
        mIsFromCache = baseContent.isFromCache();
        mIsFromZip = baseContent.isFromZip();
        mIsEncrypted = baseContent.isEncrypted();
        mPageType = baseContent.getPageType();
    }
}
