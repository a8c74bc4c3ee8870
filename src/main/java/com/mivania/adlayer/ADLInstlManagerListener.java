/*
 * Callback the interstitial manager makes for each event it reports, with the network's name.
 */
package com.mivania.adlayer;

public interface ADLInstlManagerListener {
    void instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent eType, String name);
}
