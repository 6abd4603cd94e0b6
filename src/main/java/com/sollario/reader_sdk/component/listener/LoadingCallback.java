package com.sollario.reader_sdk.component.listener;

/**
 * Told when a loading step has finished; the flag says whether something was updated.
 */
public interface LoadingCallback extends BaseListener {

    void loaded(boolean wasUpdated);
}
