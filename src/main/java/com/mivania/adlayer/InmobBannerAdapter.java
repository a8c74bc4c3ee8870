/*
 * Wraps InMobiBanner as a banner: loadWithADInfo turns the banner id into a placement number,
 * builds and loads the view, and forwards load success, failure and interaction to the listener
 * with this adapter and "inmob".
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Banner adapter over InMobi's InMobiBanner. As for InMobi interstitials, the banner id must parse
 * as a positive placement number, or the load is refused.
 */
public class InmobBannerAdapter extends BannerAdapter {
    private InMobiBanner m_bannerView;
    private WeakReference<InmobBannerAdapter> m_weakSelf = new WeakReference<InmobBannerAdapter>(this);

    @Override
    public View adView() {
        return m_bannerView;
    }

    @Override
    String name() {
        return "inmob";
    }

    @Override
    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity activity) {
        // A non-numeric id makes parseLong throw rather than return false; "7" gives placement 7,
        // while "0" or "-3" return false and the previous view stays.
        long placement = Long.parseLong(adinfo.bannerID);
        if (placement <= 0)
            return false;

        m_bannerView = new InMobiBanner(activity, placement);
        m_bannerView.setListener(new InMobiBanner.BannerAdListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                // Listener read when the callback fires; with none set the event is dropped.
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidReceiveAd(m_weakSelf.get(), m_weakSelf.get().name());
                }
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                if (m_weakSelf.get().getListener() != null) {
                    // The failure text passed on is the request status message.
                    m_weakSelf.get().getListener().bannerDidFailToReceiveAd(m_weakSelf.get(), m_weakSelf.get().name(), inMobiAdRequestStatus.getMessage());
                }
            }

            // Any interaction the SDK reports is passed on as a click.
            @Override
            public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().bannerDidClickAd(m_weakSelf.get(), m_weakSelf.get().name());
                }
            }
        });
        // The request is started here, before returning true; its outcome comes through the
        // listener.
        m_bannerView.load();
        return true;
    }
}
