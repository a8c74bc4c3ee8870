/*
 * Wraps Baidu's AdView as a banner: loadWithADInfo builds the view for the record's banner id and
 * forwards the SDK's ready, failed and click callbacks to the listener with this adapter and
 * "baidu".
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Banner adapter over Baidu's AdView. The app id is set once by ADLayer, so only the banner id
 * is used here. adView returns null until loadWithADInfo has run.
 */
public class BaiduBannerAdapter extends BannerAdapter {
    private AdView m_adView;
    /**
     * The SDK callbacks reach this adapter through this weak reference rather than capturing it.
     */
    private WeakReference<BaiduBannerAdapter> m_weakSelf = new WeakReference<BaiduBannerAdapter>(this);

    @Override
    public View adView() {
        return m_adView;
    }

    @Override
    String name() {
        return "baidu";
    }

    @Override
    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity activity) {
        // Each call replaces the view; an earlier view keeps its own listener.
        m_adView = new AdView(activity, adinfo.bannerID);
        m_adView.setListener(new AdViewListener() {
            @Override
            public void onAdReady(AdView adView) {
                // The listener is read at callback time, so one set after loading still gets
                // events; with none, the event is dropped.
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidReceiveAd(m_weakSelf.get(), m_weakSelf.get().name());
                }
            }

            @Override
            public void onAdFailed(String reason) {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidFailToReceiveAd(m_weakSelf.get(), m_weakSelf.get().name(), reason);
                }
            }

            @Override
            public void onAdClick(JSONObject info) {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidClickAd(m_weakSelf.get(), m_weakSelf.get().name());
                }
            }
        });
        // Returns true at once; a failed request arrives later through onAdFailed.
        return true;
    }
}
