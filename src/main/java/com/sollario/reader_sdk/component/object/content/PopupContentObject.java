/*
 * Carries a page's popup item, its text, author and links, on top of the Feed fields, and passes
 * through a Parcel with the Feed part first and its own fields after in a fixed order. Equality
 * and hashing rest on the id together with the body.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

@SuppressWarnings("unused")
public class PopupContentObject extends Feed {

    private String mAuthor;
    private String mBody;
    private String mHeadline;
    private int mParentPage;
    private String mShareLink;
    private String mImageUrl;

    public PopupContentObject() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // The first test needs a non-empty body and id on the argument; the two then match when
        // body followed by id reads the same on both sides.
        boolean result = false;

        if (obj instanceof PopupContentObject) {
            PopupContentObject contentObj = (PopupContentObject) obj;
            String objectBody = contentObj.getBody();
            String objectId = contentObj.getId();

            if (!TextUtils.isEmpty(objectBody) && !TextUtils.isEmpty(objectId)) {
                if ((objectBody + objectId).equals(mBody + mId)) {
                    result = true;
                }
            }
        }
        if (!result) {
            // the body counts here too, as it does in the hash
            result = super.equals(obj) && Objects.equals(mBody, ((PopupContentObject) obj).getBody());
        }

        return result;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getBody() {
        return mBody;
    }

    @Override
    public String getContent() {
        return getBody();
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getParentId() {
        // The parent page number as text, so 12 gives "12" and an unset page gives "0".
        return String.valueOf(getParentPage());
    }

    public int getParentPage() {
        return mParentPage;
    }

    public String getShareLink() {
        return mShareLink;
    }

    @Override
    public int hashCode() {
        int result;

        // Uses id and body only when both are set; otherwise Feed's hash is used.
        if (mId != null && mBody != null) {
            result = Objects.hash(mId, mBody);
        } else {
            result = super.hashCode();
        }

        return result;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setHeadline(String headline) {
        mHeadline = headline;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setParentPage(int parentPage) {
        mParentPage = parentPage;
    }

    public void setShareLink(String shareLink) {
        mShareLink = shareLink;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Feed part is written first, then these fields in the order the Parcel constructor
        // reads them; the two sequences must stay aligned.
        super.writeToParcel(dest, flags);

        dest.writeString(mAuthor);
        dest.writeString(mBody);
        dest.writeString(mHeadline);
        dest.writeInt(mParentPage);
        dest.writeString(mShareLink);
        dest.writeString(mImageUrl);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<PopupContentObject> CREATOR = new Parcelable.Creator<PopupContentObject>() {
        @Override
        public PopupContentObject createFromParcel(Parcel in) {
            return new PopupContentObject(in);
        }

        @Override
        public PopupContentObject[] newArray(int size) {
            return new PopupContentObject[size];
        }
    };

    protected PopupContentObject(Parcel in) {
        // Reads the Feed part first, then these fields in exactly the order writeToParcel wrote
        // them.
        super(in);

        mAuthor = in.readString();
        mBody = in.readString();
        mHeadline = in.readString();
        mParentPage = in.readInt();
        mShareLink = in.readString();
        mImageUrl = in.readString();
    }
}
