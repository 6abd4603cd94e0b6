package com.sollario.downloads.components;

/**
 * What the downloads manager knows about a big download. status takes the values of
 * android.app.DownloadManager (STATUS_RUNNING = 2, STATUS_SUCCESSFUL = 8, STATUS_FAILED = 16), and
 * localUri is the file: URI of the downloaded file.
 */
public class DownloadStub {
    public int status;
    public String localUri;

    public DownloadStub(int status, String localUri) {
        this.status = status;
        this.localUri = localUri;
    }
}
