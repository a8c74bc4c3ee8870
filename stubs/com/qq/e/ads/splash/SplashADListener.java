/*
 * Stand-in for the GDT ad SDK (com.qq.e.ads): the splash ad's listener.
 */
package com.qq.e.ads.splash;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();
}
