package com.sollario.reader_sdk.fragment.content;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * A fragment that shows one content item of type T.
 */
public interface IContentFragment<T extends IContent> {

    IContent getContent();

    String getContentId();

    /**
     * Replaces the shown content; true when it changed.
     */
    boolean update(T content);

    void loadContent();
}
