/*
 * Top-level plugin that owns the payment and account plugins, hands them out by type, and drives
 * UCGameSdk initialization and exit. The constructor builds both sub-plugins, which register their
 * own receivers, and a lifecycle listener whose only real work is in onDestroy, where all three
 * receivers are unregistered. initSDK and quit store one shared SDKListener, start the SDK call,
 * and let events or caught exceptions reach initResult or onExitResult. Both report methods post
 * to the main thread, deliver one callback and clear the listener, so a later init or quit can set
 * a new one.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Intent;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;

import java.util.Map;

public class UCSdk implements SDKPluginProtocol {
    /**
     * Created once in the constructor and returned for the IAP plugin type.
     */
    private UCIAPSdk mUCPay;
    private UCAccountSdk mUCAccountSdk;
    /**
     * Built in the constructor. Its onDestroy unregisters every receiver that this class and its
     * sub-plugins registered.
     */
    private ActivityLifeCycleListener mActivityLifeCycleListener;
    /**
     * One listener shared by init and quit. It is set only when empty and cleared after each
     * delivered result, so a quit called before the init result arrives keeps the init listener.
     */
    private SDKListener mSdkListener;

    @Override
    public ActivityLifeCycleListener getActivityLifeCycleListener() {
        return mActivityLifeCycleListener;
    }

    public UCSdk() {
        GodSDK.getInstance().getDebugger().i("UCSDK constructor.");
        // Each sub-plugin registers its receiver in its own constructor, so payment and login
        // events are received from construction onward, before initSDK runs.
        mUCPay = new UCIAPSdk();
        mUCAccountSdk = new UCAccountSdk();
        mActivityLifeCycleListener = new ActivityLifeCycleListener() {
            @Override
            public void onCreate(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onCreate");
            }

            @Override
            public void onRestart(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onRestart");
            }

            @Override
            public void onStart(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onStart");
            }

            @Override
            public void onResume(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onResume");
            }

            @Override
            public void onPause(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onPause");
            }

            @Override
            public void onStop(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onStop");
            }

            @Override
            public void onDestroy(Activity activity) {
                GodSDK.getInstance().getDebugger().d("UCSdk onDestory");
                mUCAccountSdk.unRegisteSDKEventReceiver();
                mUCPay.unRegisteSDKEventReceiver();
                // Unregisters this class's own receiver, which initSDK registered.
                unRegisteSDKEventReceiver();
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                GodSDK.getInstance().getDebugger().d("UCSdk onActivityResult");
            }

            @Override
            public void onNewIntent(Activity activity, Intent intent) {

            }

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

            }
        };
    }


    @Override
    public Object getPluginByType(PluginType pluginType) throws Exception {
        // Any other plugin type returns null rather than throwing.
        switch (pluginType) {
            case SDK:
                return this;
            case IAP:
                return mUCPay;
            case ACCOUNT:
                return mUCAccountSdk;
            default:
                return null;
        }
    }

    /**
     * Registered in initSDK rather than in the constructor, so init and exit events reach this
     * receiver only after initSDK has run.
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        // 初始化成功事件
        @Subscribe(event = 1)
        private void onInitSucc() {
            GodSDK.getInstance().getDebugger().i("UCSDK initSDK success.");
            // Code 0 is the value initResult treats as success.
            initResult(0, "UCSDK init success");
        }

        // 初始化失败事件
        @Subscribe(event = 2)
        private void onInitFailed(String desc) {
            GodSDK.getInstance().getDebugger().i("UCSDK initSDK onInitFailed : " + desc);
            initResult(CallbackStatus.SDKStatus.INIT_FAILED, "UCSDK init failed");
        }

        // 退出事件
        @Subscribe(event = 15)
        private void onExit(String desc) {
            GodSDK.getInstance().getDebugger().i("UCSDK exit success.");
            // Sub status 200 is the value onExitResult maps to onQuitSuccess, and the main status
            // repeats the event id.
            onExitResult(15, 200, "UCSDK exit success");
        }

        // 取消退出事件
        @Subscribe(event = 16)
        private void onExitCanceled(String desc) {
            GodSDK.getInstance().getDebugger().i("UCSDK callback continue.");
            // Sub status 300, like any value other than 200, is reported as a cancel.
            onExitResult(16, 300, "UCSDK exit canceled");
        }
    };

    @Override
    public boolean initSDK(Activity activity, Map<String, String> gameAppiInfoMap, final SDKListener sdkListener) {
        // A listener left from an earlier pending call is kept, and this one is ignored.
        if (mSdkListener == null){
            mSdkListener = sdkListener;
        }
        GodSDK.getInstance().getDebugger().i("UCSDK do initSDK," + "初始化参数" + "params" + gameAppiInfoMap.toString());

        // A present P_MODE replaces the static channel id that UCIAPSdk passes with every pay
        // callback. Without it, the default stays.
        if (gameAppiInfoMap.get("P_MODE") != null) {
            UCIAPSdk.UC_PMODE = gameAppiInfoMap.get("P_MODE");
        }

        // Registered before initSdk is called so the receiver is in place when the init events
        // arrive.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        //    调用初始化参数实现类，以便初始化获取相关值
        ParamInfo gpi = new ParamInfo();
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric GAME_ID, and
        // the same holds for UC_ORIENTATION below. That exception is not caught here, so it
        // propagates out of initSDK.
        gpi.setGameId(Integer.parseInt(gameAppiInfoMap.get("GAME_ID")));
        // 0表示PORTRAIT(竖屏)，其他表示LANDSCAPE(横屏)
        int _ucOri = Integer.parseInt(gameAppiInfoMap.get("UC_ORIENTATION"));
        UCOrientation ucOrientation;
        // For example, UC_ORIENTATION "0" gives PORTRAIT, while "1" or "2" gives LANDSCAPE.
        if (_ucOri == 0) {
            ucOrientation = UCOrientation.PORTRAIT;
        } else {
            ucOrientation = UCOrientation.LANDSCAPE;
        }
        gpi.setOrientation(ucOrientation);
        SDKParams gpsp = new SDKParams();
        gpsp.put("gameParams", gpi);
        // 调用初始化

        try {
            // Success or failure normally arrives later through the event 1 and 2 handlers.
            UCGameSdk.defaultSdk().initSdk(activity, gpsp);

        } catch (AliLackActivityException e) {
            // Only AliLackActivityException is caught here, and it is reported as an init failure
            // carrying its message.
            initResult(CallbackStatus.SDKStatus.INIT_FAILED, "UCSDK init failed:" + e.getMessage());
            e.printStackTrace();
        }
        // Always returns true whatever the outcome, and the real result reaches the caller through
        // the listener.
        return true;
    }

    /**
     * 初始化结果
     */
    private void initResult(final int _code, final String _msg) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSdkListener != null){
                    CallbackStatus callbackStatus = CallbackStatus.obtain();
                    callbackStatus.setMainStatus(_code);
                    // Main and sub status both carry the same code.
                    callbackStatus.setSubStatus(_code);
                    callbackStatus.setMsg(_msg);
                    // Only 0 counts as success, and every other code goes to onInitFailed.
                    if (_code == 0){
                        mSdkListener.onInitSuccess(callbackStatus);
                    }else{
                        mSdkListener.onInitFailed(callbackStatus);
                    }
                    mSdkListener = null;
                }
            }
        });
    }


    @Override
    public boolean isQuitRequired() {
        return true;
    }

    @Override
    public void quit(Activity activity, SDKListener sdkListener) {
        GodSDK.getInstance().getDebugger().i("UCSDK do quit.");
        if (mSdkListener == null){
            mSdkListener = sdkListener;
        }
        // 调用退出接口
        try {
            // The outcome arrives through the event 15 and 16 handlers.
            UCGameSdk.defaultSdk().exit(activity, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            // Either caught exception is reported as a cancel with sub status 300 and the
            // exception text.
            onExitResult(16, 300, e.toString());
        } catch (AliNotInitException e) {
            e.printStackTrace();
            onExitResult(16, 300, e.toString());
        }
    }

    /**
     * 退出回调通知
     */
    private void onExitResult(final int mainStaus, final int subStatus, final String msg) {
        GodSDK.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSdkListener != null){
                    CallbackStatus callbackStatus = CallbackStatus.obtain();
                    callbackStatus.setMainStatus(mainStaus);
                    callbackStatus.setSubStatus(subStatus);
                    callbackStatus.setMsg(msg);
                    // Only sub status 200 counts as a completed quit. Anything else, including the
                    // 300 used for caught exceptions, calls onQuitCancel.
                    if (subStatus == 200){
                        mSdkListener.onQuitSuccess(callbackStatus);
                    }else{
                        mSdkListener.onQuitCancel(callbackStatus);
                    }
                    mSdkListener = null;
                }
            }
        });
    }

    /**
     * Does nothing. The receivers are unregistered by the lifecycle listener's onDestroy.
     */
    @Override
    public void release(Activity activity) {

    }

    private void unRegisteSDKEventReceiver(){
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
    }
}
