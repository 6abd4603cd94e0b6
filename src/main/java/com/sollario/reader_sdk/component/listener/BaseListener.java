package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Common failure callback of the content listeners.
 */
public interface BaseListener {

    void failed(ContentException exception);
}
