/*
 * Adapts the GDT interstitial SDK to the InstlAdapter contract. reset takes ids from a record, and
 * loadAD lazily builds an InterstitialAD and requests an ad. showAD shows it once loaded, and
 * onCheckADView abandons a load older than 15 seconds. Every path that discards the ad object
 * calls destory on it first. Readiness is judged by adStatus() rather than by asking the SDK,
 * while the callbacks write m_status and forward each event, tagged gdt, to the base class
 * listener.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

import java.lang.ref.WeakReference;

public class GDTInstlAdapter extends InstlAdapter {
    private InterstitialAD m_instlAD = null;
    private String m_instlid;
    private String m_appid;
    private WeakReference<GDTInstlAdapter> m_weakSelf = new WeakReference<GDTInstlAdapter>(this);
    private long m_lastLoadTime = 0;
    GDTInstlAdapter() {
    }

    @Override
    public String name() {
        return "gdt";
    }

    @Override
    public boolean reset(Records.InstlADInfoRecord rec) {
        assert rec != null;
        // A record that is not working destroys any ad object, resets status and returns false, so
        // the caller skips this adapter.
        if (!rec.isWorking) {
            if (m_instlAD != null) {
                m_instlAD.destory();
                m_instlAD = null;
            }
            this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return false;
        }

        m_instlid = rec.instlID;
        m_appid = rec.appID;
        // An ad object built with the old ids is dropped.
        if (m_instlAD != null) {
            m_instlAD.destory();
            m_instlAD = null;
        }
        this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;

        return true;
    }

    @Override
    public boolean loadAD(Activity parent) {
        if (m_instlAD == null) {
            // The object is built with both the app id and the interstitial id; until reset has
            // stored them, both are null.
            m_instlAD = new InterstitialAD(parent, m_appid, m_instlid);
        }
        // Any status other than DID_LOAD_AD, LOADING included, starts a fresh request with a new
        // listener. A loaded ad is left alone, and true is returned on every path.
        if (adStatus() != ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
            AbstractInterstitialADListener listener = new AbstractInterstitialADListener() {
                @Override
                public void onADReceive() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onNoAD(int errorCode) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    }
                    // After the listener has been told, the failed object is destroyed and
                    // dropped, so a loadAD made after this callback returns builds a new one.
                    if (m_instlAD != null) {
                        m_instlAD.destory();
                        m_instlAD = null;
                    }
                }

                public void onADExposure() {
                    // Exposure, not the show call, is what moves the status to DID_PRESENT_AD and
                    // sends DID_SHOW_AD.
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                    }
                }

                public void onADClicked() {
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onADClosed() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    // After close, the object is destroyed and dropped before the listener runs,
                    // so the next loadAD, one the listener asks for too, builds a new object.
                    if (m_instlAD != null) {
                        m_instlAD.destory();
                        m_instlAD = null;
                    }
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    }
                }
            };

            m_instlAD.setADListener(listener);
            // Status becomes LOADING and the time is stamped before the request is sent, so
            // onCheckADView can time out a request that never answers.
            this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_lastLoadTime = System.currentTimeMillis();
            m_instlAD.loadAD();
        }
        return true;
    }

    @Override
    public boolean showAD(Activity parent) {
        boolean result = false;
        if (m_instlAD != null) {
            // Showing requires DID_LOAD_AD. Otherwise the object is destroyed and dropped, status
            // returns to NOT_INIT, and false is returned.
            if (adStatus() != ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
                m_instlAD.destory();
                m_instlAD = null;
                this.m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            } else {
                m_instlAD.show(parent);
                result = true;
            }
        }
        return result;
    }


    @Override
    public void onCheckADView() {
        if (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            long currTime = System.currentTimeMillis();
            // More than 15000 ms in LOADING counts as a hung request. With a load at t=0, a check
            // at 20000 destroys and drops the object and returns to NOT_INIT, so the next loadAD
            // starts over.
            if (currTime - m_lastLoadTime > 15 * 1000) {
                if (m_instlAD != null) {
                    m_instlAD.destory();
                    m_instlAD = null;
                }
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }
}
