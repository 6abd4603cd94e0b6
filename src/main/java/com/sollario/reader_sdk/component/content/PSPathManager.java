package com.sollario.reader_sdk.component.content;

import android.content.Context;

import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;

import java.io.File;

/**
 * Directories of the app's content: kept content (bookmarked or downloaded) under files/content/,
 * everything else under cache/content/. An edition's folder is named by its guid alone, so a page,
 * which knows only its edition, finds the same folder as its edition. Every path ends with '/'.
 */
public class PSPathManager implements IPathManager {

    private final String mPersistentRoot;
    private final String mTempRoot;

    public PSPathManager(Context context) {
        mPersistentRoot = new File(context.getFilesDir(), "content").getAbsolutePath() + File.separator;
        mTempRoot = new File(context.getCacheDir(), "content").getAbsolutePath() + File.separator;
    }

    /** The edition's kept folder when the content is bookmarked or downloaded, else its temp folder. */
    @Override
    public String getCurrentPathForContent(IContent content) {
        return pathFor(content, content.isBookmarked() || content.isDownloaded());
    }

    /**
     * Where the content goes when one of its flags flips: with exactly one flag set that flag is
     * being cleared, so it leaves the kept folder; with none (one is being set) or both (one stays)
     * it is kept.
     */
    @Override
    public String getUpdatedPathForContent(IContent content) {
        return pathFor(content, content.isBookmarked() == content.isDownloaded());
    }

    private String pathFor(IContent content, boolean keep) {
        String editionGuid = content instanceof PageCollection
                ? ((PageCollection) content).getEditionGuid() : content.getParentId();
        return keep ? getPersistentDirFor(null, editionGuid) : getTempDirFor(null, editionGuid);
    }

    @Override
    public String getTempDirFor(String key) {
        return mTempRoot + key + File.separator;
    }

    /** Named by the sub folder alone (an edition guid or "thumbnails"). */
    @Override
    public String getTempDirFor(String pubGuid, String sub) {
        return mTempRoot + sub + File.separator;
    }

    @Override
    public String getPersistentDirFor(String pubGuid, String editionGuid) {
        return mPersistentRoot + editionGuid + File.separator;
    }

    @Override
    public String getPersistentCacheDir() {
        return mPersistentRoot + "cache" + File.separator;
    }

    @Override
    public String getTempCacheDir() {
        return mTempRoot + "cache" + File.separator;
    }
}
