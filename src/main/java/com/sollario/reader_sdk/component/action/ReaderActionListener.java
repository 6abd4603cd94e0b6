package com.sollario.reader_sdk.component.action;

/**
 * A listener that fills in reader parameters on an action before any observer sees it.
 */
public interface ReaderActionListener extends IActionListener {
    void addParams(Action action);
}
