/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads): an interstitial with no network. A load
 * reports ready on the main looper; a show reports that the ad was presented.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialAdListener m_listener;
    private boolean m_ready = false;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public InterstitialAd(Context context, String adPlaceId) {
    }

    public void setListener(InterstitialAdListener listener) {
        m_listener = listener;
    }

    public boolean isAdReady() {
        return m_ready;
    }

    public void loadAd() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_ready = true;
                if (m_listener != null)
                    m_listener.onAdReady();
            }
        });
    }

    public void showAd(Activity activity) {
        m_ready = false;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onAdPresent();
            }
        });
    }
}
