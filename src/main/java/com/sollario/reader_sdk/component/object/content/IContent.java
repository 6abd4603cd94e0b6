package com.sollario.reader_sdk.component.object.content;

/**
 * Any piece of content the reader handles: an edition, a page, a page group, downloaded bytes.
 * The file of stored content is contentDir + fileName, found in the cache under key.
 */
public interface IContent {

    /**
     * Merges what the given content knows into this one. Returns true when something changed.
     */
    boolean addContent(IContent content);

    String getContentDir();

    String getContentType();

    String getDisplayName();

    String getFileName();

    String getFullPath();

    String getId();

    String getKey();

    String getPageType();

    /**
     * Id of the content this one belongs to, e.g. the edition guid of a page.
     */
    String getParentId();

    String getUrl();

    boolean hasContent();

    boolean isBookmarked();

    boolean isDownloaded();

    boolean isEncrypted();

    boolean isFromCache();

    boolean isFromZip();
}
