package com.sollario.reader_sdk.component.listener;

/**
 * Answer of the left/right page choice of a dual page spread.
 */
public interface PageSelectedListener {

    void leftPageSelected();

    void rightPageSelected();
}
