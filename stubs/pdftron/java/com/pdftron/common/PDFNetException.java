package com.pdftron.common;

/**
 * STAND-IN for the PDF SDK's exception (the SDK is not available here; a renderer is not rebuilt).
 * Thrown by the stand-in document, view and print calls when they cannot do their work.
 */
public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
