/*
 * Stand-in for the InMobi ad SDK (com.inmobi): why a request failed.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String m_message;

    public InMobiAdRequestStatus(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
