/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager): one file to fetch over HTTP into a
 * destination path, with optional basic authorization.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    final Uri m_uri;
    Uri m_destinationUri;
    String m_user;
    String m_password;
    DefaultRetryPolicy m_retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListener m_listener;
    int m_downloadId;

    public DownloadRequest(Uri uri) {
        m_uri = uri;
    }

    public DownloadRequest setAuthorization(String user, String password) {
        m_user = user;
        m_password = password;
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        m_retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        m_destinationUri = destinationUri;
        return this;
    }

    /** Requests run in the order they are added, whatever their priority. */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListener listener) {
        m_listener = listener;
        return this;
    }

    public int getDownloadId() {
        return m_downloadId;
    }

    public Uri getDestinationURI() {
        return m_destinationUri;
    }
}
