package com.sollario.reader_sdk.component.action;

/**
 * Receives the actions that the action manager delivers; returns whether it handled the action.
 */
public interface IActionListener {
    boolean handleAction(Action action);
}
