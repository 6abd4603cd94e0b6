package com.sollario.downloads.cache;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * A Volley disk cache rooted in one directory with no size limit, so that large entries (page
 * PDFs) are written too. Its files are named by getFilenameForKey.
 */
public class BufferedDiskBasedCache extends DiskBasedCache {

    public BufferedDiskBasedCache(File rootDirectory) {
        super(rootDirectory, Integer.MAX_VALUE);
    }

    /**
     * The file name Volley's DiskBasedCache gives a key: the hash codes of the key's two halves.
     */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }
}
