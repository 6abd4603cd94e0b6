package com.sollario.reader_sdk.component.threading;

/**
 * A unit of work handed to the thread manager; the handle used to cancel it.
 */
public interface ITask {
}
