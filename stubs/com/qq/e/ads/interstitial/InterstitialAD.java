/*
 * Stand-in for the GDT ad SDK (com.qq.e.ads): an interstitial with no network. A load reports
 * success on the main looper; a show reports the exposure.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAD {
    private AbstractInterstitialADListener m_listener;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        m_listener = listener;
    }

    public void loadAD() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onADReceive();
            }
        });
    }

    public void show(Activity activity) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null)
                    m_listener.onADExposure();
            }
        });
    }

    public void destory() {
        m_listener = null;
    }
}
