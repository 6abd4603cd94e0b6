package com.sollario.downloads;

import com.android.volley.Cache;
import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The process's Volley request queue, and the cache files in Volley's disk format
 * (BufferedDiskBasedCache) that the cache manager keeps in its folders.
 */
public class RequestQueueSingleton {
    private static final int CACHE_MAGIC = 0x20150306;

    private static RequestQueueSingleton sInstance;
    private RequestQueue mRequestQueue;

    public static synchronized RequestQueueSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new RequestQueueSingleton();
        }
        return sInstance;
    }

    /**
     * The queue, started on first use. It keeps no cache of its own (the cache manager does), and
     * responses are delivered on the network thread that fetched them.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 4,
                    new ExecutorDelivery(Runnable::run));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    /**
     * Writes a downloaded object into the folder as the cache file of key (its data, etag and
     * expiry).
     */
    public void writeEntryToDisk(String key, File dir, CachedObject cachedObject) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = cachedObject.data;
        entry.etag = cachedObject.etag;
        entry.ttl = cachedObject.ttl;
        entry.softTtl = entry.ttl;
        new BufferedDiskBasedCache(dir).put(key, entry);
    }

    /**
     * Reads a cache file written by writeEntryToDisk (its response headers are skipped).
     */
    public Cache.Entry getEntryFromDisk(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (readInt(in) != CACHE_MAGIC) {
                throw new IOException("not a cache file: " + file);
            }
            readString(in); // the key
            Cache.Entry entry = new Cache.Entry();
            String etag = readString(in);
            entry.etag = etag.isEmpty() ? null : etag;
            entry.serverDate = readLong(in);
            entry.lastModified = readLong(in);
            entry.ttl = readLong(in);
            entry.softTtl = readLong(in);
            int headerCount = readInt(in);
            for (int i = 0; i < headerCount; i++) {
                readString(in); // a response header's name
                readString(in); // and value
            }
            entry.data = readAll(in);
            return entry;
        }
    }

    // Volley writes numbers little-endian, and strings as a long byte count and UTF-8 bytes.
    private static int readInt(DataInputStream in) throws IOException {
        return (int) readLittleEndian(in, 4);
    }

    private static long readLong(DataInputStream in) throws IOException {
        return readLittleEndian(in, 8);
    }

    private static long readLittleEndian(DataInputStream in, int bytes) throws IOException {
        long n = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            n |= ((long) b) << (8 * i);
        }
        return n;
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[(int) readLong(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
