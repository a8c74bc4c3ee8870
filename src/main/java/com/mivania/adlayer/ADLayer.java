/*
 * Holds the ad configuration, the mode flags and the adapter class registries, and feeds the
 * banner, interstitial and splash managers. updateConfig stores the caller's dictionary, reads the
 * test, log and GPS flags and runs updateADS. updateADS builds one info dictionary per name in
 * ads, initialises the Baidu and InMobi SDKs when an app id is set, and passes the info to each
 * manager's Update; the managers call back for getADConfig, the registries and isInChinaLocation.
 * Building the instance starts a timer that drives the managers' onCheckADView. setActivity should
 * come first, since SDK setup and wifiIsAvailable use the stored activity.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.mobads.BaiduManager;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class ADLayer {

	public static final String ADL_ADS_BAIDU = "baidu";
	public static final String ADL_ADS_GDT = "gdt";
	public static final String ADL_ADS_CHANCE = "chance";
	public static final String ADL_ADS_TANX = "tanx";
	public static final String ADL_ADS_ADMOB = "admob";
    public static final String ADL_ADS_INMOB = "inmob";
    public static final String ADL_ADS_WANDOUJIA = "wandoujia";
    public static final String ADL_ADS_AWESOME = "awesome";
	/**
	 * The order of this array sets the order in which updateADS and getADConfig visit networks; a
	 * configured name missing here is ignored.
	 */
	public static final String[] ads = { ADL_ADS_BAIDU, ADL_ADS_GDT, ADL_ADS_CHANCE, ADL_ADS_TANX, ADL_ADS_ADMOB, ADL_ADS_INMOB, ADL_ADS_WANDOUJIA, ADL_ADS_AWESOME };
	public static final String ADL_TEST_MODE = "ADL_TEST_MODE";
	public static final String ADL_GPS_MODE = "ADL_GPS_MODE";
	public static final String ADL_LOG_MODE = "ADL_LOG_MODE";
	public static final String ADL_AD_BANNER_ID = "bannerID";
	public static final String ADL_AD_INSTL_ID = "instlID";
	public static final String ADL_AD_APPID_ID = "appID";
    public static final String ADL_AD_SPLASH_ID = "splashID";
	public static final String ADL_AD_SHOW_CLOSE_BUTTON = "showCloseButton";
	/**
	 * Config dictionaries must use this exact key text for the China flag.
	 */
	public static final String ADL_AD_PREFERED_INCHINA = "preferedInChina";
	public static final String ADL_AD_EXTRA = "extraInfo";
	public static final String ADL_COLOR_TEXT = "ADL_COLOR_TEXT";
	public static final String ADL_COLOR_BACKGROUND = "ADL_COLOR_BACKGROUND";

	private static String TAG = "com.mivania.adlayer-TAG";

	public enum Level {
        DEBUG,
		MESSAGE,
		WARNING,
		ERROR
	}

	private static ADLayer m_instance;
	private Activity m_mainActivity = null;
	private Timer m_checkTimer;
    private boolean m_gpsMode;

	private boolean m_testMode = false;
	private boolean m_logMode = false;
	/**
	 * Starts empty, so getADConfig before updateConfig returns an empty list.
	 */
	private Dictionary<String, Dictionary> m_config = new Hashtable<String, Dictionary>();
    private Dictionary<String, Class> m_splashAdapter = new Hashtable<String, Class>();	
    private Dictionary<String, Class> m_bannerAdapter = new Hashtable<String, Class>();
    private Dictionary<String, Class> m_instlAdapter = new Hashtable<String, Class>();

	private void setupCheckTimer() {
		// A Handler built without a Looper argument binds to the thread creating it, here the
		// first caller of getInstance, so the checks run on that thread, which needs a Looper.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					{
						// On the first tick these calls may build the managers, which then read
						// the configuration current at that moment.
						ADLBannerManager.getInstance().onCheckADView();
						ADLInstlManager.getInstance().onCheckADView();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

		TimerTask task = new TimerTask() {
			public void run() {
				// The timer thread only posts message 1, so the managers are touched on the
				// Handler's thread.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};

		// Daemon timer, so it does not keep the process alive; the first tick comes one second
		// after scheduling.
		m_checkTimer = new Timer(true);
		m_checkTimer.schedule(task, 1000, 2000); // Fired every 2s.
	}

	private ADLayer() {
		setupCheckTimer();
	}

	static public ADLayer getInstance() {
		// The timer starts inside the constructor, but its first check arrives a second later
		// through the Handler, after m_instance is assigned.
		if (null == m_instance)
			m_instance = new ADLayer();
		return m_instance;
	}
        
	public void setActivity(Activity parent) {
		m_mainActivity = parent;
	}

	public Activity getActivity() {
		return m_mainActivity;
	}

	public boolean getTestMode() {
		return m_testMode;
	}

	public void setTestMode(boolean mode) {
		m_testMode = mode;
	}

	public boolean getLogMode() {
		return m_logMode;
	}

	public void setLogMode(boolean mode) {
		m_logMode = mode;
	}

    public boolean getGPSMode() {
        return m_gpsMode;
    }

    public void setGPSMode(boolean mode) {
        m_gpsMode = mode;
    }
    
	public void updateSettings() {
		// Reapplies the stored configuration to the managers and reruns SDK setup, without
		// rereading the mode flags.
		updateADS();
	}

	/**
	 * Only Baidu and InMobi get SDK initialisation here, and other names fall through; both use
	 * the stored activity, so setActivity must have been called first.
	 */
	private boolean setupADInfo(String adname, String appID, Dictionary extraInfo) {
		if (adname.equals(ADL_ADS_BAIDU)) {
			BaiduManager.init(m_mainActivity);
			AdSettings.setKey(new String[] { "baidu", "中国" });
			AdView.setAppSid(m_mainActivity, appID);
		} else if (adname.equals(ADL_ADS_INMOB)) {
            InMobiSdk.init(getActivity(), appID);
        }
		return true;
	}

	private void updateADS() {
		for (String ad : ads) {
			Object val = m_config.get(ad);
			// Every name in ads gets an Update, even without configuration, as a dictionary
			// holding only "name", so the managers can create or refresh their record for it.
			Dictionary info = new Hashtable();
			if (val != null && val instanceof Dictionary) {
				Dictionary adinfo = (Dictionary) val;
				String appid = (String) adinfo.get(ADL_AD_APPID_ID);
				String bannerid = (String) adinfo.get(ADL_AD_BANNER_ID);
				String instlid = (String) adinfo.get(ADL_AD_INSTL_ID);
                String splashid = (String) adinfo.get(ADL_AD_SPLASH_ID);
				// A value of the wrong type under these keys throws ClassCastException, which
				// updateADS does not catch.
				Boolean showCloseButton = (Boolean) adinfo.get(ADL_AD_SHOW_CLOSE_BUTTON);
				Boolean preferedInChina = (Boolean) adinfo.get(ADL_AD_PREFERED_INCHINA);
				Dictionary extraInfo = (Dictionary) adinfo.get(ADL_AD_EXTRA);
				// Missing flags default to false and missing extra info to an empty table; the one
				// extraInfo object is shared by all three sub-dictionaries.
				if (showCloseButton == null)
					showCloseButton = new Boolean(false);
				if (preferedInChina == null)
					preferedInChina = new Boolean(false);
				if (extraInfo == null)
					extraInfo = new Hashtable();
				info.put("name", ad);
				// Without an app id, no sub-dictionary is built and no SDK is set up, though the
				// name still goes to the managers. For example, {"gdt": {appID: "a", bannerID:
				// "b"}} yields {name: gdt, banner: {appID, bannerID, showCloseButton false,
				// preferedInChina false, extraInfo empty}} with no instl or splash entry.
				if (appid != null) {
					if (bannerid != null) {
						Dictionary<String, Object> banner_dict = new Hashtable<String, Object>();
						banner_dict.put(ADL_AD_APPID_ID, appid);
						banner_dict.put(ADL_AD_BANNER_ID, bannerid);
						banner_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
						banner_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
						banner_dict.put(ADL_AD_EXTRA, extraInfo);
						info.put("banner", banner_dict);
					}
					if (instlid != null) {
						Dictionary<String, Object> instl_dict = new Hashtable<String, Object>();
						instl_dict.put(ADL_AD_APPID_ID, appid);
						instl_dict.put(ADL_AD_INSTL_ID, instlid);
						instl_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
						instl_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
						instl_dict.put(ADL_AD_EXTRA, extraInfo);
						info.put("instl", instl_dict);
					}
                    if (splashid != null) {
                        Dictionary<String, Object> splash_dict = new Hashtable<String, Object>();
                        splash_dict.put(ADL_AD_APPID_ID, appid);
                        splash_dict.put(ADL_AD_SPLASH_ID, splashid);
                        splash_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        splash_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                        splash_dict.put(ADL_AD_EXTRA, extraInfo);
                        info.put("splash", splash_dict);
                    }
					if (false == setupADInfo(ad, appid, extraInfo))
						continue;
				}
			} else {
				info.put("name", ad);
			}
			// The managers are updated in a fixed order: banner, interstitial, then splash. The
			// first call may build a manager, whose constructor also reads getADConfig.
			ADLBannerManager.getInstance().Update(info);
			ADLInstlManager.getInstance().Update(info);
            ADLSplashManager.getInstance().Update(info);
		} // End of for
	}

	public boolean updateConfig(Dictionary cfg) {
		assert cfg != null;
		// The caller's dictionary itself is kept, not a copy.
		m_config = cfg;
		Object val;
		// Each flag is false when absent; a non-Boolean value throws ClassCastException before
		// updateADS runs.
		val = m_config.get(ADL_TEST_MODE);
		if (val != null)
			m_testMode = ((Boolean) val).booleanValue();
		else
			m_testMode = false;
		val = m_config.get(ADL_LOG_MODE);
		if (val != null)
			m_logMode = ((Boolean) val).booleanValue();
		else
			m_logMode = false;
        val = m_config.get(ADL_GPS_MODE);
        if (val != null)
            m_gpsMode = ((Boolean) val).booleanValue();
        else
            m_gpsMode = false;
		updateADS();
		return true;
	}

	//
	// An array consisting of Dictionary{ "name" = ad_name, "banner" / "instl" / "splash" = Dictionary inner }
	// Where Dictionary inner holds the app id, the slot id, the close-button and China flags and the extra info.
	//
	public ArrayList<Dictionary> getADConfig() {
		// Built the same way as in updateADS, but networks without an app id are left out entirely
		// rather than sent as name-only entries.
		ArrayList<Dictionary> result = new ArrayList<Dictionary>();
		for (String ad : ads) {
			Object val = m_config.get(ad);
			if (val != null && val instanceof Dictionary) {
				Dictionary adinfo = (Dictionary) val;
				String appid = (String) adinfo.get(ADL_AD_APPID_ID);
				String bannerid = (String) adinfo.get(ADL_AD_BANNER_ID);
				String instlid = (String) adinfo.get(ADL_AD_INSTL_ID);
                String splashid = (String) adinfo.get(ADL_AD_SPLASH_ID);
				Boolean showCloseButton = (Boolean) adinfo.get(ADL_AD_SHOW_CLOSE_BUTTON);
				Boolean preferedInChina = (Boolean) adinfo.get(ADL_AD_PREFERED_INCHINA);
				Dictionary extraInfo = (Dictionary) adinfo.get(ADL_AD_EXTRA);
				if (showCloseButton == null)
					showCloseButton = new Boolean(false);
				if (preferedInChina == null)
					preferedInChina = new Boolean(false);
				if (extraInfo == null)
					extraInfo = new Hashtable();
				Dictionary info = new Hashtable();
				info.put("name", ad);
				if (appid != null) {
					if (bannerid != null) {
						Dictionary<String, Object> banner_dict = new Hashtable<String, Object>();
						banner_dict.put(ADL_AD_APPID_ID, appid);
						banner_dict.put(ADL_AD_BANNER_ID, bannerid);
						banner_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
						banner_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
						banner_dict.put(ADL_AD_EXTRA, extraInfo);
						info.put("banner", banner_dict);
					}
					if (instlid != null) {
						Dictionary<String, Object> instl_dict = new Hashtable<String, Object>();
						instl_dict.put(ADL_AD_APPID_ID, appid);
						instl_dict.put(ADL_AD_INSTL_ID, instlid);
						instl_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
						instl_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
						instl_dict.put(ADL_AD_EXTRA, extraInfo);
						info.put("instl", instl_dict);
					}
                    if (splashid != null) {
                        Dictionary<String, Object> splash_dict = new Hashtable<String, Object>();
                        splash_dict.put(ADL_AD_APPID_ID, appid);
                        splash_dict.put(ADL_AD_SPLASH_ID, splashid);
                        splash_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        splash_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                        splash_dict.put(ADL_AD_EXTRA, extraInfo);
                        info.put("splash", splash_dict);
                    }
					result.add(info);
				}
			}
		}
		return result;
	}

	public boolean isInChinaLocation() {
		// Always true, so in GPS mode the managers first try only records with preferredInChina
		// set.
		return true;
	}

	public boolean wifiIsAvailable() {
		// Uses the activity from setActivity; before setActivity, m_mainActivity is null and this
		// call throws NullPointerException.
		ConnectivityManager connectivityManager = (ConnectivityManager) m_mainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	public void logWithFormat(Level level, String format, Object... args) {
		try {
			// A bad format or an argument mismatch is swallowed and nothing is logged; ERROR and
			// any other level go to Log.e.
			String msg = String.format(format, args);
			switch (level) {
			case DEBUG:
				Log.d(TAG, msg);
				break;
			case MESSAGE:
				Log.i(TAG, msg);
				break;
			case WARNING:
				Log.w(TAG, msg);
				break;
			default:
				Log.e(TAG, msg);
				break;
			}
		} catch (Exception exp) {
		}
	}

    /*Banner AD*/
	boolean registerBannerAdapterName(String name, Class cls)
	{
		// The first registration for a name wins: a later one returns false and leaves the stored
		// class in place. The managers register here from their constructors.
		Class adapter_cls = m_bannerAdapter.get(name);
		if (null == adapter_cls) {
			m_bannerAdapter.put(name, cls);
			return true;
		}
		return false;
	}

	Class bannerAdapterWithName(String name)
	{
		assert name != null;
		// Returns null for an unregistered name, which the managers treat as a reason to skip that
		// network.
		return m_bannerAdapter.get(name);
	}

    /*Interstitial AD*/
    boolean registerInstlAdapterName(String name, Class cls)
    {
        // Same first-wins rule as for banners, kept in a separate table so one name can map to a
        // different class for each ad type.
        Class adapter_cls = m_instlAdapter.get(name);
        if (null == adapter_cls) {
            m_instlAdapter.put(name, cls);
            return true;
        }
        return false;
    }

    Class instlAdapterWithName(String name)
    {
        assert name != null;
        return m_instlAdapter.get(name);
    }
    
    /*Splash AD*/
    boolean registerSplashAdapterName(String name, Class cls)
    {
        // Splash classes go in their own table under the same first-wins rule.
        Class adapter_cls = m_splashAdapter.get(name);
        if (null == adapter_cls) {
            m_splashAdapter.put(name, cls);
            return true;
        }
        return false;
    }

    Class splashAdapterWithName(String name)
    {
        // A null result means no splash adapter is registered for that name.
        assert name != null;
        return m_splashAdapter.get(name);
    }
}
