/*
 * Adapts LanveriaPush to the GodSDK plugin protocol. initSDK reads APP_ID, DEBUG_MODE and
 * PERMISSION_MODE from the params and passes the debug flag to LanveriaPushManager. It then
 * registers either at once or after a runtime permission request. When a request is made,
 * registration is deferred to the lifecycle listener's onRequestPermissionsResult, which registers
 * with the appId stored by initSDK, so initSDK must run first. The inner LanveriaPush object,
 * handed out for the PUSH type, reports tag and alias operations as failures through the listener
 * and reads the registration id from LanveriaPushManager.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.lanveria.android.push.main.LanveriaPushManager;
import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.PushPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plugin for LanveriaPush. getPluginByType serves only the PUSH type and returns null for any other.
 */
public class LanveriaPushSDK implements SDKPluginProtocol {
    /**
     * Set by initSDK and read again by the permission-result callback; it stays null until initSDK
     * has run.
     */
    private String appId;

    /**
     * A single push object per plugin instance; getPluginByType returns this same object on every
     * PUSH request.
     */
    private LanveriaPush mLanveriaPush = new LanveriaPush();

    @Override
    public ActivityLifeCycleListener getActivityLifeCycleListener() {
        return activityLifeCycleListener;
    }

    @Override
    public Object getPluginByType(PluginType pluginType) throws Exception {
        switch (pluginType) {
            case PUSH:
                return mLanveriaPush;
            default:
                return null;
        }
    }

    @Override
    public boolean initSDK(Activity activity, Map<String, String> params, SDKListener sdkListener) {
        GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册开始");
        // Every param is logged as "key:value;", so {APP_ID=a, DEBUG_MODE=0} logs
        // "APP_ID:a;DEBUG_MODE:0;" in the map's iteration order.
        Set<Map.Entry<String, String>> entries = params.entrySet();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.append(key + ":" + value + ";");
        }

        GodSDK.getInstance().getDebugger().d("LanveriaPush SDK 初始化参数params = " + builder.toString());

        appId = params.get("APP_ID");
        // Integer.parseInt throws NumberFormatException if DEBUG_MODE or PERMISSION_MODE is absent
        // or not a number, so both must be present and numeric. Only the value 0 makes a flag
        // true; for example "1" gives isOnline false.
        boolean isOnline = (Integer.parseInt(params.get("DEBUG_MODE")) == 0);
        //动态权限检查与申请模式，true--启动检查，false--使用时动态申请
        boolean isCheckAtStartUpPermission = (Integer.parseInt(params.get("PERMISSION_MODE")) == 0);
        // The debug flag is applied before the appId check, so it is set even when initSDK then
        // returns false for an empty APP_ID.
        LanveriaPushManager.setDebug(activity, isOnline);
        if (TextUtils.isEmpty(appId)) {
            GodSDK.getInstance().getDebugger().e("LanveriaPushSDK初始化参数app_id为空");
            return false;
        }

        // Registration may happen inside this call or later in the permission callback, but
        // initSDK returns true either way.
        checkPermissionAndRegist(activity, isCheckAtStartUpPermission);

        return true;
    }

    /**
     * A request counts as needed when write-storage is missing on API 23 or later, or phone-state
     * is missing on any level. Example: on API 28 with storage granted, phone state denied and
     * PERMISSION_MODE 0, the path leads to requestPermission. The same case on API 29, or with
     * PERMISSION_MODE 1, registers at once. With both permissions granted it registers without
     * asking.
     */
    private void checkPermissionAndRegist(Activity activity, Boolean isCheckAtStartUpPermission) {
        PackageManager pkgManager = activity.getPackageManager();

        boolean sdCardWritePermission =
                pkgManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        boolean phoneSatePermission =
                pkgManager.checkPermission("android.permission.READ_PHONE_STATE", activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sdCardWritePermission == false) || phoneSatePermission == false) {
            // On API 29 and later the startup mode is ignored, and registration never waits for a
            // request.
            if (isAtLeastQ() || !isCheckAtStartUpPermission) { //非启动检查时直接注册，不在启动时申请权限
                LanveriaPushManager.regist(activity.getApplication(), appId);
                return;
            }
            requestPermission(activity);
        } else {
            GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化不需要申请权限");
            LanveriaPushManager.regist(activity.getApplication(), appId);
            GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册完成");
        }
    }

    /**
     * Code 123 must match the check in the listener's onRequestPermissionsResult; phone state is
     * asked for first and storage second.
     */
    private void requestPermission(Activity activity) {
        GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化需要申请权限");
        activity.requestPermissions(new String[]{
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                },
                123);
    }


    @Override
    public boolean isQuitRequired() {
        return false;
    }

    @Override
    public void quit(Activity activity, SDKListener sdkListener) {

    }

    @Override
    public void release(Activity activity) {

    }

    /**
     * Only the permission-result callback does any work; the other lifecycle hooks are empty.
     */
    private ActivityLifeCycleListener activityLifeCycleListener = new ActivityLifeCycleListener() {

        @Override
        public void onResume(Activity activity) {
        }

        @Override
        public void onStop(Activity activity) {

        }

        @Override
        public void onStart(Activity activity) {

        }

        @Override
        public void onRestart(Activity activity) {

        }

        @Override
        public void onPause(Activity activity) {

        }

        @Override
        public void onNewIntent(Activity activity, Intent intent) {

        }

        @Override
        public void onDestroy(Activity activity) {

        }

        @Override
        public void onCreate(Activity activity) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

        }

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // Other request codes are ignored, so results for permissions asked elsewhere do not
            // trigger registration.
            if (requestCode == 123) {
                // Both grants only decide which message is logged; registration follows whether or
                // not the user granted them.
                if (grantResults.length == 2 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 申请权限:赋予权限");

                } else {
                    GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 申请权限:未给予权限");
                }

                LanveriaPushManager.regist(activity.getApplication(), appId);
                GodSDK.getInstance().getDebugger().i("LanveriaPush SDK 初始化注册完成");
            }
        }

    };

    /**
     * Each unsupported operation reports a failure with a paired main and sub status, for example
     * 40500/40501 for setTags and 40700/40701 for removeTags. With a null listener the call does
     * nothing.
     */
    public class LanveriaPush implements PushPluginProtocol {

        public static final String PUSH_NAME = "LanveriaPush";

        @Override
        public void setTags(Context context, List<String> tagList, PushListener pushListener, String serialNumber) {
            if (null != pushListener) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(40500);
                status.setSubStatus(40501);
                status.setMsg("LanveriaPush目前不支持设置标签");
                pushListener.onSetTagsFailed(status, getPushName());
            }
        }

        @Override
        public void setTags(Context context, List<String> tagList, PushListener pushListener) {
            if (null != pushListener) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(40500);
                status.setSubStatus(40501);
                status.setMsg("LanveriaPush目前不支持设置标签");
                pushListener.onSetTagsFailed(status, getPushName());
            }
        }

        @Override
        public boolean isSupportSetTags() {
            return false;
        }


        @Override
        public void removeTags(Context context, List<String> tagList, PushListener pushListener) {
            if (null != pushListener) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(40700);
                status.setSubStatus(40701);
                status.setMsg("LanveriaPush目前不支持去除标签");
                pushListener.onRemoveTagsFailed(status, getPushName());
            }
        }

        @Override
        public boolean isSupportRemovetTags() {
            return false;
        }


        /**
         * Alias calls use 40100/40101 to add and 40300/40301 to remove, each with a matching
         * failure callback.
         */
        @Override
        public void addAlias(Context context, String request, PushListener pushListener) {
            if (null != pushListener) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(40100);
                status.setSubStatus(40101);
                status.setMsg("LanveriaPush目前不支持设置别名");
                pushListener.onAddAliasFailed(status, getPushName());
            }
        }

        @Override
        public boolean isSupportAddAlias() {
            return false;
        }


        @Override
        public void removeAlias(Context context, String request, PushListener pushListener) {
            if (null != pushListener) {
                CallbackStatus status = CallbackStatus.obtain();
                status.setMainStatus(40300);
                status.setSubStatus(40301);
                status.setMsg("LanveriaPush目前不支持去除别名");
                pushListener.onRemoveAliasFailed(status, getPushName());
            }
        }

        @Override
        public boolean isSupportRemoveAlias() {
            return false;
        }

        @Override
        public String getRegistrationId(Context context) {
            // Read from LanveriaPushManager on each call, and not cached.
            String clientId = LanveriaPushManager.getClientId(context);
            GodSDK.getInstance().getDebugger().i("LanveriaPushSDK getRegistrationId() == " + clientId);
            return clientId;
        }

        /**
         * Only logs, so neither turnOnPush nor turnOffPush changes whether push is delivered.
         */
        @Override
        public void turnOnPush(Context context) {
            GodSDK.getInstance().getDebugger().i("LanveriaPushSDK turnOnPush,当前版本没有添加打开推送的接口 ");
        }

        @Override
        public void turnOffPush(Context context) {
            GodSDK.getInstance().getDebugger().i("LanveriaPushSDK turnOffPush,当前版本没有添加关闭推送的接口 ");
        }

        @Override
        public String getPushName() {
            return PUSH_NAME;
        }
    }

    /**
     * True on API 29 or later, where checkPermissionAndRegist skips the startup permission
     * request.
     */
    public boolean isAtLeastQ() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

}
