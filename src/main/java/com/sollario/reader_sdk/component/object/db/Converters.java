/*
 * Turns ContentOptions into a byte array for a Room column and back, by writing it to a Parcel and
 * marshalling the bytes.
 */
package com.sollario.reader_sdk.component.object.db;

import android.os.Parcel;

import androidx.room.TypeConverter;

import com.sollario.reader_sdk.component.content.ContentOptions;

/**
 * Room column conversions: ContentOptions are stored as their parcel bytes.
 */
public class Converters {

    @TypeConverter
    public static byte[] fromContentOptions(ContentOptions options) {
        if (options == null) {
            return null;
        }
        // The parcel comes from a pool and is recycled in finally, even when writing or
        // marshalling throws.
        Parcel parcel = Parcel.obtain();
        try {
            options.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    @TypeConverter
    public static ContentOptions toContentOptions(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data; without this rewind the
            // creator would start reading past it.
            parcel.setDataPosition(0);
            return ContentOptions.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
