package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the plugins named in the configuration asset (the channel plugin first, then the others),
 * starts them and hands out their roles to the front-ends GodSDKAccount, GodSDKIAP, GodSDKPush and
 * GodSDKAnalytics, and their lifecycle listeners to ActivityAgent. Init and quit results of every
 * plugin go to the listener set with setSDKListener. A plugin whose initSDK returns false or throws
 * serves no role.
 */
public class GodSDK {
    private static final String TAG = "GodSDK";
    /**
     * 插件配置: {"channel_symbol":..., "channel":{"class":..., "params":{...}}, "plugins":[...]}
     */
    public static final String CONFIG_FILE = "godsdk_config.json";

    private static GodSDK instance;

    private final Debugger mDebugger = new Debugger();
    private final List<SDKPluginProtocol> mPlugins = new ArrayList<SDKPluginProtocol>();
    private final Map<PluginType, List<Object>> mRoles = new EnumMap<PluginType, List<Object>>(PluginType.class);
    private final List<ActivityLifeCycleListener> mLifeCycleListeners = new ArrayList<ActivityLifeCycleListener>();
    private SDKListener mSDKListener;
    private Activity mActivity;

    /**
     * Handed to every plugin; passes each result to the listener set at the time it arrives.
     */
    private final SDKListener mPluginListener = new SDKListener() {
        @Override
        public void onInitSuccess(CallbackStatus status) {
            if (mSDKListener != null) {
                mSDKListener.onInitSuccess(status);
            }
        }

        @Override
        public void onInitFailed(CallbackStatus status) {
            if (mSDKListener != null) {
                mSDKListener.onInitFailed(status);
            }
        }

        @Override
        public void onQuitSuccess(CallbackStatus status) {
            if (mSDKListener != null) {
                mSDKListener.onQuitSuccess(status);
            }
        }

        @Override
        public void onQuitCancel(CallbackStatus status) {
            if (mSDKListener != null) {
                mSDKListener.onQuitCancel(status);
            }
        }
    };

    private GodSDK() {
    }

    public static synchronized GodSDK getInstance() {
        if (instance == null) {
            instance = new GodSDK();
        }
        return instance;
    }

    /**
     * Always posts to the main thread, so results reach the listeners after the call returns.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * 渠道标识, from the configuration ("" when there is none).
     */
    public static String getChannelSymbol(Context context) {
        return readConfig(context).optString("channel_symbol");
    }

    private static JSONObject readConfig(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "GodSDK configuration " + CONFIG_FILE + " unreadable", e);
            return new JSONObject();
        }
    }

    public Debugger getDebugger() {
        return mDebugger;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugger.mDebugMode = debugMode;
    }

    public void setSDKListener(SDKListener sdkListener) {
        mSDKListener = sdkListener;
    }

    /**
     * The activity the SDKs were started with (null before initSDK).
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Loads and starts the configured plugins. The channel plugin reports the init result through
     * the SDK listener; with no channel plugin the result is success. requestCodes is the pool of
     * activity request codes the game leaves to the SDKs; no plugin of this build asks for one.
     */
    public void initSDK(Activity activity, IGodSDKIterator<Integer> requestCodes) {
        mActivity = activity;
        synchronized (this) {
            mPlugins.clear();
            mRoles.clear();
            mLifeCycleListeners.clear();
        }
        JSONObject config = readConfig(activity);
        JSONObject channel = config.optJSONObject("channel");
        if (channel != null && !startPlugin(activity, channel)) {
            sendInitResult(false, "channel plugin " + channel.optString("class") + " failed to start");
        }
        JSONArray plugins = config.optJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.length(); i++) {
            startPlugin(activity, plugins.optJSONObject(i));
        }
        if (channel == null) {
            sendInitResult(true, "GodSDK init success");
        }
    }

    private boolean startPlugin(Activity activity, JSONObject entry) {
        String className = entry.optString("class");
        try {
            SDKPluginProtocol plugin = (SDKPluginProtocol) Class.forName(className).getConstructor().newInstance();
            Map<String, String> params = new HashMap<String, String>();
            JSONObject json = entry.optJSONObject("params");
            for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
            if (!plugin.initSDK(activity, params, mPluginListener)) {
                mDebugger.e("GodSDK plugin " + className + " initSDK returned false");
                return false;
            }
            addPlugin(plugin);
            return true;
        } catch (Throwable e) {
            mDebugger.e("GodSDK plugin " + className + " failed to start", e);
            return false;
        }
    }

    private synchronized void addPlugin(SDKPluginProtocol plugin) throws Exception {
        mPlugins.add(plugin);
        for (PluginType type : PluginType.values()) {
            Object role = plugin.getPluginByType(type);
            if (type != PluginType.SDK && role != null) {
                if (!mRoles.containsKey(type)) {
                    mRoles.put(type, new ArrayList<Object>());
                }
                mRoles.get(type).add(role);
            }
        }
        if (plugin.getActivityLifeCycleListener() != null) {
            mLifeCycleListeners.add(plugin.getActivityLifeCycleListener());
        }
    }

    private void sendInitResult(final boolean success, final String msg) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CallbackStatus status = CallbackStatus.obtain();
                int code = success ? CallbackStatus.SDKStatus.INIT_SUCCESS : CallbackStatus.SDKStatus.INIT_FAILED;
                status.setMainStatus(code);
                status.setSubStatus(code);
                status.setMsg(msg);
                if (success) {
                    mPluginListener.onInitSuccess(status);
                } else {
                    mPluginListener.onInitFailed(status);
                }
            }
        });
    }

    /**
     * The role objects of the started plugins, in configuration order.
     */
    @SuppressWarnings("unchecked")
    synchronized <T> List<T> getPlugins(PluginType type) {
        List<Object> roles = mRoles.get(type);
        return roles == null ? new ArrayList<T>() : new ArrayList<T>((List<T>) roles);
    }

    synchronized List<ActivityLifeCycleListener> getLifeCycleListeners() {
        return new ArrayList<ActivityLifeCycleListener>(mLifeCycleListeners);
    }

    private synchronized List<SDKPluginProtocol> getSDKPlugins() {
        return new ArrayList<SDKPluginProtocol>(mPlugins);
    }

    public boolean isQuitRequired() {
        for (SDKPluginProtocol plugin : getSDKPlugins()) {
            if (plugin.isQuitRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks every plugin that requires it to quit; with none, the quit succeeds at once.
     */
    public void quit(Activity activity) {
        boolean asked = false;
        for (SDKPluginProtocol plugin : getSDKPlugins()) {
            if (plugin.isQuitRequired()) {
                plugin.quit(activity, mPluginListener);
                asked = true;
            }
        }
        if (!asked) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CallbackStatus status = CallbackStatus.obtain();
                    status.setMainStatus(CallbackStatus.SDKStatus.QUIT_SUCCESS);
                    status.setSubStatus(CallbackStatus.SDKStatus.QUIT_SUCCESS);
                    mPluginListener.onQuitSuccess(status);
                }
            });
        }
    }

    public void release(Activity activity) {
        for (SDKPluginProtocol plugin : getSDKPlugins()) {
            plugin.release(activity);
        }
    }

    /**
     * The values the game hands out one by one (GodSDKHelper: request codes 20001..20100).
     */
    public interface IGodSDKIterator<T> {
        public boolean hasNext();

        public T next();
    }

    /**
     * GodSDK's log: info and debug lines only in debug mode, errors always.
     */
    public static class Debugger {
        private boolean mDebugMode;

        public void i(String msg) {
            if (mDebugMode) {
                Log.i(TAG, msg);
            }
        }

        public void d(String msg) {
            if (mDebugMode) {
                Log.d(TAG, msg);
            }
        }

        public void e(String msg) {
            Log.e(TAG, msg);
        }

        public void e(String msg, Throwable throwable) {
            Log.e(TAG, msg, throwable);
        }
    }
}
