/*
 * Content record whose payload is a byte array, extending SimpleContent with an optional zip
 * location. It can be rebuilt from a Parcel or from a cached object. From a cached object it takes
 * the data, the download id when one is set, and the requested path.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

public class ByteContent extends SimpleContent<byte[]> {

    private String mZipLocation;

    public ByteContent() {
    }

    public String getZipLocation() {
        return mZipLocation;
    }

    public void setZipLocation(String zipLocation) {
        mZipLocation = zipLocation;
    }

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields go first, so the Parcel constructor calls super(in) before reading
        // the byte array and then the zip location.
        super.writeToParcel(out, flags);
        out.writeByteArray(mContent);
        out.writeString(mZipLocation);
    }

    public static final Parcelable.Creator<ByteContent> CREATOR
            = new Parcelable.Creator<ByteContent>() {
        public ByteContent createFromParcel(Parcel in) {
            return new ByteContent(in);
        }

        public ByteContent[] newArray(int size) {
            return new ByteContent[size];
        }
    };

    public ByteContent(Parcel in) {
        super(in);
        mContent = in.createByteArray();
        mZipLocation = in.readString();
    }

    public ByteContent(CachedObject object) {
        super(object);
        mContent = object.data;

        // A download id below 0 leaves the id from the superclass unchanged; otherwise, for
        // example, id 42 becomes the string "42".
        if (object.getDownloadId() > -1) {
            mId = String.valueOf(object.getDownloadId());
        }

        ContentOptions contentOptions = object.getContentOptions();
        // Without content options the zip location stays null.
        if(contentOptions != null) {
            mZipLocation = contentOptions.requestedPath;
        }
    }
}
