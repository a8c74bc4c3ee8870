/*
 * Manages interstitial ads across networks with two tables keyed by network name, one of
 * configuration records and one of live adapters, filled together so each record has an adapter.
 * Construction builds both from ADLayer's configuration, Update adds or reconfigures entries, and
 * setListener hands the listener to every adapter. loadAD asks all suitable working adapters to
 * load; showAD then shows the loaded one with the fewest shows, and adStatus and isReady report
 * whether any working adapter has loaded. In GPS mode, loadAD and showAD first keep to networks
 * matching the device location and drop that filter when nothing matches.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.mivania.adlayer.Records.InstlADInfoRecord;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ADLInstlManager {

    /**
     * Adapters report these; the manager itself only tests for ADL_INSTL_STATUS_DID_LOAD_AD and
     * otherwise reports ADL_INSTL_STATUS_NOT_INIT.
     */
    public enum InstlADStatus {
        ADL_INSTL_STATUS_NOT_INIT,
        ADL_INSTL_STATUS_FAILED_LOAD_AD,
        ADL_INSTL_STATUS_DID_PRESENT_AD,
        ADL_INSTL_STATUS_LOADING,
        ADL_INSTL_STATUS_DID_LOAD_AD
    }
    public enum InstlEvent {
        ADL_INSTL_EVENT_NONE,
        ADL_INSTL_EVENT_DID_LOAD_AD,
        ADL_INSTL_EVENT_FAILED_LOAD_AD,
        ADL_INSTL_EVENT_WILL_PRESENT_AD,
        ADL_INSTL_EVENT_DID_DISMISS_AD,
        ADL_INSTL_EVENT_WILL_PRESENT_MODAL,
        ADL_INSTL_EVENT_DID_DISMISS_MODAL,
        ADL_INSTL_EVENT_DID_SHOW_AD,
        ADL_INSTL_EVENT_DID_CLICK_AD
    }

    private ADLInstlManagerListener m_listener = null;
    /**
     * Holds records only for names whose adapter class was found and instantiated; setListener,
     * loadAD, showAD and adStatus rely on m_instlSet having the same keys.
     */
    Dictionary<String, InstlADInfoRecord> m_adapterInfoSet;
    Dictionary<String, InstlAdapter> m_instlSet;
    String m_recentADName;

    private void setupADAdapters() {
        ADLayer adl = ADLayer.getInstance();
        adl.registerInstlAdapterName(ADLayer.ADL_ADS_BAIDU, BaiduInstlAdapter.class);
        adl.registerInstlAdapterName(ADLayer.ADL_ADS_GDT, GDTInstlAdapter.class);
        adl.registerInstlAdapterName(ADLayer.ADL_ADS_INMOB, InmobInstlAdapter.class);
        ArrayList<Dictionary> cfg_adinfo = adl.getADConfig();
        for (Object obj: cfg_adinfo) {
            Dictionary<String, Object> adinfo = (Dictionary<String, Object>)obj;
            String name = (String)adinfo.get("name");
            if (null == name)
                continue;
            InstlADInfoRecord rec = new InstlADInfoRecord();
            rec.adName = name;
            rec.resetInfo(adinfo);
            InstlAdapter adapter = null;
            try {
                Class ad_adapter_cls = adl.instlAdapterWithName(rec.adName);
                // An unregistered name is skipped entirely, so neither table gets an entry for it.
                if (null == ad_adapter_cls)
                    continue;
                adapter = (InstlAdapter) ad_adapter_cls.newInstance();
                // At construction m_listener is still null, so these adapters only get a listener
                // once setListener is called.
                adapter.setListener(getListener());
                adapter.reset(rec);
            } catch (Exception exp) {
                exp.printStackTrace();
                continue;
            }
            m_instlSet.put(name, adapter);
            m_adapterInfoSet.put(name, rec);
        }
    }

    private ADLInstlManager() {
        m_recentADName = "";
        m_adapterInfoSet = new Hashtable<String, InstlADInfoRecord>();
        m_instlSet = new Hashtable<String, InstlAdapter>();
        setupADAdapters();
    }

    static private ADLInstlManager m_manager;

    /**
     * Every adapter gets the new listener, working or not, so a record that a later Update marks
     * working reports to it too.
     */
    public void setListener(ADLInstlManagerListener request) {
        m_listener = request;
        Enumeration<String> key_lst = m_adapterInfoSet.keys();
        while (key_lst.hasMoreElements()) {
            String key = key_lst.nextElement();
            InstlADInfoRecord rec = m_adapterInfoSet.get(key);
            if (null == rec)
                continue;
            InstlAdapter adapter = m_instlSet.get(key);
            adapter.setListener(getListener());
        }
    }

    public ADLInstlManagerListener getListener() {
        return m_listener;
    }

    public void Update(Dictionary adinfo) {
        assert adinfo != null;
        String name = (String)adinfo.get("name");
        InstlADInfoRecord rec = m_adapterInfoSet.get(name);
        // A new name is stored only if its adapter class is registered and instantiates; otherwise
        // nothing is kept, and a later Update starts again from scratch.
        if (null == rec) {
            try {
                ADLayer adl = ADLayer.getInstance();
                rec = new InstlADInfoRecord();
                rec.adName = name;
                // Starts not working; resetInfo then decides from the dictionary.
                rec.isWorking = false;
                rec.resetInfo(adinfo);
                Class ad_adapter_cls = adl.instlAdapterWithName(rec.adName);
                if (null == ad_adapter_cls)
                    return;
                InstlAdapter adapter = (InstlAdapter) ad_adapter_cls.newInstance();
                adapter.setListener(getListener());
                adapter.reset(rec);
                m_instlSet.put(name, adapter);
                m_adapterInfoSet.put(name, rec);
            } catch (Exception exp) {
                exp.printStackTrace();
                return;
            }
        } else {
            rec.resetInfo(adinfo);
            InstlAdapter adapter = m_instlSet.get(rec.adName);
            // The existing adapter is kept rather than rebuilt, and reset hands it the refreshed
            // record.
            adapter.reset(rec);
        }
    }

    public boolean loadAD(Activity parent)
    {
        ADLayer adl = ADLayer.getInstance();
        boolean gpsmode = adl.getGPSMode();
        boolean is_in_china = adl.isInChinaLocation();
        boolean res = false;
        boolean do_collect = true;
        // At most two passes: the first applies the location filter (in GPS mode only), and a
        // second without it runs only if the first asked no adapter to load.
        while (true) {
            Enumeration<String> key_lst = m_adapterInfoSet.keys();
            while (key_lst.hasMoreElements()) {
                String key = key_lst.nextElement();
                InstlADInfoRecord rec = m_adapterInfoSet.get(key);
                if (null == rec || false == rec.isWorking)
                    continue;
                if (gpsmode && do_collect) {
                    if (is_in_china) {
                        if (false == rec.preferredInChina)
                            continue;
                    } else {
                        if (true == rec.preferredInChina)
                            continue;
                    }
                }
                InstlAdapter adapter = m_instlSet.get(key);
                // Every matching working adapter is asked to load, not just one, so showAD later
                // has several candidates.
                adapter.loadAD(parent);
                // res means a load was requested, not that one finished; completion shows up
                // through adStatus.
                res = true;
            }
            // Nothing matched the location preference: retry without it.
            if (do_collect && gpsmode && res == false) {
                do_collect = false;
                continue;
            }
            break;
        }
        return res;
    }

    public boolean showAD(Activity parent)
    {
        ADLayer adl = ADLayer.getInstance();
        boolean gpsmode = adl.getGPSMode();
        boolean is_in_china = adl.isInChinaLocation();
        long min_times = 0xffffff;
        InstlAdapter show_adapter = null;
        InstlADInfoRecord show_adapter_info = null;
        boolean do_collect = true;
        while (true) {
            Enumeration<String> key_lst = m_adapterInfoSet.keys();
            while (key_lst.hasMoreElements()) {
                String key = key_lst.nextElement();
                InstlADInfoRecord rec = m_adapterInfoSet.get(key);
                if (null == rec || false == rec.isWorking)
                    continue;
                InstlAdapter adapter = m_instlSet.get(key);
                // Only adapters that have finished loading count, so showAD returns false until a
                // loadAD call has led to a loaded ad.
                if (adapter.adStatus() != InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD)
                    continue;
                if (gpsmode && do_collect) {
                    if (is_in_china) {
                        if (false == rec.preferredInChina)
                            continue;
                    } else {
                        if (true == rec.preferredInChina)
                            continue;
                    }
                }
                // Lowest show count wins. For example, with gdt at 3 shows and baidu at 1, both
                // loaded, baidu is picked. Ties keep the first record in Hashtable enumeration
                // order.
                if (rec.showTimes < min_times) {
                    min_times = rec.showTimes;
                    show_adapter = adapter;
                    show_adapter_info = rec;
                }
            }
            // Nothing matched the location preference: retry without it.
            if (do_collect && gpsmode && null == show_adapter) {
                do_collect = false;
            } else {
                break;
            }
        }
        boolean res = false;
        if (null != show_adapter) {
            m_recentADName = show_adapter.name();
            // Counted before showing, so a show that returns false still adds one to this
            // network's count.
            show_adapter_info.showTimes += 1;
            res = show_adapter.showAD(parent);
        }
        return res;
    }

    public boolean isReady() {
        // True as soon as any working adapter reports a loaded ad.
        InstlADStatus status = adStatus();
        return status == InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
    }

    public InstlADStatus adStatus()
    {
        InstlADStatus final_status = InstlADStatus.ADL_INSTL_STATUS_NOT_INIT ;
        Enumeration<String> key_lst = m_adapterInfoSet.keys();
        while (key_lst.hasMoreElements()) {
            String key = key_lst.nextElement();
            InstlADInfoRecord rec = m_adapterInfoSet.get(key);
            if (false == rec.isWorking)
                continue;
            InstlAdapter adapter = m_instlSet.get(key);
            InstlADStatus status = adapter.adStatus();
            // A single loaded working adapter makes the result DID_LOAD_AD; loading, failed and
            // presented states all come out as NOT_INIT.
            if (status == InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD)
                final_status = InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
        }
        return final_status;
    }

    public void onCheckADView() {
        // Called from ADLayer's timer every two seconds; every adapter gets the check, working or
        // not.
        Enumeration<String> key_lst = m_instlSet.keys();
        while (key_lst.hasMoreElements()) {
            String key = key_lst.nextElement();
            InstlAdapter adapter = m_instlSet.get(key);
            if (null != adapter) {
                adapter.onCheckADView();
            }
        }
    }

    /**
     * Lazily creates the single instance; its constructor reads ADLayer's configuration as it is
     * then, and later configuration arrives only through Update.
     */
    public static ADLInstlManager getInstance() {
        if (null == m_manager) {
            m_manager = new ADLInstlManager();
        }
        return m_manager;
    }

}
