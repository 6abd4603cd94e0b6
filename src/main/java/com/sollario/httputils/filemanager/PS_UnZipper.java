package com.sollario.httputils.filemanager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a directory on its own thread, reporting the entry count, each entry
 * and the outcome to a PS_UnZipListener.
 */
public class PS_UnZipper {
    private static final String TAG = "PS_UnZipper";

    private final String mName;
    private final String mZipPath;
    private final String mDestDir;
    private final PS_UnZipListener mListener;

    /**
     * @param name    a name for the log (may be empty).
     * @param zipPath the zip file to extract.
     * @param destDir the directory the entries are written to (created when missing).
     */
    public PS_UnZipper(String name, String zipPath, String destDir, PS_UnZipListener listener) {
        mName = name;
        mZipPath = zipPath;
        mDestDir = destDir;
        mListener = listener;
    }

    /**
     * Starts the extraction and returns at once; the listener hears finishedSuccessfully or
     * unZipError when it ends.
     */
    public void unzip() {
        new Thread(this::extract, TAG).start();
    }

    private void extract() {
        try (ZipFile zipFile = new ZipFile(mZipPath)) {
            File destination = new File(mDestDir);
            destination.mkdirs();
            int total = zipFile.size();
            mListener.setTotal(total);
            mListener.progressBarMax(total);
            Log.d(TAG, "unzip " + mName + ": " + total + " entries from " + mZipPath);

            int current = 0;
            byte[] buffer = new byte[16 * 1024];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                current++;
                mListener.setCurrent(current);
                mListener.progressBarUpdate(current);
            }
        } catch (Exception e) {
            mListener.unZipError(e);
            return;
        }
        mListener.finishedSuccessfully();
    }

    /**
     * Progress and outcome of an extraction, called on the extraction thread.
     */
    public interface PS_UnZipListener {
        void progressBarMax(int max);

        void progressBarUpdate(int progress);

        void setCurrent(int current);

        void setTotal(int total);

        void unZipError(Exception e);

        void finishedSuccessfully();
    }
}
