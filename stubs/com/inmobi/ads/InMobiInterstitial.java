/*
 * Stand-in for the InMobi ad SDK (com.inmobi): an interstitial with no network. A load reports
 * success on the main looper; a show reports that the ad was displayed.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class InMobiInterstitial {
    public interface InterstitialAdListener {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final InterstitialAdListener m_listener;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_ready = false;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
        m_listener = listener;
    }

    public boolean isReady() {
        return m_ready;
    }

    public void load() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_ready = true;
                m_listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    /**
     * Only onAdDisplayed follows; nothing is put on screen and onAdDismissed is never called,
     * unlike the InMobi SDK, where closing the full-screen ad reports the dismissal.
     */
    public void show() {
        m_ready = false;
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_listener.onAdDisplayed(InMobiInterstitial.this);
            }
        });
    }
}
