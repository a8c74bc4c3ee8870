/*
 * Wraps a GDT BannerView for the banner layer. loadWithADInfo builds the view from the record's
 * app and banner ids, attaches a listener and starts a load, and adView hands that view to the
 * caller for placement. Receive, failure and click callbacks are forwarded to the base class
 * listener with this adapter and the name gdt.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

import java.lang.ref.WeakReference;

public class GDTBannerAdapter extends BannerAdapter {
    private BannerView m_bannerView;
    private String m_appid;
    private String m_bannerid;
    private WeakReference<GDTBannerAdapter> m_weakSelf = new WeakReference<GDTBannerAdapter>(this);
    @Override
    public View adView() {
        // Null until loadWithADInfo has run. Each later call replaces the view, so a caller
        // holding the old view must fetch it again.
        return m_bannerView;
    }

    @Override
    String name() {
        return "gdt";
    }

    @Override
    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity activity) {
        m_appid = adinfo.appID;
        m_bannerid = adinfo.bannerID;

        m_bannerView = new BannerView(activity, ADSize.BANNER, m_appid, m_bannerid);
        m_bannerView.setRefresh(30);

        AbstractBannerADListener listener = new AbstractBannerADListener() {
            @Override
            public void onNoAD(int errorCode) {
                if (m_weakSelf.get().getListener() != null) {
                    // The numeric SDK error code is passed on as its decimal string, so 5004
                    // becomes "5004".
                    m_weakSelf.get().getListener().bannerDidFailToReceiveAd(m_weakSelf.get(), m_weakSelf.get().name(), String.valueOf(errorCode));
                }
            }

            public void onADReceiv() {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidReceiveAd(m_weakSelf.get(), m_weakSelf.get().name());
                }
            }

            @Override
            public void onADClicked() {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidClickAd(m_weakSelf.get(), m_weakSelf.get().name());
                }
            }
        };

        m_bannerView.setADListener(listener);

        m_bannerView.loadAD();

        // True is returned as soon as the request is sent; whether a banner arrives is known only
        // from the callbacks.
        return true;
    }
}
