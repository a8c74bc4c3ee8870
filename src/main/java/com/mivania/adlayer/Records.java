package com.mivania.adlayer;

import java.util.Dictionary;

/**
 * Per-network records the managers keep. resetInfo reads the entry ADLayer builds for a network,
 * {"name", "banner" / "instl" / "splash" = inner dictionary}; a record works while its kind's
 * inner dictionary is there and not otherwise.
 */
public class Records {
    public static class ADInfoRecord {
        public String adName = "";
        public boolean isWorking = false;
        public long showTimes = 0;
        public boolean preferredInChina = false;
        public String appID = "";

        /**
         * Reads the kind's inner dictionary and returns its id under idKey, or null when the entry
         * has none of that kind.
         */
        protected String resetInfo(Dictionary adinfo, String kind, String idKey) {
            Object val = adinfo.get(kind);
            isWorking = val instanceof Dictionary;
            if (!isWorking)
                return null;
            Dictionary info = (Dictionary) val;
            appID = (String) info.get(ADLayer.ADL_AD_APPID_ID);
            preferredInChina = Boolean.TRUE.equals(info.get(ADLayer.ADL_AD_PREFERED_INCHINA));
            return (String) info.get(idKey);
        }
    }

    public static class BannerADInfoRecord extends ADInfoRecord {
        public String bannerID = "";

        public void resetInfo(Dictionary adinfo) {
            bannerID = resetInfo(adinfo, "banner", ADLayer.ADL_AD_BANNER_ID);
        }
    }

    public static class InstlADInfoRecord extends ADInfoRecord {
        public String instlID = "";

        public void resetInfo(Dictionary adinfo) {
            instlID = resetInfo(adinfo, "instl", ADLayer.ADL_AD_INSTL_ID);
        }
    }

    public static class SplashADInfoRecord extends ADInfoRecord {
        public String splashID = "";

        public void resetInfo(Dictionary adinfo) {
            splashID = resetInfo(adinfo, "splash", ADLayer.ADL_AD_SPLASH_ID);
        }
    }
}
