/*
 * Each test feeds AdsManager a JSON ad config through load, base64-encoding it as the bundled
 * config with the URL set to null, then checks which network ADLayer's managers pick. Tests share
 * singletons inside Robolectric, so tearDown drops them through App.reset. banners asks the banner
 * manager repeatedly and records the network name or null, and the interstitial tests idle the
 * main looper with App.waitFor until isReady holds.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.util.Base64;

import com.mivania.clientbase.AdsManager;
import com.mivania.clientbase.App;
import com.mivania.clientbase.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.inmobi.ads.InMobiInterstitial;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * AdsManager's config parsing into ADLayer, and the managers' choice of network.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLayerTest {
    private Activity activity;

    /**
     * Without this the next test would reuse managers built from this test's config.
     */
    @After
    public void tearDown() {
        App.reset();
    }

    /** AdsManager loads this JSON as the app's bundled ad config. */
    private void load(String json) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Common.getInstance().setContext(activity);
        Common.getInstance().setADInfo(Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        Common.getInstance().setADInfoURL(null);
        AdsManager.getInstance().load(activity);
    }

    /**
     * Each getBanner call counts as a show, so consecutive calls reveal the rotation order; null
     * is recorded when no banner is given.
     */
    private List<String> banners(int count) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ADLBanner banner = ADLBannerManager.getInstance().getBanner(activity);
            names.add(banner == null ? null : ADLBannerManager.getInstance().mostRecentNetworkName());
        }
        return names;
    }

    /**
     * baidu is marked inchina and gdt is not; both have banner and interstitial ids and neither
     * has a splash id.
     */
    private static final String TWO = "\"baidu\":{\"appid\":\"a\",\"bannerid\":\"1\",\"instlid\":\"2\",\"inchina\":true},"
            + "\"gdt\":{\"appid\":\"b\",\"bannerid\":\"3\",\"instlid\":\"4\",\"inchina\":false}";

    @Test
    public void gpsModeKeepsToNetworksPreferredInChina() {
        load("{\"gpsMode\":true," + TWO + "}");
        assertTrue(ADLayer.getInstance().getGPSMode());
        // In GPS mode baidu, the network with inchina true, is picked every time, so rotation
        // never reaches gdt.
        assertEquals(List.of("baidu", "baidu", "baidu"), banners(3));
        ArrayList<Dictionary> cfg = ADLayer.getInstance().getADConfig();
        assertEquals(2, cfg.size());
        // The parsed inchina flag lands in the banner dictionary, and with no splash id the entry
        // has no "splash" kind.
        assertEquals(Boolean.TRUE, ((Dictionary) cfg.get(0).get("banner")).get(ADLayer.ADL_AD_PREFERED_INCHINA));
        assertNull(cfg.get(0).get("splash"));
    }

    @Test
    public void withoutGpsModeBannersRotateToTheLeastShown() {
        load("{\"gpsMode\":false," + TWO + "}");
        List<String> names = banners(4);
        // The first two draws cover both networks in some order; the counts then tie again, so
        // draws three and four repeat that order.
        assertEquals(Set.of("baidu", "gdt"), new HashSet<>(names.subList(0, 2)));
        assertEquals(names.subList(0, 2), names.subList(2, 4));
    }

    @Test
    public void networkWithoutAnEntryOfItsKindIsNotUsed() {
        load("{\"gdt\":{\"appid\":\"b\",\"instlid\":\"4\"},\"inmob\":{\"bannerid\":\"5\"}}");
        // With no gpsMode key the mode reads as true.
        assertTrue(ADLayer.getInstance().getGPSMode());
        // Only one of the two entries is kept, and the banner manager gives nothing; the
        // interstitial then comes from gdt.
        assertEquals(1, ADLayer.getInstance().getADConfig().size());
        assertEquals(java.util.Collections.singletonList(null), banners(1));
        assertTrue(ADLInstlManager.getInstance().loadAD(activity));
        App.waitFor(() -> ADLInstlManager.getInstance().isReady());
        assertTrue(ADLInstlManager.getInstance().showAD(activity));
        assertEquals("gdt", ADLInstlManager.getInstance().m_recentADName);
    }

    @Test
    public void interstitialEventsReachTheListenerSetBeforeTheNetworkWorked() {
        // gdt starts with only a banner, so its interstitial record is off until Update adds an
        // "instl" dictionary after the listener is set.
        load("{\"gdt\":{\"appid\":\"b\",\"bannerid\":\"3\"}}");
        ADLInstlManager mgr = ADLInstlManager.getInstance();
        List<ADLInstlManager.InstlEvent> events = new ArrayList<>();
        mgr.setListener((event, name) -> events.add(event));
        // Built in the shape Records reads: {"name", "instl": {appid, instlid}}.
        Hashtable instl = new Hashtable();
        instl.put(ADLayer.ADL_AD_APPID_ID, "b");
        instl.put(ADLayer.ADL_AD_INSTL_ID, "4");
        Hashtable info = new Hashtable();
        info.put("name", "gdt");
        info.put("instl", instl);
        mgr.Update(info);
        assertTrue(mgr.loadAD(activity));
        App.waitFor(mgr::isReady);
        assertEquals(List.of(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD), events);
    }

    @Test
    public void reloadAskedWhenAnInterstitialIsDismissedGivesANewAd() throws Exception {
        load("{\"gpsMode\":false,\"inmob\":{\"appid\":\"i\",\"instlid\":\"7\"}}");
        ADLInstlManager mgr = ADLInstlManager.getInstance();
        // Loads again from the dismiss event, as a host app would.
        mgr.setListener((event, name) -> {
            if (event == ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD)
                mgr.loadAD(activity);
        });
        mgr.loadAD(activity);
        App.waitFor(mgr::isReady);
        assertTrue(mgr.showAD(activity));

        // the user closes the ad: the SDK tells the listener the adapter gave it
        Field adField = InmobInstlAdapter.class.getDeclaredField("m_instlAD");
        adField.setAccessible(true);
        InMobiInterstitial ad = (InMobiInterstitial) adField.get(mgr.m_instlSet.get("inmob"));
        Field listenerField = InMobiInterstitial.class.getDeclaredField("m_listener");
        listenerField.setAccessible(true);
        ((InMobiInterstitial.InterstitialAdListener) listenerField.get(ad)).onAdDismissed(ad);
        // The reload made from the dismiss handler must make the manager ready for a second
        // showAD.
        App.waitFor(mgr::isReady);
        assertTrue(mgr.showAD(activity));
    }

    @Test
    public void splashGoesToAWorkingNetworkWithARegisteredAdapter() {
        // Swapping gdt's instlid for a splash id gives only gdt a splash entry, and GDT is the
        // only registered splash adapter; if the GPS pass finds nothing, findRecord(false) still
        // reaches gdt.
        load("{\"gpsMode\":true," + TWO.replace("\"instlid\":\"4\"", "\"splashid\":\"6\"") + "}");
        ADLSplashManager.getInstance().loadAndShow(activity);
        // The network chosen is read from the "name" extra of the intent that starts
        // SplashActivity.
        assertEquals("gdt", org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("name"));
    }
}
