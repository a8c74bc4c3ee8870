/*
 * Stand-in for the GDT ad SDK (com.qq.e.ads): the banner's listener.
 */
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();

    public void onADClicked() {
    }
}
