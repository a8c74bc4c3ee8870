/*
 * Wraps one InMobi interstitial placement behind the InstlAdapter interface. It tracks the ad's
 * lifecycle in the inherited m_status and forwards SDK callbacks to the adapter's listener under
 * the name "inmob". Calls are expected in the order reset with a record, then loadAD, then showAD
 * once the status reaches DID_LOAD_AD. The SDK ad object is built lazily in loadAD. It is dropped
 * when the record is reset, when a show finds it not ready, when the ad is dismissed, or when
 * onCheckADView sees a load stuck for over 15 seconds, so the next loadAD starts from a fresh
 * object.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InmobInstlAdapter extends InstlAdapter {
    /**
     * Placement id parsed from the record; reset succeeds only when this value is positive.
     */
    private long m_instlid = 0;
    private InMobiInterstitial m_instlAD = null;
    /**
     * The SDK listener reaches this adapter, its listener and its name through this weak
     * reference.
     */
    private WeakReference<InmobInstlAdapter> m_weakSelf = new WeakReference<>(this);
    /**
     * Wall-clock time at which the last load request started, read by onCheckADView to time out a
     * stuck load.
     */
    private long m_lastLoadTime = 0;

    InmobInstlAdapter() {
    }

    public String name() {
        return "inmob";
    }

    /**
     * A record that is not working drops the ad object, resets the status and returns false.
     * Otherwise the id is parsed with Long.parseLong, which throws on a non-numeric string. A
     * positive id drops the old object and returns true. Zero or a negative id returns false and
     * leaves the ad object and status as they were, although m_instlid has already been
     * overwritten.
     */
    public boolean reset(Records.InstlADInfoRecord rec) {
        assert rec != null;
        if (!rec.isWorking) {
            if (m_instlAD != null) {
                m_instlAD = null;
            }

            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return false;
        }

        m_instlid = Long.parseLong(rec.instlID);
        if (m_instlid > 0) {
            // An ad object built with the old placement id is dropped.
            m_instlAD = null;
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always returns true. Whether the load succeeds or fails arrives later through the listener
     * callbacks, each of which sets m_status and passes the matching InstlEvent on.
     */
    public boolean loadAD(Activity parent) {
        if (m_instlAD == null) {
            m_instlAD = new InMobiInterstitial(parent, m_instlid, new InMobiInterstitial.InterstitialAdListener() {
                @Override
                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

                }

                @Override
                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    // The object is cleared before the listener runs, so a reload requested from
                    // that listener call builds a new ad object.
                    m_instlAD = null;
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    }
                }

                // Clicks are forwarded to the listener without changing m_status.
                @Override
                public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                    if (m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

                }
            });
        }

        // An object that already holds a ready ad is not reloaded. Otherwise the status becomes
        // LOADING and the time is stamped before the request starts, so onCheckADView measures
        // from this moment.
        if (!m_instlAD.isReady()) {
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_lastLoadTime = System.currentTimeMillis();
            m_instlAD.load();
        }
        return true;
    }

    /**
     * Returns true only when a ready ad was shown. An object that exists but is not ready is
     * discarded and the status reset, so the caller can load again. With no object it returns
     * false and changes nothing.
     */
    public boolean showAD(Activity parent) {
        boolean suc = false;
        if (m_instlAD != null) {
            if (!m_instlAD.isReady()) {
                m_instlAD = null;
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            } else {
                m_instlAD.show();
                suc = true;
            }
        }
        return suc;
    }

    /**
     * Meant to be polled. If the status is still LOADING more than 15000 ms after the load began,
     * the object and status are reset. For example, a load stamped at 1000 ms is cleared by a
     * check at 16001 ms but not by one at 16000 ms.
     */
    public void onCheckADView() {
        if (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            long currTime = System.currentTimeMillis();
            if (currTime - m_lastLoadTime > 15000) {
                if (m_instlAD != null) {
                    m_instlAD = null;
                }
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }
}
