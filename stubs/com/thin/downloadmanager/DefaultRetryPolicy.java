/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager): how long one attempt may wait and
 * how often a failed attempt is tried again, each time with a longer timeout.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    private int m_currentTimeoutMs;
    private int m_retryCount = 0;
    private final int m_maxRetries;
    private final float m_backoffMultiplier;

    public DefaultRetryPolicy() {
        this(5000, 1, 1.0f);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        m_currentTimeoutMs = initialTimeoutMs;
        m_maxRetries = maxRetries;
        m_backoffMultiplier = backoffMultiplier;
    }

    int getCurrentTimeout() {
        return m_currentTimeoutMs;
    }

    /**
     * Counts one more attempt; false once the retries are used up.
     */
    boolean retry() {
        m_retryCount++;
        m_currentTimeoutMs += (int) (m_currentTimeoutMs * m_backoffMultiplier);
        return m_retryCount <= m_maxRetries;
    }
}
