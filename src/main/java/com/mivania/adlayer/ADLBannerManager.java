/*
 * Picks one banner network per request and builds its view. Records keyed by network name hold
 * each network's configuration and a show counter; they are filled from ADLayer's configuration
 * when the single instance is built and refreshed later through Update. getBanner asks findRecord
 * for the working record with the fewest shows, in GPS mode limited to records whose China
 * preference matches ADLayer's location, and retries without that limit when nothing matches. It
 * then counts the show and instantiates the adapter class registered for that name.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.mivania.adlayer.Records.BannerADInfoRecord;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ADLBannerManager {
    private ADLBannerManagerListener m_listener = null;
    private String m_recentADName = "";
    /**
     * Keyed by network name; each record's showTimes is the counter that spreads banner requests
     * across networks.
     */
    private Dictionary<String, BannerADInfoRecord> m_adapterInfoSet;

    private void setupADAdapters() {
        ADLayer adl = ADLayer.getInstance();
        // Registration keeps the first class stored for a name, so these calls only take effect
        // when nothing registered these names earlier.
        adl.registerBannerAdapterName(ADLayer.ADL_ADS_GDT, GDTBannerAdapter.class);
        adl.registerBannerAdapterName(ADLayer.ADL_ADS_BAIDU, BaiduBannerAdapter.class);
        adl.registerBannerAdapterName(ADLayer.ADL_ADS_INMOB, InmobBannerAdapter.class);
        ArrayList<Dictionary> cfg_adinfo = adl.getADConfig();
        for (Object obj: cfg_adinfo) {
            Dictionary<String, Object> adinfo = (Dictionary<String, Object>)obj;
            String name = (String)adinfo.get("name");
            if (null == name)
                continue;
            BannerADInfoRecord rec = new BannerADInfoRecord();
            rec.adName = name;
            // getADConfig lists only networks with an app id, so networks without one get their
            // records later through Update.
            rec.resetInfo(adinfo);
            m_adapterInfoSet.put(name, rec);
        }
    }

    private ADLBannerManager() {
        m_adapterInfoSet = new Hashtable<String, BannerADInfoRecord>();
        setupADAdapters();
    }

    static private ADLBannerManager m_manager;

    public void setListener(ADLBannerManagerListener request) {
        assert request != null;
        m_listener = request;
    }

    public ADLBannerManagerListener getListener() {
        return m_listener;
    }

    public void Update(Dictionary adinfo) {
        assert adinfo != null;
        String name = (String)adinfo.get("name");
        BannerADInfoRecord rec = m_adapterInfoSet.get(name);
        // Names first seen here start not working, and resetInfo then applies whatever the
        // dictionary holds; a dictionary without a "name" key makes the Hashtable lookup throw
        // NullPointerException.
        if (null == rec) {
            rec = new BannerADInfoRecord();
            rec.adName = name;
            rec.isWorking = false;
            m_adapterInfoSet.put(name, rec);
        }
        rec.resetInfo(adinfo);
    }

    String mostRecentNetworkName() { return m_recentADName; }

    private ADLBanner createADViewByADInfo(BannerADInfoRecord rec, Activity parent) {
        assert rec != null;
        assert parent != null;
        ADLayer adl = ADLayer.getInstance();
        BannerAdapter adapter = null;
        try {
            Class ad_adapter_cls = adl.bannerAdapterWithName(rec.adName);
            if (null == ad_adapter_cls)
                return null;
            // A fresh adapter is built by reflection on every call, so the class needs an
            // accessible no-argument constructor; a missing class, an exception or a failed load
            // all yield null.
            adapter = (BannerAdapter) ad_adapter_cls.newInstance();
            adapter.setListener(getListener());
            if (false == adapter.loadWithADInfo(rec, parent))
                return null;
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
        return adapter;
    }

    private BannerADInfoRecord findRecord(boolean gpsmode) {
        BannerADInfoRecord show_adapter = null;
        // Starting bound for the lowest count: a record is chosen only when its showTimes is below
        // it, and on ties the first record in Hashtable enumeration order stays chosen.
        long min_times = 0xffffff;
        ADLayer adl = ADLayer.getInstance();
        boolean is_in_china = adl.isInChinaLocation();
        Enumeration<String> key_lst = m_adapterInfoSet.keys(); // Name of the adapter
        while (key_lst.hasMoreElements()) {
            String key = key_lst.nextElement();
            BannerADInfoRecord rec = m_adapterInfoSet.get(key);
            if (null == rec || false == rec.isWorking) continue;
            // ADLayer.isInChinaLocation always returns true, so in GPS mode only records with
            // preferredInChina set pass this filter.
            if (gpsmode) {
                if (is_in_china) {
                    if (false == rec.preferredInChina)
                        continue;
                } else {
                    if (true == rec.preferredInChina)
                        continue;
                }
            }
            if (rec.showTimes < min_times) {
                min_times = rec.showTimes;
                show_adapter = rec;
            }
        }
        return show_adapter;
    }

    public ADLBanner getBanner(Activity parent) {
        ADLayer adl = ADLayer.getInstance();
        boolean gpsmode = adl.getGPSMode();
        BannerADInfoRecord show_adapter = findRecord(gpsmode);
        // Falls back to any working record when the location filter leaves none, e.g. GPS mode on
        // but no network marked preferredInChina.
        if (null == show_adapter)
            show_adapter = findRecord(false);
        ADLBanner banner = null;
        if (null != show_adapter) {
            m_recentADName = show_adapter.adName;
            // The show is counted before the adapter loads, so a failed load still raises this
            // network's count and steers the next request towards another network.
            show_adapter.showTimes += 1;
            banner = createADViewByADInfo(show_adapter, parent);
        }
        return banner;
    }
    public void onCheckADView() {
    }

    /**
     * Lazily builds the single instance, whose constructor reads ADLayer's configuration as it
     * stands at that moment.
     */
    public static ADLBannerManager getInstance() {
        if (null == m_manager) {
            m_manager = new ADLBannerManager();
        }
        return m_manager;
    }
}
