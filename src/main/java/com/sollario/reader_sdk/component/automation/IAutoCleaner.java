package com.sollario.reader_sdk.component.automation;

import com.sollario.reader_sdk.ReaderManager;

/**
 * Deletes downloaded editions after a chosen number of days.
 */
public interface IAutoCleaner {

    /** Deletes what is due now; the listener gets the verdict. */
    void cleanUp(ReaderManager.StartupListener listener);

    /** Stores the setting (days -1 when disabled), optionally cleaning up at once. */
    void setPurgeTimeInDays(boolean isEnabled, int days, boolean cleanNow, ReaderManager.StartupListener listener);

    /** The stored number of days. */
    int getSelectedInterval();
}
