/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads): the interstitial's listener.
 */
package com.baidu.mobads;

public interface InterstitialAdListener {
    void onAdReady();

    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdClick(InterstitialAd ad);
}
