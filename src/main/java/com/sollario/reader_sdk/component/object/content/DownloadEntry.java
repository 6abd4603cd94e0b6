package com.sollario.reader_sdk.component.object.content;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager.PSDownloadState;

/**
 * The download state of one edition, stored in the EditionDatabase under its edition guid,
 * with the downloaded zip's location and the options of the download.
 */
@Entity(tableName = "download_entries")
public class DownloadEntry implements Cloneable {

    @PrimaryKey
    @NonNull
    private String mEditionGuid;
    private PSDownloadState mState;
    private String mZipLocation;
    private ContentOptions mContentOptions;

    public DownloadEntry() {
    }

    /**
     * A shallow copy: the content options object is shared.
     */
    @Override
    public DownloadEntry clone() {
        try {
            return (DownloadEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    @NonNull
    public String getEditionGuid() {
        return mEditionGuid;
    }

    public PSDownloadState getState() {
        return mState;
    }

    public String getZipLocation() {
        return mZipLocation;
    }

    public void setContentOptions(ContentOptions contentOptions) {
        mContentOptions = contentOptions;
    }

    public void setEditionGuid(@NonNull String editionGuid) {
        mEditionGuid = editionGuid;
    }

    public void setState(PSDownloadState state) {
        mState = state;
    }

    public void setZipLocation(String zipLocation) {
        mZipLocation = zipLocation;
    }
}
