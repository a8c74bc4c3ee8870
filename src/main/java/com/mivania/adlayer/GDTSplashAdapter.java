/*
 * Adapts the GDT splash SDK. reset stores the app and splash ids, and loadAndShow builds a
 * SplashAD inside the parent's splash container, which is the only call made to start the ad. The
 * splash ends on either dismissal or no ad. Both of those paths tell the listener, finish the
 * parent activity without a transition, and release the activity and the ad. Present and click
 * events are only forwarded.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

import java.lang.ref.WeakReference;

public class GDTSplashAdapter extends SplashAdapter {
    private String m_appid = "";
    private String m_splashid = "";
    private SplashAD m_splashAD = null;
    private Activity m_parent;
    private  WeakReference<GDTSplashAdapter> m_weakSelf = new WeakReference<GDTSplashAdapter>(this);

    GDTSplashAdapter() {

    }
    @Override
    public String name() {return "gdt";}

    @Override
    public boolean reset(Records.SplashADInfoRecord rec) {
        // Unlike the interstitial adapters, the record's working flag is not checked, so true is
        // returned for every record.
        assert rec != null;
        m_splashid = rec.splashID;
        m_appid = rec.appID;

        return true;
    }

    @Override
    public void loadAndShow(Activity parent) {
        // The activity is kept so the callbacks can close it when the splash ends; they drop it
        // and the ad then.
        m_parent = parent;

        SplashADListener listener = new SplashADListener() {
            @Override
            public void onADDismissed() {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDDISMISS, m_weakSelf.get().name());
                }
                m_parent.finish();
                // Passing 0 for both animations removes the exit transition when the splash
                // activity closes.
                m_parent.overridePendingTransition(0, 0);
                m_parent = null;
                m_splashAD = null;
            }

            @Override
            public void onNoAD(int errorCode) {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT_FAILED, m_weakSelf.get().name());
                }
                // Finishing on no ad as well means the splash activity closes whether or not an ad
                // was shown.
                m_parent.finish();
                m_parent.overridePendingTransition(0, 0);
                m_parent = null;
                m_splashAD = null;
            }

            @Override
            public void onADPresent() {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT, m_weakSelf.get().name());
                }
            }

            @Override
            public void onADClicked() {
                if (m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDCLICKED, m_weakSelf.get().name());
                }
            }
        };

        // The parent's layout must contain a view with id splash that is a RelativeLayout, or this
        // cast throws ClassCastException.
        RelativeLayout adsParent = (RelativeLayout) parent.findViewById(R.id.splash);

        m_splashAD = new SplashAD(parent, adsParent, m_appid, m_splashid, listener);
    }
}
