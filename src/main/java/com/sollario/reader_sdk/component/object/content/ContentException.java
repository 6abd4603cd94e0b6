/*
 * Carries a Reason, a source tag, an optional message and an optional cause. Each public
 * constructor fills the pieces it lacks with null and delegates to the private four-argument
 * constructor.
 */
package com.sollario.reader_sdk.component.object.content;

/**
 * Why content could not be delivered: a reason, the source (usually the reporting class's TAG),
 * an optional message and the exception that caused it, if any.
 */
public class ContentException extends Exception {

    public enum Reason {
        CACHE_ERROR,
        CANT_RECOVER,
        CONNECTION_ERROR,
        DECRYPTION_FAILED,
        EXCEPTION,
        INVALID_ARTICLES,
        INVALID_EDITION,
        INVALID_IMAGE,
        INVALID_PAGES,
        INVALID_PUBLICATION,
        INVALID_URL,
        MISSING_CACHE,
        PARSE_FAILED,
        UNKNOWN,
        ZIP_ERROR
    }

    private final Reason mReason;
    private final String mSource;
    private final Exception mInternalException;

    public ContentException(Reason reason) {
        this(reason, null, null, null);
    }

    public ContentException(Reason reason, String source) {
        this(reason, null, source, null);
    }

    /**
     * Here the String is the source. In the (reason, String) form it is also the source, but the
     * two-String form takes the message first.
     */
    public ContentException(Reason reason, String source, Exception internalException) {
        this(reason, null, source, internalException);
    }

    /**
     * Message comes before source, so passing them in the wrong order swaps them silently.
     */
    public ContentException(Reason reason, String message, String source) {
        this(reason, message, source, null);
    }

    private ContentException(Reason reason, String message, String source, Exception internalException) {
        // Handing the cause to Exception makes getCause() return the same object as
        // getInternalException(), and makes stack traces show it.
        super(message, internalException);
        mReason = reason;
        mSource = source;
        mInternalException = internalException;
    }

    public Exception getInternalException() {
        return mInternalException;
    }

    public Reason getReason() {
        return mReason;
    }

    public String getSource() {
        return mSource;
    }
}
