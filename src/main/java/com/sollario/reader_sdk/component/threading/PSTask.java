package com.sollario.reader_sdk.component.threading;

/**
 * A task that runs one Runnable.
 */
public class PSTask implements ITask {

    private Runnable mJob;

    public PSTask() { }

    public Runnable getJob() {
        return mJob;
    }

    public void setJob(Runnable job) {
        mJob = job;
    }
}
