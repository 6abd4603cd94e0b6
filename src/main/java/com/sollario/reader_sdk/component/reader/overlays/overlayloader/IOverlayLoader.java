package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import com.sollario.reader_sdk.component.object.content.MediaObject;

import java.util.List;

/**
 * Puts a page's media objects (its tappable regions) over the page view, following the page
 * fragment's lifecycle.
 */
public interface IOverlayLoader {

    /** Replaces every overlay with those of the given page (1-based within the document). */
    void load(int page, List<MediaObject> mediaObjects);

    /** Adds the overlays of one more page. */
    void add(int page, List<MediaObject> mediaObjects);

    /** Drops any overlay work still pending. */
    void cancel();

    void onResume();

    void onPause();

    void onDestroy();
}
