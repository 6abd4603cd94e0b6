package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Decides where content is stored on disk. Every directory returned ends with a separator.
 */
public interface IPathManager {

    /** Directory the content's files are in now. */
    String getCurrentPathForContent(IContent content);

    /** Directory the content's files belong in once its bookmarked/downloaded flags have flipped. */
    String getUpdatedPathForContent(IContent content);

    /** Temporary directory for one kind of content ("zip", "search", a publication id). */
    String getTempDirFor(String key);

    /** Temporary directory for a sub folder of a publication (an edition guid, "thumbnails"). */
    String getTempDirFor(String pubGuid, String sub);

    /** Kept directory of an edition. */
    String getPersistentDirFor(String pubGuid, String editionGuid);

    String getPersistentCacheDir();

    String getTempCacheDir();
}
