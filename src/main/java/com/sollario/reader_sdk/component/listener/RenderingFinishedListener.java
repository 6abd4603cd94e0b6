package com.sollario.reader_sdk.component.listener;

/**
 * Told when a page overlay has finished drawing.
 */
public interface RenderingFinishedListener {

    void onRenderingFinished();
}
