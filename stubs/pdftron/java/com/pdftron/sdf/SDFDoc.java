package com.pdftron.sdf;

/**
 * STAND-IN for the PDF SDK's low-level document class (the SDK is not available here): only the
 * save modes the reader passes to PDFDoc.save.
 */
public class SDFDoc {

    /** How a document is written back; the stand-in writes the document's bytes as they are. */
    public enum SaveMode {
        INCREMENTAL
    }
}
