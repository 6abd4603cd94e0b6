/*
 * A stored edition page that also holds the tappable overlay items laid over it; those items are
 * kept in memory only and go neither to the database nor through a parcel.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.List;

/**
 * A page of an edition (pageType "normal"), stored in the ContentDatabase. The overlay media
 * objects are loaded with the page and not stored.
 */
@Entity(tableName = "reader_pages", primaryKeys = {"mId"})
public class ReaderPage extends BaseReaderPage {

    @Ignore
    private List<MediaObject> mMediaObjects;

    public ReaderPage() {
    }

    @Ignore
    public ReaderPage(ReaderPage page) {
        super(page);
        // Shares the source page's list rather than copying it, so changing the items of one page
        // changes the other's too.
        mMediaObjects = page.getMediaObjects();
    }

    public List<MediaObject> getMediaObjects() {
        return mMediaObjects;
    }

    public void setMediaObjects(List<MediaObject> mediaObjects) {
        mMediaObjects = mediaObjects;
    }

    public static final Parcelable.Creator<ReaderPage> CREATOR = new Parcelable.Creator<ReaderPage>() {
        @Override
        public ReaderPage createFromParcel(Parcel in) {
            return new ReaderPage(in);
        }

        @Override
        public ReaderPage[] newArray(int size) {
            return new ReaderPage[size];
        }
    };

    @Ignore
    protected ReaderPage(Parcel in) {
        // Only the base page fields are read, so a page rebuilt from a parcel has null media
        // objects.
        super(in);
    }
}
