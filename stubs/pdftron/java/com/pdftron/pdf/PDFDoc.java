package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the PDF SDK's document (the SDK is not available here; a renderer is not rebuilt).
 * It opens a document from bytes or a file path, keeps the bytes, and reports the real page count
 * by counting the page objects ("/Type /Page", not "/Pages") in them. No key is asked for or
 * checked.
 */
public class PDFDoc {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final byte[] mBytes;
    private final int mPageCount;
    private final float mPageWidth;
    private final float mPageHeight;

    /**
     * Opens a document held in memory. Bytes that don't start with "%PDF" throw.
     */
    public PDFDoc(byte[] buf) throws PDFNetException {
        if (buf == null || buf.length < 5 || !new String(buf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF")) {
            throw new PDFNetException("Not a PDF document");
        }
        mBytes = buf;
        // ISO-8859-1 maps every byte to one char, so binary streams can't break the search.
        String text = new String(buf, StandardCharsets.ISO_8859_1);
        int count = 0;
        Matcher pages = PAGE_OBJECT.matcher(text);
        while (pages.find()) {
            count++;
        }
        mPageCount = count;

        // Page size in points from the first MediaBox, US Letter when there is none.
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            mPageWidth = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            mPageHeight = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        } else {
            mPageWidth = 612;
            mPageHeight = 792;
        }
    }

    /**
     * Opens a document from a file path.
     */
    public PDFDoc(String filepath) throws PDFNetException {
        this(readFile(filepath));
    }

    private static byte[] readFile(String filepath) throws PDFNetException {
        try {
            return Files.readAllBytes(new File(filepath).toPath());
        } catch (IOException e) {
            throw new PDFNetException("Can't read " + filepath, e);
        }
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * The stand-in never repairs a cross-reference table.
     */
    public boolean hasRepairedXRef() {
        return false;
    }

    /**
     * The stand-in never changes the document, so it is never modified.
     */
    public boolean isModified() {
        return false;
    }

    /**
     * Writes the document's bytes to the path; the mode and progress monitor change nothing here.
     */
    public void save(String path, SDFDoc.SaveMode mode, Object progress) throws PDFNetException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(mBytes);
        } catch (IOException e) {
            throw new PDFNetException("Can't save " + path, e);
        }
    }

    byte[] getBytes() {
        return mBytes;
    }

    float getPageWidth() {
        return mPageWidth;
    }

    float getPageHeight() {
        return mPageHeight;
    }
}
