package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * An article shown over a page (pageType "popup"), stored in the ContentDatabase. Its page id
 * is the id of the page it belongs to.
 */
@Entity(tableName = "popup_pages", primaryKeys = {"mId"})
public class PopupPage extends BaseReaderPage {

    public PopupPage() {
    }

    @Ignore
    public PopupPage(PopupPage page) {
        super(page);
    }

    public static final Parcelable.Creator<PopupPage> CREATOR = new Parcelable.Creator<PopupPage>() {
        @Override
        public PopupPage createFromParcel(Parcel in) {
            return new PopupPage(in);
        }

        @Override
        public PopupPage[] newArray(int size) {
            return new PopupPage[size];
        }
    };

    @Ignore
    protected PopupPage(Parcel in) {
        super(in);
    }
}
