/*
 * Forwards push requests to every plugin in GodSDK's PUSH list, passing each one the stored
 * PushListener, which is read at call time and may be null. Delivered raw data and registration
 * ids become broadcasts that carry the push service's name. The two broadcast helpers are static
 * and need no instance.
 */
package com.lanveria.godsdk.core;

import android.content.Context;
import android.content.Intent;

import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.protocol.PushPluginProtocol;

import java.util.List;

/**
 * Push front-end: passes requests to every push plugin (tag and alias results go to the listener set
 * here) and broadcasts what the push services deliver to the app's GodSDKPushReceiver.
 */
public class GodSDKPush {
    /**
     * Receivers must filter on these exact action strings.
     */
    public static final String ACTION_RECEIVE_RAW_DATA = "com.lanveria.godsdk.action.GodSDKPush.RECEIVE_RAW_DATA";
    public static final String ACTION_RECEIVE_REGISTRATION_ID = "com.lanveria.godsdk.action.GodSDKPush.RECEIVE_REGISTRATION_ID";

    private static GodSDKPush instance;

    private PushListener mPushListener;

    private GodSDKPush() {
    }

    public static synchronized GodSDKPush getInstance() {
        if (instance == null) {
            instance = new GodSDKPush();
        }
        return instance;
    }

    public void setPushListener(PushListener pushListener) {
        mPushListener = pushListener;
    }

    /**
     * The front-ends log through GodSDK's debugger, switched by GodSDK.setDebugMode.
     */
    public void setDebugMode(boolean debugMode) {
    }

    private List<PushPluginProtocol> getPlugins() {
        return GodSDK.getInstance().getPlugins(PluginType.PUSH);
    }

    public void turnOnPush(Context context) {
        for (PushPluginProtocol plugin : getPlugins()) {
            plugin.turnOnPush(context);
        }
    }

    /**
     * The first push plugin's registration id, null with no push plugin.
     */
    public String getRegistrationId(Context context) {
        // The return inside the loop means only the first plugin in list order is asked.
        for (PushPluginProtocol plugin : getPlugins()) {
            return plugin.getRegistrationId(context);
        }
        return null;
    }

    /**
     * Each plugin receives the same tags and listener, so one request can produce one result per
     * plugin.
     */
    public void setTags(Context context, List<String> tags) {
        for (PushPluginProtocol plugin : getPlugins()) {
            plugin.setTags(context, tags, mPushListener);
        }
    }

    public void removeTags(Context context, List<String> tags) {
        for (PushPluginProtocol plugin : getPlugins()) {
            plugin.removeTags(context, tags, mPushListener);
        }
    }

    public void addAlias(Context context, String alias) {
        for (PushPluginProtocol plugin : getPlugins()) {
            plugin.addAlias(context, alias, mPushListener);
        }
    }

    public void removeAlias(Context context, String alias) {
        for (PushPluginProtocol plugin : getPlugins()) {
            plugin.removeAlias(context, alias, mPushListener);
        }
    }

    /**
     * The payload is under "rawData". "pushName" tells receivers which service delivered it.
     */
    public static void broadcastReceiveRawData(Context context, String rawData, String pushName) {
        Intent intent = new Intent(ACTION_RECEIVE_RAW_DATA);
        intent.putExtra("rawData", rawData);
        send(context, intent, pushName);
    }

    /**
     * The id is under "registrationId", next to "pushName".
     */
    public static void broadcastGetRegistrationId(Context context, String registrationId, String pushName) {
        Intent intent = new Intent(ACTION_RECEIVE_REGISTRATION_ID);
        intent.putExtra("registrationId", registrationId);
        send(context, intent, pushName);
    }

    /**
     * Sent to the own package only: manifest receivers get no implicit broadcasts.
     */
    private static void send(Context context, Intent intent, String pushName) {
        // Extras are added before the package is set and the broadcast is sent.
        intent.putExtra("pushName", pushName);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
