package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.nio.charset.StandardCharsets;

/**
 * Text content, such as JSON fetched from an endpoint; the cached bytes are read as UTF-8.
 */
public class Feed extends SimpleContent<String> {

    public Feed() {
    }

    public Feed(CachedObject object) {
        super(object);
        if (object.data != null) {
            mContent = new String(object.data, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String getParentId() {
        return null;
    }

    /**
     * The text follows the base fields; the Parcel constructor reads it back in that order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mContent);
    }

    public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    protected Feed(Parcel in) {
        super(in);
        mContent = in.readString();
    }
}
