/*
 * Sets up the ad layer for the app. load registers an activity and hooks listeners on the splash,
 * interstitial and banner managers that log analytics events. It then applies a built-in
 * configuration and starts a background fetch of a remote one. Both configurations pass through
 * loadAdsByJson, which turns JSON into the Dictionary format that the ad layer's updateConfig
 * takes. The other public methods delegate to the managers stored by load, so load must run first.
 * Interstitial events can also ask the app to reload ads through a local broadcast.
 */
package com.mivania.clientbase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mivania.adlayer.ADLBanner;
import com.mivania.adlayer.ADLBannerManager;
import com.mivania.adlayer.ADLBannerManagerListener;
import com.mivania.adlayer.ADLInstlManager;
import com.mivania.adlayer.ADLInstlManagerListener;
import com.mivania.adlayer.ADLSplashManager;
import com.mivania.adlayer.ADLSplashManagerListener;
import com.mivania.adlayer.ADLayer;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdsManager {
    /**
     * Action of the local broadcast sent when an interstitial event calls for an ad reload.
     */
    public static String NOTI_NEED_RELOAD_AD = "NOTI_NEED_RELOAD_AD";
    private static AdsManager m_instance = null;
    private ADLayer m_adlayer = null;
    private ADLSplashManager m_splashMgr = null;
    private ADLBannerManager m_bannerMgr = null;
    private ADLInstlManager m_instlMgr = null;
    /**
     * Set by the first interstitial event received, after which no reload broadcast is sent.
     */
    private boolean m_isReloaded = false;
    /**
     * Seeded with the current time; used only to skip about half of the interstitial show
     * requests.
     */
    private java.util.Random m_rand = new java.util.Random(System.currentTimeMillis());

    /**
     * Test, log and GPS modes start true, and only GPS mode can be overridden, by a top-level
     * "gpsMode" boolean. For each provider name in ADLayer.ads, a JSON object under that name
     * becomes a nested Dictionary with appid, bannerid, instlid, splashid and inchina renamed to
     * appID, bannerID, instlID, splashID and preferedInChina. For example,
     * {"gpsMode":false,"x":{"instlid":"7"}} gives GPS mode false and, if "x" is in ADLayer.ads, an
     * entry x mapping instlID to "7". Names absent from the JSON get no entry. Input that does not
     * parse to a JSON object throws from Gson.
     */
    private static Dictionary loadAdsByJson(String json_str) {
        Dictionary<String, Object> ad_info = new java.util.Hashtable<>();
        ad_info.put(ADLayer.ADL_TEST_MODE, Boolean.TRUE);
        ad_info.put(ADLayer.ADL_LOG_MODE, Boolean.TRUE);
        ad_info.put(ADLayer.ADL_GPS_MODE, Boolean.TRUE);

        //Json
        JsonElement jelement = new JsonParser().parse(json_str);
        JsonObject jobj = jelement.getAsJsonObject();
        JsonPrimitive val = jobj.getAsJsonPrimitive("gpsMode");
        if (val != null) {
            ad_info.put(ADLayer.ADL_GPS_MODE, val.getAsBoolean() ? Boolean.TRUE : Boolean.FALSE);
        }

        //parse all AD's configs
        for (String name : ADLayer.ads) {
            JsonObject ad_obj = jobj.getAsJsonObject(name);
            if (ad_obj != null) {
                Dictionary<String, Object> info = new java.util.Hashtable<>();
                val = ad_obj.getAsJsonPrimitive("appid");
                if (val != null) {
                    info.put("appID", val.getAsString());
                }

                val = ad_obj.getAsJsonPrimitive("bannerid");
                if (val != null) {
                    info.put("bannerID", val.getAsString());
                }

                val = ad_obj.getAsJsonPrimitive("instlid");
                if (val != null) {
                    info.put("instlID", val.getAsString());
                }

                val = ad_obj.getAsJsonPrimitive("splashid");
                if (val != null) {
                    info.put("splashID", val.getAsString());
                }

                val = ad_obj.getAsJsonPrimitive("inchina");
                if (val != null) {
                    info.put("preferedInChina", val.getAsBoolean() ? Boolean.TRUE : Boolean.FALSE);
                }

                ad_info.put(name, info);
            }
        }

        return ad_info;
    }

    /**
     * Decodes the Base64 configuration supplied by Common and reads it as UTF-8 JSON. An exception
     * during the byte-to-string conversion is swallowed.
     */
    private static Dictionary getDefaultAds() {
        byte[] dec_data = Base64.decode(Common.getInstance().getADInfo(), Base64.DEFAULT);
        String ad_json_str = "";
        try {
            ad_json_str = new String(dec_data, "UTF-8");
            Common.Debug.d(ad_json_str);
        } catch (Exception e) {

        }

        Dictionary ad_info = loadAdsByJson(ad_json_str);
        return ad_info;
    }

    private AdsManager() {

    }

    /**
     * Creates the single shared instance on the first call.
     */
    public static AdsManager getInstance() {
        if (m_instance == null) {
            m_instance = new AdsManager();
        }
        return m_instance;
    }

    /**
     * Does nothing when Common gives no URL. Otherwise the JSON is fetched off the UI thread, and
     * onPostExecute applies the parsed configuration on the UI thread, overriding the defaults.
     * m_adlayer must already be set by then, which load ensures by calling this method last.
     */
    public void UpdateADInfo() {
        final String url = Common.getInstance().getADInfoURL();
        if (url != null) {
            AsyncTask<Void, Void, Dictionary> task = new AsyncTask<Void, Void, Dictionary>() {
                @Override
                protected Dictionary doInBackground(Void... params) {
                    Dictionary result = null;
                    try {
                        // Connects within 5 s, reads within 10 s, follows no redirects and
                        // bypasses the HTTP cache, so a redirect reply is simply a non-200 code.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                                .readTimeout(10000, TimeUnit.MILLISECONDS)
                                .followRedirects(false)
                                .followSslRedirects(false)
                                .build();
                        Request.Builder builder = new Request.Builder()
                                .url(url)
                                .cacheControl(new CacheControl.Builder().noCache().build());
                        Request request = builder.build();
                        Response response = client.newCall(request).execute();
                        int responseCode = response.code();
                        byte[] data = response.body().bytes();

                        // Only a 200 reply with a non-empty body is parsed. Any other code, a
                        // network error or a parse exception leaves result null, so the current
                        // configuration stays.
                        if (responseCode == 200) {
                            if (data != null) {
                                String jsonStr = new String(data);
                                if (jsonStr != null && jsonStr.length() != 0) {
                                    result = loadAdsByJson(jsonStr);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Common.Debug.e(e.getMessage());
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Dictionary result) {
                    if (result != null) {
                        m_adlayer.updateConfig(result);
                    }
                }
            };

            task.execute();
        }
    }

    /**
     * The default configuration is applied synchronously before the remote fetch starts, so ads
     * run on the built-in settings until the remote reply arrives.
     */
    public boolean load(Activity main_act) {
        assert(main_act != null);
        m_adlayer = ADLayer.getInstance();
        m_adlayer.setActivity(main_act);

        m_splashMgr = ADLSplashManager.getInstance();
        m_splashMgr.setListener(new ADLSplashManagerListener() {
            @Override
            public void splashManagerDidGetEvent(ADLSplashManager.SplashEvent eType, String name) {
                Map attr=new HashMap();
                attr.put("ADProvider", Common.Str.SafeStr(name));
                switch (eType) {
                    case ADL_SPLASH_EVENT_PRESENT:
                        Common.logEvent(Common.UMENGEvent.SHOW_SPLASHAD, attr);
                        break;
                    case ADL_SPLASH_EVENT_DIDCLICKED:
                        Common.logEvent(Common.UMENGEvent.CLICK_SPLASHAD, attr);
                        break;
                }
            }
        });

        m_instlMgr = ADLInstlManager.getInstance();
        m_instlMgr.setListener(new ADLInstlManagerListener() {
            @Override
            public void instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent eType, String name) {
                Map attr = new HashMap();
                attr.put("ADProvider", Common.Str.SafeStr(name));

                boolean needReload = false;
                // Load failures, shows and dismissals mark a reload; successful loads and clicks
                // do not.
                switch (eType) {
                    case ADL_INSTL_EVENT_DID_LOAD_AD:
                        break;
                    case ADL_INSTL_EVENT_FAILED_LOAD_AD:
                        needReload = true;
                        Common.logEvent(Common.UMENGEvent.LOAD_INSTAD_FAILED, attr);
                        break;
                    case ADL_INSTL_EVENT_DID_SHOW_AD:
                        needReload = true;
                        Common.logEvent(Common.UMENGEvent.SHOW_INSTAD, attr);
                        break;
                    case ADL_INSTL_EVENT_DID_CLICK_AD:
                        Common.logEvent(Common.UMENGEvent.CLICK_INST, attr);
                        break;
                    case ADL_INSTL_EVENT_DID_DISMISS_AD:
                    case ADL_INSTL_EVENT_DID_DISMISS_MODAL:
                        needReload = true;
                        break;
                };

                // Only the first event received here decides. The flag is not cleared anywhere in
                // this class, so at most one NOTI_NEED_RELOAD_AD broadcast is sent, and none if
                // that first event was a load success or a click.
                if (!m_isReloaded) {
                    m_isReloaded = true;
                    if (needReload) {
                        Intent intent=new Intent();
                        intent.setAction(NOTI_NEED_RELOAD_AD);
                        // Uses the activity registered with ADLayer in load as the broadcast
                        // context.
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ADLayer.getInstance().getActivity());
                        lbm.sendBroadcast(intent);
                    }
                }
            }
        });

        m_bannerMgr = ADLBannerManager.getInstance();
        m_bannerMgr.setListener(new ADLBannerManagerListener() {
            @Override
            public void bannerDidReceiveAd(ADLBanner banner, String name) {

            }

            @Override
            public void bannerDidFailToReceiveAd(ADLBanner banner, String name, String error) {

            }

            @Override
            public void bannerDidClickAd(ADLBanner banner, String name) {
                Map attr = new HashMap();
                attr.put("ADProvider", Common.Str.SafeStr(name));
                Common.logEvent(Common.UMENGEvent.CLICK_BANNER, attr);
            }
        });

        m_adlayer.updateConfig(getDefaultAds());
        UpdateADInfo();
        return true;
    }

    public boolean save() {

        return true;
    }

    public ADLBanner buildBanner(Activity parent) {
        return m_bannerMgr.getBanner(parent);
    }

    public boolean loadAdInstlView(Activity parent) {
        return m_instlMgr.loadAD(parent);
    }

    /**
     * When no interstitial is ready, this starts a load and returns its result instead of showing.
     * When one is ready, an even random value skips the show and returns false, so about half of
     * the calls show. For example, 7 % 2 is 1 and shows, -4 % 2 is 0 and skips, and -3 % 2 is -1
     * and shows.
     */
    public boolean showAdInstlView(Activity parent) {
        if (!m_instlMgr.isReady()) {
            return m_instlMgr.loadAD(parent);
        }

        int rand = m_rand.nextInt();
        if (rand % 2 == 0) {
            return false;
        } else {
            return m_instlMgr.showAD(parent);
        }
    }

    public void loadAndShowSplash(Activity parent) {
        m_splashMgr.loadAndShow(parent);
    }

    public void updateOnlineParams(Dictionary adinfo) {

    }
}
