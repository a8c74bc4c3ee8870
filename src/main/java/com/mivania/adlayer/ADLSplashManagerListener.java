/*
 * Receives splash events with a name; SplashAdapter keeps one through setListener.
 */
package com.mivania.adlayer;

public interface ADLSplashManagerListener {
    void splashManagerDidGetEvent(ADLSplashManager.SplashEvent eType, String name);
}
