/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics). Analytics services are not rebuilt:
 * every call is written to the log (tag MobclickAgent), each event with its attributes.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static class UMAnalyticsConfig {
        final String m_appKey;
        final String m_channelId;

        public UMAnalyticsConfig(Context context, String appKey, String channelId, EScenarioType type, boolean catchUncaughtExceptions) {
            m_appKey = appKey;
            m_channelId = channelId;
        }
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
        Log.i(TAG, "start appkey=" + config.m_appKey + " channel=" + config.m_channelId);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, Map attributes) {
        Log.i(TAG, "event " + eventId + " " + attributes);
    }
}
