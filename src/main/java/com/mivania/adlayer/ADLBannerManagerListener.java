/*
 * Callbacks the banner manager makes with a banner and its network's name.
 */
package com.mivania.adlayer;

public interface ADLBannerManagerListener {
    void bannerDidReceiveAd(ADLBanner banner, String name);

    void bannerDidFailToReceiveAd(ADLBanner banner, String name, String error);

    void bannerDidClickAd(ADLBanner banner, String name);
}
