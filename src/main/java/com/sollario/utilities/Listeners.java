package com.sollario.utilities;

/**
 * Small callback interfaces shared by the SDK.
 */
public class Listeners {

    /**
     * Told that a job has completed, or failed.
     */
    public interface CompleteFailedListener {
        void complete();

        void failed();
    }
}
