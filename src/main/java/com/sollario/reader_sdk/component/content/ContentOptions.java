/*
 * Carries the options of one content request through code and across Android component boundaries.
 * The values are public fields with defaults. The copy constructor duplicates every field. The
 * Parcelable pair writes and reads the same fields in the same order, turning boxed Booleans into
 * tagged values, booleans into 1 or 0, and the two Class fields into names that are resolved again
 * on read.
 */
package com.sollario.reader_sdk.component.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of a content request: what to fetch (unique id, page, type, date, count), where to
 * store it, how to fetch it, and how to show it in the reader. Unset values: null, -1 for
 * pageNum and count, 0 for the other numbers. pageType defaults to "normal"; a null pageType
 * means any type.
 */
public class ContentOptions implements Parcelable {

    public String requestedPath;
    public String pageType = "normal";
    public String pageId;
    public String additionalUrl;
    public String uniqueId;
    public String date;
    public String cacheStrategy;
    public int pageNum = -1;
    public int timeout;
    public int count = -1;
    public int httpRequestMethod;
    public int layoutId;
    /**
     * Boxed so that null stays distinct from true and false, which is why they travel through
     * writeValue and readValue rather than writeInt.
     */
    public Boolean bookmarked;
    public Boolean downloaded;
    public boolean isGonnaBeBig;
    public boolean forceMove;
    /**
     * The only booleans that start as true.
     */
    public boolean shouldWriteFile = true;
    public boolean shouldSaveRecord = true;
    public boolean wasLoadedFromReader;
    public boolean addToBackStack;
    public Class<?> fragmentClass;
    public Class<?> activityClass;

    public ContentOptions() {
    }

    /**
     * Copies field by field; strings and Class objects are shared references, neither of which can
     * be changed, and a null argument throws NullPointerException.
     */
    public ContentOptions(ContentOptions options) {
        requestedPath = options.requestedPath;
        pageType = options.pageType;
        pageId = options.pageId;
        additionalUrl = options.additionalUrl;
        uniqueId = options.uniqueId;
        date = options.date;
        cacheStrategy = options.cacheStrategy;
        pageNum = options.pageNum;
        timeout = options.timeout;
        count = options.count;
        httpRequestMethod = options.httpRequestMethod;
        layoutId = options.layoutId;
        bookmarked = options.bookmarked;
        downloaded = options.downloaded;
        isGonnaBeBig = options.isGonnaBeBig;
        forceMove = options.forceMove;
        shouldWriteFile = options.shouldWriteFile;
        shouldSaveRecord = options.shouldSaveRecord;
        wasLoadedFromReader = options.wasLoadedFromReader;
        addToBackStack = options.addToBackStack;
        fragmentClass = options.fragmentClass;
        activityClass = options.activityClass;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Classes are written by name. The Parcel constructor reads in this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A new field must be written here and read in the Parcel constructor at the same
        // position, or every later value lands in the wrong field.
        out.writeString(requestedPath);
        out.writeString(pageType);
        out.writeString(pageId);
        out.writeString(additionalUrl);
        out.writeString(uniqueId);
        out.writeString(date);
        out.writeString(cacheStrategy);
        out.writeInt(pageNum);
        out.writeInt(timeout);
        out.writeInt(count);
        out.writeInt(httpRequestMethod);
        out.writeInt(layoutId);
        out.writeValue(bookmarked);
        out.writeValue(downloaded);
        // Booleans travel as ints, 1 for true, and are read back as true for any non-zero value.
        out.writeInt(isGonnaBeBig ? 1 : 0);
        out.writeInt(forceMove ? 1 : 0);
        out.writeInt(shouldWriteFile ? 1 : 0);
        out.writeInt(shouldSaveRecord ? 1 : 0);
        out.writeInt(wasLoadedFromReader ? 1 : 0);
        out.writeInt(addToBackStack ? 1 : 0);
        // Only the name travels, so the receiving side must be able to load the same class.
        out.writeString(fragmentClass != null ? fragmentClass.getName() : null);
        out.writeString(activityClass != null ? activityClass.getName() : null);
    }

    /**
     * Parcelable requires this static field; the framework uses it to rebuild instances and
     * arrays.
     */
    public static final Parcelable.Creator<ContentOptions> CREATOR = new Parcelable.Creator<ContentOptions>() {
        @Override
        public ContentOptions createFromParcel(Parcel in) {
            return new ContentOptions(in);
        }

        @Override
        public ContentOptions[] newArray(int size) {
            // Returns an array of nulls for the caller to fill.
            return new ContentOptions[size];
        }
    };

    protected ContentOptions(Parcel in) {
        requestedPath = in.readString();
        // A null pageType stays null after the round trip rather than going back to "normal",
        // since the value read overwrites the field initializer.
        pageType = in.readString();
        pageId = in.readString();
        additionalUrl = in.readString();
        uniqueId = in.readString();
        date = in.readString();
        cacheStrategy = in.readString();
        pageNum = in.readInt();
        timeout = in.readInt();
        count = in.readInt();
        httpRequestMethod = in.readInt();
        layoutId = in.readInt();
        // Boolean's class loader is passed because readValue needs one; a written null comes back
        // as null.
        bookmarked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        downloaded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isGonnaBeBig = in.readInt() != 0;
        forceMove = in.readInt() != 0;
        shouldWriteFile = in.readInt() != 0;
        shouldSaveRecord = in.readInt() != 0;
        wasLoadedFromReader = in.readInt() != 0;
        addToBackStack = in.readInt() != 0;
        fragmentClass = classForName(in.readString());
        activityClass = classForName(in.readString());
    }

    /**
     * A name that is null or no longer loadable gives null.
     */
    private static Class<?> classForName(String name) {
        try {
            // Class.forName uses the class loader of ContentOptions and initializes the class it
            // finds.
            return (name != null) ? Class.forName(name) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
