/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: the
 * callbacks of a request, called on the main looper.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(DownloadRequest request);

    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
