package com.lanveria.godsdk.protocol;

import android.app.Activity;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;

import java.util.Map;

/**
 * A plugin GodSDK loads by class name from its configuration. getPluginByType hands out the
 * objects that serve each role (null for a role it does not serve).
 */
public interface SDKPluginProtocol {
    public boolean initSDK(Activity activity, Map<String, String> params, SDKListener sdkListener);

    public Object getPluginByType(PluginType pluginType) throws Exception;

    public ActivityLifeCycleListener getActivityLifeCycleListener();

    public boolean isQuitRequired();

    public void quit(Activity activity, SDKListener sdkListener);

    public void release(Activity activity);
}
