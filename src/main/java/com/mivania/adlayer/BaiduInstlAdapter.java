/*
 * Adapts the Baidu interstitial SDK to the InstlAdapter contract. reset stores the ids from a
 * record and drops any ad object. loadAD builds the InterstitialAd lazily and starts a load, and
 * showAD displays it once the SDK reports it ready. onCheckADView abandons a load that hangs. SDK
 * callbacks write m_status and forward each event, tagged with name(), to the base class listener.
 * Since reset and showAD can null m_instlAD, loadAD must run again before the next show, and
 * showAD returns false while the object is null.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;

import java.lang.ref.WeakReference;

public class BaiduInstlAdapter extends InstlAdapter {
    private InterstitialAd m_instlAD = null;
    private String m_instlid;
    private String m_appid;
    private WeakReference<BaiduInstlAdapter> m_weakSelf = new WeakReference<BaiduInstlAdapter>(this);
    /**
     * Time in milliseconds of the last loadAd call; onCheckADView measures the 15 second load
     * timeout from it.
     */
    private long m_lastLoadTime = 0;

    BaiduInstlAdapter() {
    }

    @Override
    public String name() {
        return "baidu";
    }

    @Override
    public boolean reset(Records.InstlADInfoRecord rec) {
        assert rec != null;
        // A record marked not working disables the adapter: the ad object is dropped, status goes
        // back to NOT_INIT, and false tells the caller not to use it.
        if (!rec.isWorking) {
            if (m_instlAD != null) {
                m_instlAD = null;
            }
            this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return false;
        }

        m_instlid = rec.instlID;
        m_appid = rec.appID;
        // The ad object is dropped even with a working record, so the next loadAD builds one with
        // the new interstitial id.
        m_instlAD = null;
        this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
        return true;
    }

    @Override
    public boolean loadAD(Activity parent) {
        if (m_instlAD == null) {
            m_instlAD = new InterstitialAd(parent, m_instlid);
        }
        // An ad the SDK already holds ready is kept: no new listener or load is issued, and true
        // is still returned. loadAD returns true on every path, so load results arrive only
        // through the callbacks.
        if (!m_instlAD.isAdReady()) {


            InterstitialAdListener listener = new InterstitialAdListener() {
                @Override
                public void onAdReady() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdPresent() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdDismissed() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    // Dropping the object before the listener runs makes the next loadAD, one the
                    // listener asks for too, build a new one instead of reusing a shown ad.
                    m_instlAD = null;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdFailed(String arg0) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    }

                }

                @Override
                public void onAdClick(InterstitialAd arg0) {
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                    }
                }
            };
            // Each load attaches a fresh listener, and status becomes LOADING with the time
            // stamped before the request is sent.
            m_instlAD.setListener(listener);
            this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_lastLoadTime = System.currentTimeMillis();
            m_instlAD.loadAd();
        }
        return true;
    }

    @Override
    public boolean showAD(Activity parent) {
        boolean result = false;
        if (m_instlAD != null) {
            // Readiness is taken from the SDK, not from m_status. An object that is not ready is
            // dropped, so the next loadAD starts over with a new one.
            if (!m_instlAD.isAdReady()) {
                m_instlAD = null;
                this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            } else {
                m_instlAD.showAd(parent);
                result = true;
            }
        }
        return result;
    }


    @Override
    public void onCheckADView() {
        if (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            long currTime = System.currentTimeMillis();
            // Only a load still LOADING after more than 15000 ms is abandoned. With a load at t=0,
            // a check at 15000 keeps it, and one at 15001 drops the object and returns to
            // NOT_INIT.
            if (currTime - m_lastLoadTime > 15 * 1000) {
                if (m_instlAD != null) {
                    m_instlAD = null;
                }
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }
}
