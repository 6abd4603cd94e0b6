package com.sollario.reader_sdk.component.threading;

/**
 * Runs tasks on background threads and cancels them.
 */
public interface IThreadManager {

    void addToQueue(ITask task);

    /** Queues the task, on the single ordered thread when forceSingleThread is set. */
    void addToQueue(ITask task, boolean forceSingleThread);

    void getActiveThreads();

    /** Cancels a queued or running task. */
    void removeFromQueue(ITask task);
}
