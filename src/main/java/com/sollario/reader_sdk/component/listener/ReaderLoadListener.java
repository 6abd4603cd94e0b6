package com.sollario.reader_sdk.component.listener;

/**
 * Told when a reader has loaded its edition, or failed to.
 */
public interface ReaderLoadListener extends BaseListener {

    void loaded();
}
