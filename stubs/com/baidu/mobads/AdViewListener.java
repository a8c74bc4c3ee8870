/*
 * Stand-in for the Baidu ad SDK (com.baidu.mobads): the banner's listener.
 */
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
    void onAdReady(AdView adView);

    void onAdFailed(String reason);

    void onAdClick(JSONObject info);
}
