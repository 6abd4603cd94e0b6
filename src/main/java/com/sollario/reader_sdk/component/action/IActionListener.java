package com.sollario.reader_sdk.component.action;

/**
 * Receives the actions that the action manager delivers.
 */
public interface IActionListener {
    void handleAction(Action action);
}
