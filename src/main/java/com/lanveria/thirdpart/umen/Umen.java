package com.lanveria.thirdpart.umen;

import android.app.Activity;

import com.lanveria.godsdk.GodSDKDictConstants;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.godsdk.core.GodSDKAnalytics;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 友盟统计: the game's analytics calls, passed to GodSDKAnalytics with the activity the SDKs were
 * started with. Events that come before that (no game activity yet) are dropped.
 */
public class Umen {

    public static void init() {
        // Umeng session有效持续时间
        GodSDKAnalytics.getInstance().setSessionContinueMillis(GodSDKDictConstants.KEY_UMENG_SESSION_CONTINUEMILLIS);
    }

    public static void event(String eventId) {
        Activity activity = GodSDK.getInstance().getActivity();
        if (activity != null) {
            GodSDKAnalytics.getInstance().onEvent(activity, eventId);
        }
    }

    public static void eventMap(String eventId, Map<String, String> map) {
        Activity activity = GodSDK.getInstance().getActivity();
        if (activity != null) {
            GodSDKAnalytics.getInstance().onEvent(activity, eventId, map);
        }
    }

    public static void onPageStart(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }

    public static void error(String msg) {
        Activity activity = GodSDK.getInstance().getActivity();
        if (activity != null) {
            GodSDKAnalytics.getInstance().reportError(activity, "lua", msg);
        }
    }
}
