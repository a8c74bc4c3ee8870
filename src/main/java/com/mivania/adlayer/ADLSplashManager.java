/*
 * Update pairs each configured network name with a SplashADInfoRecord and an adapter instance,
 * both built from ADLayer's config when the singleton is first made. findRecord picks among the
 * stored records and loadAndShow passes the winner's name and the screen orientation to
 * SplashActivity. The listener given to setListener is pushed to every adapter already stored, and
 * Update hands the current listener to adapters it creates later.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.Intent;

import com.mivania.adlayer.Records.SplashADInfoRecord;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton that keeps one splash adapter per network and starts SplashActivity with the network
 * it picks, rotating to the least-shown working record as the banner manager does.
 */
public class ADLSplashManager {
    public enum SplashEvent {
        ADL_SPLASH_EVENT_PRESENT,
        ADL_SPLASH_EVENT_DIDCLICKED,
        ADL_SPLASH_EVENT_DIDDISMISS,
        ADL_SPLASH_EVENT_PRESENT_FAILED
    }

    /**
     * Copied into each adapter; Update reads it through getListener so adapters made after
     * setListener still receive it.
     */
    private ADLSplashManagerListener m_listener = null;
    /**
     * Keyed by network name, with the same keys as m_splashSet, because Update stores a record and
     * its adapter together or not at all.
     */
    private Dictionary<String, SplashADInfoRecord> m_adapterInfoSet;
    private Dictionary<String, SplashAdapter> m_splashSet;

    /**
     * Only the GDT class is registered here, so only a "gdt" entry can get an adapter;
     * registration must come before the loop because Update looks the class up in ADLayer.
     */
    private void setupADAdapters() {
        ADLayer adl = ADLayer.getInstance();
        adl.registerSplashAdapterName(ADLayer.ADL_ADS_GDT, GDTSplashAdapter.class);
        for (Dictionary adinfo : adl.getADConfig()) {
            Update(adinfo);
        }
    }

    private ADLSplashManager() {
        m_adapterInfoSet = new Hashtable<String, SplashADInfoRecord>();
        m_splashSet = new Hashtable<String, SplashAdapter>();
        setupADAdapters();
    }

    static private ADLSplashManager m_manager;

    /**
     * Replaces the listener on every stored adapter as well as on the manager.
     */
    public void setListener(ADLSplashManagerListener request) {
        m_listener = request;
        Enumeration<String> key_lst = m_splashSet.keys();
        while (key_lst.hasMoreElements()) {
            m_splashSet.get(key_lst.nextElement()).setListener(request);
        }
    }

    public ADLSplashManagerListener getListener() {
        return m_listener;
    }

    /**
     * As for interstitials, a record and its adapter are stored together: a network with no
     * registered class gets neither.
     */
    public void Update(Dictionary adinfo) {
        assert adinfo != null;
        String name = (String)adinfo.get("name");
        // An entry without a "name" is ignored.
        if (null == name)
            return;
        SplashADInfoRecord rec = m_adapterInfoSet.get(name);
        SplashAdapter adapter = m_splashSet.get(name);
        // First sight of this name: the adapter is built by reflection, so its class needs a
        // public no-argument constructor; any exception skips the network and nothing is stored.
        if (null == rec) {
            Class ad_adapter_cls = ADLayer.getInstance().splashAdapterWithName(name);
            if (null == ad_adapter_cls)
                return;
            try {
                adapter = (SplashAdapter) ad_adapter_cls.newInstance();
            } catch (Exception exp) {
                exp.printStackTrace();
                return;
            }
            rec = new SplashADInfoRecord();
            rec.adName = name;
            m_splashSet.put(name, adapter);
            m_adapterInfoSet.put(name, rec);
        }
        // Runs for new and existing records alike, so a later Update without a "splash" dictionary
        // turns the record off while its showTimes is kept.
        rec.resetInfo(adinfo);
        adapter.setListener(getListener());
        // The adapter's boolean result is not checked.
        adapter.reset(rec);
    }

    public SplashAdapter getAdapterByName(String name) {
        return m_splashSet.get(name);
    }

    /**
     * Returns the working record with the lowest showTimes; ties go to whichever the Hashtable
     * enumerates first, and only counts below 0xffffff qualify.
     */
    private SplashADInfoRecord findRecord(boolean gpsmode) {
        SplashADInfoRecord show_adapter = null;
        long min_times = 0xffffff;
        boolean is_in_china = ADLayer.getInstance().isInChinaLocation();
        Enumeration<String> key_lst = m_adapterInfoSet.keys();
        while (key_lst.hasMoreElements()) {
            SplashADInfoRecord rec = m_adapterInfoSet.get(key_lst.nextElement());
            if (false == rec.isWorking)
                continue;
            // In GPS mode a record must match the device location, e.g. in China with baidu marked
            // true and gdt false, only baidu passes.
            if (gpsmode && rec.preferredInChina != is_in_china)
                continue;
            if (rec.showTimes < min_times) {
                min_times = rec.showTimes;
                show_adapter = rec;
            }
        }
        return show_adapter;
    }

    /**
     * SplashActivity is started even when no record works: without a "name" it closes itself.
     */
    public void loadAndShow(Activity parent) {
        SplashADInfoRecord rec = findRecord(ADLayer.getInstance().getGPSMode());
        // No record matched the location, so location is ignored on a second pass.
        if (null == rec)
            rec = findRecord(false);

        Intent intent = new Intent(parent, SplashActivity.class);
        if (null != rec) {
            // Counted when the activity is started, not when an ad shows: with two working records
            // at 0, the first call lifts one to 1 and the next call picks the other.
            rec.showTimes += 1;
            intent.putExtra("name", rec.adName);
        }
        intent.putExtra("orientation", parent.getResources().getConfiguration().orientation);
        parent.startActivity(intent);
    }

    /**
     * Created on first call, which reads ADLayer's config as it is at that moment.
     */
    public static ADLSplashManager getInstance() {
        if (null == m_manager) {
            m_manager = new ADLSplashManager();
        }
        return m_manager;
    }
}
