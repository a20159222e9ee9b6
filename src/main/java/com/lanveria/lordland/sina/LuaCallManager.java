/*
 * Connects a Lua game layer to Android and the game's SDKs. Lua writes a handler's arguments into
 * Dict tables and puts the handler name under LuaCallEvent. execute reads that name and
 * invokeMethod dispatches it by exact string match to a handler on this class. Handlers either
 * answer at once by writing Dict, or pass work on: to the UI thread through runOnUIThread, to the
 * AppGame handler as Message codes, or to helpers such as Utility, LoginCenter and the download
 * managers. Asynchronous results come back through the on... methods, which write a Dict table and
 * then call a NativeEvent or NativeNet Lua function on the Lua thread via runOnLuaThread. Shared
 * static state holds socket handles, download listeners keyed by URL, and the flag runOnUIThread
 * uses to wait.
 */
package com.lanveria.lordland.sina;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.lanveria.common.EventCenter;
import com.lanveria.common.Log;
import com.lanveria.common.ScreenShot;
import com.lanveria.common.SystemInfo;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.engine.patchupdate.ApkInstall;
import com.lanveria.engine.patchupdate.PatchUpdateDir;
import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.godsdk.KefuFeedbackSys;
import com.lanveria.godsdk.core.GodSDKCService;
import com.lanveria.godsdk.login.LoginCenter;
import com.lanveria.godsdk.login.LoginStrategyHandler;
import com.lanveria.iap.alixpay.GetZFBUserTag;
import com.lanveria.net.ResumableDownloadManager;
import com.lanveria.net.SourceDownloadManager;
import com.lanveria.net.socket.BroadCastHelper;
import com.lanveria.net.socket.Broadcast;
import com.lanveria.net.socket.Client;
import com.lanveria.net.socket.Packet;
import com.lanveria.net.socket.Server;
import com.lanveria.net.socket.SocketBase;
import com.lanveria.receiver.MatchNotify;
import com.lanveria.thirdpart.umen.Umen;
import com.lanveria.util.APNUtil;
import com.lanveria.util.MD5Util;
import com.lanveria.util.SDUtil;
import com.lanveria.util.ShareUtil;
import com.lanveria.util.SimUtil;
import com.lanveria.util.UtilTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCallManager {
    /**
     * Used both as the Dict table name and as the key inside it where Lua leaves the name of the
     * handler to run; execute reads it from there.
     */
    public static final String kluaCallEvent = "LuaCallEvent";
    public static boolean isLuaBackToJava = false;
    public static final String TAG = "LuaCallManager";
    private static LuaCallManager luaCallManager;
    /**
     * Download listeners keyed by URL. launchNewDownloadTask fills this map so resumeDownloadTask
     * can reattach the same Lua-forwarding callbacks. A later launch with the same URL replaces
     * the entry.
     */
    private static HashMap<String, ResumableDownloadManager.DownloadEventListener> sDownloadEventListenerMap =
            new HashMap<>();
    /**
     * Source-download listeners keyed by URL. launchSourceDownloadTask fills it and
     * resumeSourceDownloadTask looks it up. A later launch with the same URL replaces the entry.
     */
    private static HashMap<String, SourceDownloadManager.SourceDownloadEventListener> SourceDownloadEventListenerMap =
            new HashMap<>();
    /**
     * Servers keyed by the handle returned to Lua. NewServer adds them, and DelServer closes and
     * removes them by that handle.
     */
    private static SparseArray<Server> mServerMap = new SparseArray<>();
    /**
     * Counter for server handles. It is incremented before use, so the first server gets 0x100001
     * and a handle of 0 never names a server.
     */
    private static int mServerHandle = 0x100000;
    /**
     * Client sockets keyed by handle. It holds both sockets opened by NewClient and connections
     * accepted by a server, so ClientSend and DelClient treat them alike.
     */
    private static SparseArray<Client> mClientMap = new SparseArray<>();
    /**
     * Shared by NewClient and NewServer's onAccept, so outgoing and accepted clients draw handles
     * from one sequence that starts at 0x100001.
     */
    private static int mClientHandle = 0x100000;
    public static final int INTENT_START_CAPTURE = 1000;
    /**
     * Fallbacks used when Lua leaves the match fields unset: level 1 for both notifyMatchTip and
     * deleteMatchNotify, and 300 as the left time that notifyMatchTip passes to
     * MatchNotify.setAlarmMgr.
     */
    private static final int DEFAULT_MATCH_LEVEL = 1;
    private static final int DEFAULT_DELETE_MATCH_LEVEL = 1;
    private static final int DEFAULT_MATCH_LEFT_TIME = 300;
    public static int mViewHandle = 0;
    /**
     * The thread currently inside runOnUIThread; it also serves as the monitor that thread waits
     * on. It is reset to null when the call ends.
     */
    public static Thread mLuaThread = null;
    /**
     * Cleared by the posted runnable when runOnUIThread was asked to wait; the waiting caller
     * polls it.
     */
    public static Boolean mThreadWait = false;
    /**
     * Holds the most recent canGoBackWebView answer read by GoBackWebView.
     */
    public static Boolean mBooleanResult = false;
    /**
     * Holds the raw brightness most recently read by GetDeviceBrightness; it starts at 255.
     */
    public static int mIntegerResult = 255;
    public static double mDoubleResult = 0.0;

    public LuaCallManager() {
    }

    /**
     * Creates the shared instance lazily on the first call and returns the same object afterwards.
     */
    public static LuaCallManager getInstance() {
        if (luaCallManager == null) {
            luaCallManager = new LuaCallManager();
        }
        return luaCallManager;
    }

    /**
     * Reads the JSON argument from HandMachine's godsdk_channel_param params on the calling
     * thread. It then posts the SDK call to the AppGame handler, so the channel method runs on
     * that handler's thread.
     */
    public void callChannelMethod() {
        final String jsonStr = HandMachine.getHandMachine().getParams("godsdk_channel_param", "callChannelMethod");
        AppGame.getAppGameHandler().post(new Runnable() {
            @Override
            public void run() {
                GodSDKHelper.getInstance().callChannelMethod(jsonStr);
            }
        });
    }

    /**
     * Entry point from Lua. It reads the handler name Lua stored under LuaCallEvent.LuaCallEvent
     * and dispatches it through invokeMethod.
     */
    public void execute() {
        String event = Dict.getString(kluaCallEvent, kluaCallEvent);
        // A missing or empty name means Lua asked for nothing, so no handler runs.
        if ((null==event) || event.equals("")) {
            return;
        }
        invokeMethod(event);
    }

    /**
     * Maps a Lua event name to its handler by exact, case-sensitive match; unknown names fall
     * through and do nothing. Handlers take no parameters and read their arguments from Dict, so
     * Lua must fill the handler's table before it sets the event name. The return value is always
     * an empty string; results go back through Dict or through later Lua callbacks.
     */
    public String invokeMethod(String method) {
        if (method.equals("init")) {
            init();
        } else if (method.equals("getTextBounds")) {
            getTextBounds();
        } else if (method.equals("InitAppInfo")) {
            InitAppInfo();
        } else if (method.equals("CloseStartScreen")) {
            CloseStartScreen();
        } else if (method.equals("CloseLoadDialog")) {
            CloseLoadDialog();
        } else if (method.equals("SetOSTimeout")) {
            SetOSTimeout();
        } else if (method.equals("ClearOSTimeout")) {
            ClearOSTimeout();
        } else if (method.equals("GuestZhLogin")) {
            GuestZhLogin();
        } else if (method.equals("PhoneNumLogin")) {
            PhoneNumLogin();
        } else if (method.equals("QQConnectLogin")) {
            QQConnectLogin();
        } else if (method.equals("QQLogout")) {
            QQLogout();
        } else if (method.equals("AlixPay")) {
            AlixPay();
        } else if (method.equals("AlixPaySmart")) {
            AlixPaySmart();
        } else if (method.equals("AlixPaySimple")) {
            AlixPaySimple();
        } else if (method.equals("AlixPaySimpleStandard")) {
            AlixPaySimpleStandard();
        } else if (method.equals("StartYiBaoPay")) {
            // recognised but not handled
        } else if (method.equals("StartUnionPay")) {
            StartUnionPay();
        } else if (method.equals("StartWxPay")) {
            StartWxPay();
        } else if (method.equals("StartMMPay")) {
            StartMMPay();
        } else if (method.equals("StartMMSMSPay")) {
            StartMMSMSPay();
        } else if (method.equals("StartFMMPay")) {
            StartFMMPay();
        } else if (method.equals("StartWoPay")) {
            StartWoPay();
        } else if (method.equals("StartTeleLuomaPay")) {
            StartTeleLuomaPay();
        } else if (method.equals("startEgamePay")) {
            startEgamePay();
        } else if (method.equals("StartTiantongLuomaPay")) {
            StartTiantongLuomaPay();
        } else if (method.equals("StartTiantongLuomaPay2")) {
            StartTiantongLuomaPay2();
        } else if (method.equals("getOneNinePayChannel")) {
            // recognised but not handled
        } else if (method.equals("Exit")) {
            Exit();
        } else if (method.equals("Version_sync")) {
            Version_sync();
        } else if (method.equals("setBgMusic")) {
            setBgMusic();
        } else if (method.equals("setBgSound")) {
            setBgSound();
        } else if (method.equals("DownloadImage")) {
            DownloadImage();
        } else if (method.equals("DownloadImageExt")) {
            DownloadImageExt();
        } else if (method.equals("becomeActive")) {
            // The dispatcher always passes 0, which becomeActive writes into
            // NativeEvent.BecomeActive before calling Lua.
            becomeActive(0);
        } else if (method.equals("resignActive")) {
            resignActive();
        } else if (method.equals("ShowLoading")) {
            ShowLoading();
        } else if (method.equals("HideLoading")) {
            HideLoading();
        } else if (method.equals("NewWebView")) {
            NewWebView();
        } else if (method.equals("NewFullScreenWebView")) {
            NewFullScreenWebView();
        } else if (method.equals("newBackButton")) {
            newBackButton();
        } else if (method.equals("hideBackButton")) {
            hideBackButton();
        } else if (method.equals("webFrameProperty")) {
            webFrameProperty();
        } else if (method.equals("hideWebviewFrame")) {
            hideWebviewFrame();
        } else if (method.equals("changeWebViewPosAndSize")) {
            changeWebViewPosAndSize();
        } else if (method.equals("DelView")) {
            DelView();
        } else if (method.equals("SetWebViewUrl")) {
            SetWebViewUrl();
        } else if (method.equals("onBackButtonClick")) {
            onBackButtonClick();
        } else if (method.equals("onCloseButtonClick")) {
            onCloseButtonClick();
        } else if (method.equals("GoBackWebView")) {
            GoBackWebView();
        } else if (method.equals("ShowView")) {
            ShowView();
        } else if (method.equals("HideView")) {
            HideView();
        } else if (method.equals("WakeLock")) {
            WakeLock();
        } else if (method.equals("initAdSdk")) {
            initAdSdk();
        } else if (method.equals("showLanveriaAD")) {
            showLanveriaAD();
        } else if (method.equals("ExtiAppWithAd")) {
            ExtiAppWithAd();
        } else if (method.equals("DeviceShake")) {
            DeviceShake();
        } else if (method.equals("FlurryEvent")) {
            FlurryEvent();
        } else if (method.equals("FlurryEventMap")) {
            FlurryEventMap();
        } else if (method.equals("FlurryPageEnd")) {
            FlurryPageEnd();
        } else if (method.equals("FlurryPageStart")) {
            FlurryPageStart();
        } else if (method.equals("FlurryUser")) {
            FlurryUser();
        } else if (method.equals("FlurryError")) {
            FlurryError();
        } else if (method.equals("GetBatteryLevel")) {
            GetBatteryLevel();
        } else if (method.equals("ExitApp")) {
            ExitApp();
        } else if (method.equals("killProcess")) {
            killProcess();
        } else if (method.equals("addShortcut")) {
            addShortcut();
        } else if (method.equals("ShowAlert")) {
            ShowAlert();
        } else if (method.equals("HitAlert")) {
            HitAlert();
        } else if (method.equals("screenShot")) {
            screenShot();
        } else if (method.equals("SendFeedQQ")) {
            SendFeedQQ();
        } else if (method.equals("SendFeedWx")) {
            SendFeedWx();
        } else if (method.equals("isWxAvailable")) {
            isWxAvailable();
        } else if (method.equals("UpdateApp")) {
            UpdateApp();
        } else if (method.equals("RebootApp")) {
            RebootApp();
        } else if (method.equals("PopupErrorDialog")) {
            PopupErrorDialog();
        } else if (method.equals("IAPGetProductCount")) {
            IAPGetProductCount();
        } else if (method.equals("IAPSetSiteMid")) {
            IAPSetSiteMid();
        } else if (method.equals("sha1")) {
            sha1();
        } else if (method.equals("OpenUrl")) {
            OpenUrl();
        } else if (method.equals("GetZFBUserTag")) {
            GetZFBUserTag();
        } else if (method.equals("GetContentFromGZURL")) {
            GetContentFromGZURL();
        } else if (method.equals("SetDeviceBrightness")) {
            SetDeviceBrightness();
        } else if (method.equals("GetDeviceBrightness")) {
            GetDeviceBrightness();
        } else if (method.equals("NewServer")) {
            NewServer();
        } else if (method.equals("DelServer")) {
            DelServer();
        } else if (method.equals("NewClient")) {
            NewClient();
        } else if (method.equals("DelClient")) {
            DelClient();
        } else if (method.equals("ClientSend")) {
            ClientSend();
        } else if (method.equals("StartBroadcast")) {
            StartBroadcast();
        } else if (method.equals("StopBroadcast")) {
            StopBroadcast();
        } else if (method.equals("StartRecvBroadcast")) {
            StartRecvBroadcast();
        } else if (method.equals("StopRecvBroadcast")) {
            StopRecvBroadcast();
        } else if (method.equals("DecodeJsonUnicode")) {
            DecodeJsonUnicode();
        } else if (method.equals("CheckDeviceNetwork")) {
            CheckDeviceNetwork();
        } else if (method.equals("getSimCardType")) {
            getSimCardType();
        } else if (method.equals("getPhoneNum")) {
            getPhoneNum();
        } else if (method.equals("getNetworkType")) {
            getNetworkType();
        } else if (method.equals("getSubscriberId")) {
            getSubscriberId();
        } else if (method.equals("OutLog")) {
            OutLog();
        } else if (method.equals("share")) {
            // recognised but not handled
        } else if (method.equals("ExitAppOnBackground")) {
            ExitAppOnBackground();
        } else if (method.equals("onLoginSuccess")) {
            onLoginSuccess();
        } else if (method.equals("UpDumpFile")) {
            UpDumpFile();
        } else if (method.equals("SetDefaultDeviceBrightness")) {
            SetDefaultDeviceBrightness();
        } else if (method.equals("callPhone")) {
            callPhone();
        } else if (method.equals("launchNewDownloadTask")) {
            launchNewDownloadTask();
        } else if (method.equals("pauseDownloadTask")) {
            pauseDownloadTask();
        } else if (method.equals("resumeDownloadTask")) {
            resumeDownloadTask();
        } else if (method.equals("queryDownloadStatus")) {
            queryDownloadStatus();
        } else if (method.equals("queryDownloadProgress")) {
            queryDownloadProgress();
        } else if (method.equals("deleteDownloadTask")) {
            deleteDownloadTask();
        } else if (method.equals("deleteDownloadImage")) {
            deleteDownloadImage();
        } else if (method.equals("deleteRootFile")) {
            deleteRootFile();
        } else if (method.equals("isFileOrDirectoryExist")) {
            isFileOrDirectoryExist();
        } else if (method.equals("getDownloadedInterExpList")) {
            getDownloadedInterExpList();
        } else if (method.equals("launchSourceDownloadTask")) {
            launchSourceDownloadTask();
        } else if (method.equals("pauseSourceDownloadTask")) {
            pauseSourceDownloadTask();
        } else if (method.equals("resumeSourceDownloadTask")) {
            resumeSourceDownloadTask();
        } else if (method.equals("querySourceDownloadStatus")) {
            querySourceDownloadStatus();
        } else if (method.equals("querySourceDownloadProgress")) {
            querySourceDownloadProgress();
        } else if (method.equals("deleteSourceDownloadTask")) {
            deleteSourceDownloadTask();
        } else if (method.equals("onPauseDownload")) {
            onPauseDownload();
        } else if (method.equals("oninitDownload")) {
            oninitDownload();
        } else if (method.equals("notifyMatchTip")) {
            notifyMatchTip();
        } else if (method.equals("deleteMatchNotify")) {
            deleteMatchNotify();
        } else if (method.equals("choosePicture")) {
            choosePicture();
        } else if (method.equals("sendFeedbackPicture")) {
            sendFeedbackPicture();
        } else if (method.equals("onSaveInstanceState")) {
            onSaveInstanceState();
        } else if (method.equals("composeSharePic")) {
            composeSharePic();
        } else if (method.equals("shareToQQ")) {
            shareToQQ();
        } else if (method.equals("shareToQzone")) {
            shareToQzone();
        } else if (method.equals("shareToWeixin")) {
            shareToWeixin();
        } else if (method.equals("shareToWeibo")) {
            shareToWeibo();
        } else if (method.equals("isCheckZFBInstalled")) {
            isCheckZFBInstalled();
        } else if (method.equals("gotoZFBSign")) {
            gotoZFBSign();
        } else if (method.equals("isPackageInstalled")) {
            isPackageInstalled();
        } else if (method.equals("unzipFile")) {
            unzipFile();
        } else if (method.equals("GetIPAddress")) {
            GetIPAddress();
        } else if (method.equals("GetBGDPChannel")) {
            GetBGDPChannel();
        } else if (method.equals("copyTextToClipBoard")) {
            copyTextToClipBoard();
        } else if (method.equals("GetRuleId")) {
            GetRuleId();
        } else if (method.equals("getAppId")) {
            getAppId();
        } else if (method.equals("getAppKey")) {
            getAppKey();
        } else if (method.equals("updateReplaceVersion")) {
            updateReplaceVersion();
        } else if (method.equals("isSdcardCanWrite")) {
            isSdcardCanWrite();
        } else if (method.equals("getInternalUpdatePathForLua")) {
            getInternalUpdatePathForLua();
        } else if (method.equals("PatchUpdateDir")) {
            PatchUpdateDir();
        } else if (method.equals("PatchApkInstall")) {
            PatchApkInstall();
        } else if (method.equals("VerifyMD5")) {
            VerifyMD5();
        } else if (method.equals("webviewPayResponseCallback")) {
            webviewPayResponseCallback();
        } else if (method.equals("goBackToAlipayApp")) {
            goBackToAlipayApp();
        } else if (method.equals("showToast")) {
            showToast();
        } else if (method.equals("setFrameRate")) {
            setFrameRate();
        } else if (method.equals("CopyFileFolder")) {
            CopyFileFolder();
        } else if (method.equals("CopyFile")) {
            CopyFile();
        } else if (method.equals("deleteFolder")) {
            deleteFolder();
        } else if (method.equals("saveModuleVerDataOnRom")) {
            saveModuleVerDataOnRom();
        } else if (method.equals("getModuleVerDataOnRom")) {
            getModuleVerDataOnRom();
        } else if (method.equals("deleteModuleVerDataOnRom")) {
            deleteModuleVerDataOnRom();
        } else if (method.equals("openThirdApp")) {
            openThirdApp();
        } else if (method.equals("addPatch")) {
            addPatch();
        } else if (method.equals("requestGodSDKPay")) {
            requestGodSDKPay();
        } else if (method.equals("requestGodSDKQuit")) {
            requestGodSDKQuit();
        } else if (method.equals("startGodSdkLogin")) {
            startGodSdkLogin();
        } else if (method.equals("startThirdPartySwitchAccount")) {
            startThirdPartySwitchAccount();
        } else if (method.equals("startLogin")) {
            startLogin();
        } else if (method.equals("startLogout")) {
            startLogout();
        } else if (method.equals("startChangeAccount")) {
            startChangeAccount();
        } else if (method.equals("showFlowWindow")) {
            showFlowWindow();
        } else if (method.equals("hideFlowWindow")) {
            hideFlowWindow();
        } else if (method.equals("startToWeChatPay")) {
            startToWeChatPay();
        } else if (method.equals("initNewFeedBack")) {
            initNewFeedBack();
        } else if (method.equals("initNewFeedBackTip")) {
            initNewFeedBackTip();
        } else if (method.equals("StartNewFeedBack")) {
            StartNewFeedBack();
        } else if (method.equals("dispatchEvent")) {
            dispatchEvent();
        } else if (method.equals("getClipboardText")){
            getClipboardText();
        } else if (method.equals("getChannelId")) {
            getChannelId();
        } else if (method.equals("gotoMobileBrowser")) {
            gotoMobileBrowser();
        } else if (method.equals("copyImageToSystemAlbum")) {
            copyImageToSystemAlbum();
        } else if (method.equals("getPlayerExtraInfo")) {
            getPlayerExtraInfo();
        } else if (method.equals("realNameRegister")) {
            realNameRegister();
        } else if (method.equals("callChannelMethod")) {
            callChannelMethod();
        } else if (method.equals("checkPermission")) {
            checkPermission();
        } else if (method.equals("initKefuSystem")) {
            initKefuSystem();
        } else if (method.equals("enterKefuSystem")) {
            enterKefuSystem();
        } else if (method.equals("backupInfo")) {
            backupInfo();
        } else if (method.equals("showPermissionsSettings")) {
            showPermissionsSettings();
        }


        return "";
    }

    /**
     * Posts the runnable to the AppGame handler. When wait is true, the caller blocks until the
     * runnable has run, checking mThreadWait every 10 ms on its own thread's monitor. When wait is
     * false, it returns at once. Every call in this class passes false.
     */
    public static void runOnUIThread(final boolean wait, final Runnable runnable) {
        // Recorded so the loop below has an object to wait on. The wait uses a timeout, so the
        // runnable never has to call notify.
        mLuaThread = Thread.currentThread();
        mThreadWait = true;
        AppGame.getAppGameHandler().post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Only a waiting caller needs the flag cleared from here; the non-waiting branch
                // below clears it itself.
                if (wait) {
                    mThreadWait = false;
                }
            }
        });
        if (wait) {
            // poll until the posted runnable has finished
            try {
                // A do-while, so at least one 10 ms wait happens even if the runnable has already
                // finished. The loop ends at the first check after the flag drops.
                do {
                    synchronized (mLuaThread) {
                        mLuaThread.wait(10L);
                    }
                } while (mThreadWait);
            } catch (InterruptedException e) {
                // Restores the interrupt status instead of dropping it, then falls through so
                // mLuaThread is still reset below.
                Thread.currentThread().interrupt();
            }
        } else {
            mThreadWait = false;
        }
        // Reset in both branches, so a later call starts with no thread recorded.
        mLuaThread = null;
    }

    /**
     * Posts a message carrying only what and data. The bundle may be null, as when
     * ExitAppOnBackground cancels.
     */
    public static void sendMessage(int what, Bundle bundle) {
        Message message = new Message();
        message.what = what;
        message.setData(bundle);
        AppGame.getAppGameHandler().sendMessage(message);
    }

    /**
     * Looks up the value stored for key through HandMachine.getParm and forwards it as the data
     * string of a message with the given code. Callers such as the pay handlers first write their
     * payload into a Dict table and key both named key, then pass that same name here.
     */
    public static void sendMessage(String key, int what) {
        String parm = HandMachine.getHandMachine().getParm(key);
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("data", parm);
        message.what = what;
        message.setData(bundle);
        AppGame.getAppGameHandler().sendMessage(message);
    }

    /**
     * Generic event message: what is always HANDMACHINE_STRING, and the caller's bundle is nested under "data"
     * next to the event name.
     */
    public static void sendMessage(String event, Bundle bundle) {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putBundle("data", bundle);
        data.putString("event", event);
        message.what = HandMachine.HANDMACHINE_STRING;
        message.setData(data);
        AppGame.getAppGameHandler().sendMessage(message);
    }

    public static void initAdSdk() {
    }

    public static void showLanveriaAD() {
    }

    public static void ExtiAppWithAd() {
    }

    /**
     * Delegates to Utility on the calling thread. Nothing is written to Dict here.
     */
    public static void isWxAvailable() {
        Utility.instance.checkWxAvailable();
    }

    public static void shareSaveBitmap() {

    }

    public static void getPlayerExtraInfo() {
    }


    /**
     * Measures the text using the font name, size and width limit from the getTextBounds table
     * (size and limit default to 0). Only the width of the resulting bounds is stored as result;
     * the height is dropped.
     */
    public static void getTextBounds() {
        Dict.setInt("getTextBounds", "result", Game.getTextBounds(Dict.getString("getTextBounds", "text"),
                Dict.getString("getTextBounds", "fontName"), Dict.getInt("getTextBounds", "fontSize", 0),
                Dict.getInt("getTextBounds", "widthLimit", 0)).width());
    }

    /**
     * Hands the guest login to HandMachine on the calling thread with an empty argument.
     */
    public static void GuestZhLogin() {
        HandMachine.getHandMachine().handle(HandMachine.GUESTZH_LOGIN, "");
    }

    public static void PhoneNumLogin() {
        Log.i(TAG, "To LuaCallManager.java PhoneNumLogin");
        HandMachine.getHandMachine().handle(HandMachine.HANDLER_PHONENUM_LOGIN, "");
    }

    /**
     * Stores a JSON object with AppGame.TencentAppId under QQConnectLogin, then checks the network
     * on the UI thread. With no network it shows a toast, hides the loading view and cancels the
     * Lua event on the Lua thread. Otherwise it sends HANDLER_QQ_LOGIN from the Lua thread, and
     * that message carries the stored JSON.
     */
    public static void QQConnectLogin() {
        Dict.setString("QQConnectLogin", "QQConnectLogin",
                String.format("{\"appId\":\"%s\"}", AppGame.TencentAppId));
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                if (!Utility.instance.isNetworkAvailable()) {
                    UtilTool.showToast(AppGame.GetString("net_no_ready"));
                    Utility.instance.hideLoading();
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            HandMachine.getHandMachine().luaCallEventCancel("QQConnectLogin");
                        }
                    });
                    // Returns before any login message is sent, so a cancelled attempt never
                    // reaches HANDLER_QQ_LOGIN.
                    return;
                }
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage("QQConnectLogin", HandMachine.HANDLER_QQ_LOGIN);
                    }
                });
            }
        });
    }

    public static void QQLogout() {
        // Forwards whatever is stored under the QQConnectLogout key with HANDLER_QQ_LOGOUT.
        // Nothing is written to Dict first.
        sendMessage("QQConnectLogout", HandMachine.HANDLER_QQ_LOGOUT);
    }

    /**
     * All pay entry points follow one pattern. Lua leaves the order JSON in IAPPayInfo.json_data,
     * which is copied to IAPPayInfo.IAPPayInfo so the key matches the name handed to sendMessage.
     * The message code alone picks the payment path, and the variants below differ only in that
     * code.
     */
    public static void AlixPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 181);
    }

    public static void AlixPaySmart() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 182);
    }

    public static void AlixPaySimple() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 180);
    }

    public static void AlixPaySimpleStandard() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 179);
    }

    public static void StartUnionPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 185);
    }

    public static void StartWxPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 145);
    }

    public static void StartWoPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 144);
    }

    public static void StartMMPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 194);
    }

    public static void StartMMSMSPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 213);
    }

    public static void StartFMMPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 195);
    }

    public static void StartTeleLuomaPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 214);
    }

    public static void startEgamePay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 34);
    }

    public static void StartTiantongLuomaPay() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 216);
    }

    public static void StartTiantongLuomaPay2() {
        Dict.setString("IAPPayInfo", "IAPPayInfo", Dict.getString("IAPPayInfo", "json_data"));
        sendMessage("IAPPayInfo", 217);
    }

    public static void Version_sync() {
        HandMachine.getHandMachine().handle(HandMachine.VERSION, "");
    }

    public static void setBgMusic() {
        HandMachine.getHandMachine().handle(HandMachine.SETMUSIC, "");
    }

    public static void setBgSound() {
        HandMachine.getHandMachine().handle(HandMachine.SETSOUND, "");
    }

    /**
     * Queues the Lua notification on the Lua thread. The Dict write and the call run in one
     * runnable, so Lua always sees the interval that goes with this event.
     */
    public static void becomeActive(final int interval) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("NativeEvent", "BecomeActive", interval);
                Sys.callLua("NativeEvent.onBecomeActive");
            }
        });
    }

    /**
     * Forwards an id from Java. Lua reads it from bindAlipayIDWithLanveriaID.data inside
     * NativeEvent.bindAlipayIDWithLanveriaID.
     */
    public static void bindAlipayIDWithLanveriaID(final String ali) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                Dict.setString("bindAlipayIDWithLanveriaID", "data", ali);
                Sys.callLua("NativeEvent.bindAlipayIDWithLanveriaID");
            }
        });
    }

    /**
     * Hides the Utility loading view right away on the calling thread. It then posts
     * HANDLER_CLOSE_LOADING_DIALOG to the AppGame handler from the Lua thread.
     */
    public static void CloseLoadDialog() {
        Log.i(TAG, "LuaCallManager lua close loading dialog");
        HideLoading();
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Message message = new Message();
                message.what = AppGame.HANDLER_CLOSE_LOADING_DIALOG;
                AppGame.getAppGameHandler().sendMessage(message);
            }
        });
    }

    /**
     * Sends HANDLER_CLOSE_START_DIALOG from the Lua thread. Unlike CloseLoadDialog, it does not
     * touch the Utility loading view.
     */
    public static void CloseStartScreen() {
        Log.i(TAG, "LuaCallManager lua close start screen");
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Message message = new Message();
                message.what = AppGame.HANDLER_CLOSE_START_DIALOG;
                AppGame.getAppGameHandler().sendMessage(message);
            }
        });
    }

    /**
     * Batch-saves bitmaps into the app's image path. It does nothing while AppGame has no image
     * path.
     */
    public static void init() {
        String path = AppGame.getInstance().mImagePath;
        if (path != null) {
            SDUtil.batchSaveBmp(AppActivity.getInstance(), path);
        }
    }

    /**
     * Fills the app_info table on the calling thread, so Lua can read every entry as soon as this
     * returns. It then asks Utility to create the dict file on the UI thread. debug is stored as 1
     * or 0, and phone_dim is AppGame.dim turned into text.
     */
    public static void InitAppInfo() {
        Dict.setString("app_info", "product", AppGame.productName);
        Dict.setString("app_info", "project", AppGame.projectName);
        Dict.setString("app_info", "savePath", AppGame.getInstance().mImagePath);
        Dict.setString("app_info", "target_platform", AppGame.targetPlatform);
        Dict.setString("app_info", "bundle_version", AppGame.versionName);
        Dict.setInt("app_info", "version_code", AppGame.versionCode);
        Dict.setString("app_info", "os_version", android.os.Build.VERSION.RELEASE);
        Dict.setString("app_info", "device_name", android.os.Build.MODEL);
        Dict.setString("app_info", "version_sdk", android.os.Build.VERSION.SDK);
        Dict.setInt("app_info", "debug", AppGame.isDebug() ? 1 : 0);
        Dict.setString("app_info", "mac_address", SimUtil.getLocalMacAddress());
        Dict.setString("app_info", "device_imei", SimUtil.getDeviceId());
        Dict.setString("app_info", "device_imsi", SimUtil.getSimOperator());
        Dict.setString("app_info", "phone_num", SimUtil.getPhoneNumbers());
        Dict.setString("app_info", "phone_dim", AppGame.dim + "");
        
        Dict.setString("app_info", "cpu_type", AppGame.getCpuType());
        Dict.setString("app_info", "device_iccid", SimUtil.getSimSerialNumber());
        Dict.setString("app_info", "android_id",
                android.provider.Settings.System.getString(
                        AppGame.getInstance().getContentResolver(), "android_id"));
        // Posted only after every app_info entry above has been set.
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.createDicFile();
            }
        });
    }

    public static void resignActive() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLua("NativeEvent.onResignActive");
            }
        });
    }

    public static void reportLanveriaPushClientId() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Sys.callLua("NativeEvent.reportLanveriaPushClientId");
            }
        });
    }

    /**
     * Builds a JSON object from imgUrl and imgName. JSONObject.quote adds the surrounding quotes
     * and the escapes, which is why the format uses bare %s; a name of a"b is stored as "a\"b".
     * The table and key share the name DownloadImage, the key sendMessage forwards.
     */
    public static void DownloadImage() {
        Dict.setString("DownloadImage", "DownloadImage",
                String.format(
                        "{\"imgUrl\":%s,\"imgName\":%s}",
                        JSONObject.quote(Dict.getString("DownloadImage", "imgUrl")),
                        JSONObject.quote(Dict.getString("DownloadImage", "imgName"))
                ));
        sendMessage("DownloadImage", HandMachine.HANDLER_DOWNLOAD_IMAGE);
    }

    /**
     * Same as DownloadImage, but it uses the DownloadImage2 table and HANDLER_DOWNLOAD_IMAGE2, so
     * the two kinds of request never overwrite each other's arguments.
     */
    public static void DownloadImageExt() {
        Dict.setString("DownloadImage2", "DownloadImage2",
                String.format(
                        "{\"imgUrl\":%s,\"imgName\":%s}",
                        JSONObject.quote(Dict.getString("DownloadImage2", "imgUrl")),
                        JSONObject.quote(Dict.getString("DownloadImage2", "imgName"))
                ));
        sendMessage("DownloadImage2", HandMachine.HANDLER_DOWNLOAD_IMAGE2);
    }

    /**
     * A null path is passed to Lua as an empty string, so Lua always receives a string in imgPath.
     */
    public static void onImageDownloadComplete(final String imgUrl, final String imgPath) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setString("ImageDownloadComplete", "imgUrl", imgUrl);
                Dict.setString("ImageDownloadComplete", "imgPath", imgPath == null ? "" : imgPath);
                Sys.callLua("NativeEvent.onImageDownloadComplete");
            }
        });
    }


    /**
     * Sends HANDLER_EXIT with no data. Compare ExitApp, which runs an exit path on the UI thread
     * itself.
     */
    public static void Exit() {
        Message message = new Message();
        message.what = HandMachine.HANDLER_EXIT;
        AppGame.getAppGameHandler().sendMessage(message);
    }

    /**
     * Sends the request straight back to Lua's NativeEvent.onPauseDownload through runOnLuaThread,
     * carrying no data.
     */
    public static void onPauseDownload() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLua("NativeEvent.onPauseDownload");
            }
        });
    }

    /**
     * Like onPauseDownload, but it calls NativeEvent.initDownload.
     */
    public static void oninitDownload() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLua("NativeEvent.initDownload");
            }
        });
    }

    /**
     * Stores the unread count in NewFeedBackMessage.messageNum on the Lua thread, then picks a Lua
     * refresh by TipType: 0 calls getNewFeedBackTip, 1 calls refreshTwoTip. The default of -1, or
     * any other value, stores the count without calling Lua.
     */
    public void getUnreadMsg (final int num) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Log.d("initNewFeedBack__js__onGetUnreadMsgNum_ num:", num + " ");
                Dict.setInt("NewFeedBackMessage", "messageNum", num);
                int flag = Dict.getInt("NewFeedBackMessage", "TipType", -1);
                Log.d("--js-- NewFeedBackMessage", "TipType" + flag);
                if (flag == 0) {
                    Sys.callLua("NativeEvent.getNewFeedBackTip");
                } else if (flag == 1) {
                    Sys.callLua("NativeEvent.refreshTwoTip");
                }
            }
        });
    }

    /**
     * The flag defaults to 0 when Lua sets none. It is read before posting, so later Dict changes
     * do not affect this request.
     */
    public static void WakeLock() {
        final int flag = Dict.getInt("onWakeLock", "WakeLock", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.WakeLock(flag);
            }
        });
    }

    /**
     * Runs on the calling thread rather than through runOnUIThread. Any nonzero mask counts as
     * true.
     */
    public static void ShowLoading() {
        int mask = Dict.getInt("ShowLoading", "mask", 0);
        Utility.instance.showLoading(mask != 0);
    }

    public static void HideLoading() {
        Utility.instance.hideLoading();
    }

    /**
     * The handle is allocated and written to NewWebView.handle before the view exists. Lua gets it
     * when this returns, while creation happens later on the UI thread. The geometry fields
     * default to 0.
     */
    public static void NewWebView() {
        final int x = Dict.getInt("NewWebView", "x", 0);
        final int y = Dict.getInt("NewWebView", "y", 0);
        final int width = Dict.getInt("NewWebView", "width", 0);
        final int height = Dict.getInt("NewWebView", "height", 0);
        final int handle = Utility.instance.newViewHandle();
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.newWebView(handle, x, y, width, height);
            }
        });
        Dict.setInt("NewWebView", "handle", handle);
    }

    /**
     * Reads the geometry from the same NewWebView table and writes the handle there, so Lua uses
     * one table for both kinds of web view.
     */
    public static void NewFullScreenWebView() {
        final int x = Dict.getInt("NewWebView", "x", 0);
        final int y = Dict.getInt("NewWebView", "y", 0);
        final int width = Dict.getInt("NewWebView", "width", 0);
        final int height = Dict.getInt("NewWebView", "height", 0);
        final int handle = Utility.instance.newViewHandle();
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.newFullScreenWebView(handle, x, y, width, height);
            }
        });
        Dict.setInt("NewWebView", "handle", handle);
    }

    /**
     * Missing geometry fields default to 0. Unlike the web views, no handle is returned.
     */
    public static void newBackButton() {
        final int x = Dict.getInt("newBackButton", "x", 0);
        final int y = Dict.getInt("newBackButton", "y", 0);
        final int width = Dict.getInt("newBackButton", "width", 0);
        final int height = Dict.getInt("newBackButton", "height", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.newBackButton(x, y, width, height);
            }
        });
    }

    public static void hideBackButton() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.hideBackButton();
            }
        });
    }

    public static void webFrameProperty() {
        final int x = Dict.getInt("webFrameProperty", "x", 0);
        final int y = Dict.getInt("webFrameProperty", "y", 0);
        final int width = Dict.getInt("webFrameProperty", "width", 0);
        final int height = Dict.getInt("webFrameProperty", "height", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.webFrameProperty(x, y, width, height);
            }
        });
    }

    public static void hideWebviewFrame() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.hideWebviewFrame();
            }
        });
    }

    /**
     * All five values are read before posting, so the UI runnable works from one snapshot even if
     * Lua rewrites the table afterwards.
     */
    public static void changeWebViewPosAndSize() {
        final int handle = Dict.getInt("changeWebViewPosAndSize", "handle", 0);
        final int x = Dict.getInt("changeWebViewPosAndSize", "x", 0);
        final int y = Dict.getInt("changeWebViewPosAndSize", "y", 0);
        final int width = Dict.getInt("changeWebViewPosAndSize", "width", 0);
        final int height = Dict.getInt("changeWebViewPosAndSize", "height", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.changeWebViewPosAndSize(handle, x, y, width, height);
            }
        });
    }

    public static void DelView() {
        final int handle = Dict.getInt("DelView", "handle", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.delView(handle);
            }
        });
    }

    public static void SetWebViewUrl() {
        final int handle = Dict.getInt("SetWebViewUrl", "handle", 0);
        final String url = Dict.getString("SetWebViewUrl", "url");
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.setWebViewUrl(handle, url);
            }
        });
    }

    public static void onBackButtonClick() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLua("NativeEvent.onBackButtonClick");
            }
        });
    }

    public static void onCloseButtonClick() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLua("NativeEvent.onCloseButtonClick");
            }
        });
    }

    /**
     * Asks Utility on the calling thread whether the view can go back and writes result as 1 or 0.
     * Navigation is posted only when the answer is yes.
     */
    public static void GoBackWebView() {
        final int handle = Dict.getInt("GoBackWebView", "handle", 0);

        // Reset first, so if canGoBackWebView throws, the field holds false rather than the
        // previous answer.
        mBooleanResult = false;

        mBooleanResult = Utility.instance.canGoBackWebView(handle);

        Dict.setInt("GoBackWebView", "result", mBooleanResult ? 1 : 0);

        // When the view cannot go back, Lua gets result 0, and neither navigation nor an
        // onWebViewGoBack event follows.
        if (mBooleanResult == false) return;

        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.goBackWebView(handle);
                // Lua is told the handle right after goBackWebView returns; the notice is queued
                // from the UI thread through runOnLuaThread.
                onWebViewGoBack(handle);
            }
        });
    }

    public static void onWebViewGoBack(final int handle) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("onWebViewGoBack", "handle", handle);
                Sys.callLua("NativeEvent.onWebViewGoBack");
            }
        });
    }

    public static void ShowView() {
        final int v = Dict.getInt("ShowView", "handle", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.showView(v);
            }
        });
    }

    public static void HideView() {
        final int handle = Dict.getInt("HideView", "handle", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.hideView(handle);
            }
        });
    }

    /**
     * Always returns false. Lua is notified asynchronously, so its handler cannot change the
     * return value.
     */
    public static boolean onLoadResource(final int handle, final String url) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("onLoadResource", "handle", handle);
                Dict.setString("onLoadResource", "url", url);
                Sys.callLua("NativeEvent.onLoadResource");
            }
        });
        return false;
    }

    /**
     * Returns false at once, whatever Lua later does with the request it receives in
     * shouldOverrideUrlLoading.request.
     */
    public static boolean shouldOverrideUrlLoading(final int handle, final String url) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("shouldOverrideUrlLoading", "handle", handle);
                Dict.setString("shouldOverrideUrlLoading", "request", url);
                Sys.callLua("NativeEvent.shouldOverrideUrlLoading");
            }
        });
        return false;
    }

    public static void onWebViewShouldStartLoad(final int handle, final String url) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("WebViewShouldStartLoad", "handle", handle);
                Dict.setString("WebViewShouldStartLoad", "request", url);
                Sys.callLua("NativeEvent.onWebViewShouldStartLoad");
            }
        });
    }


    /**
     * The load state is handed to Lua as WebViewDidFinishLoad.result, next to the view handle.
     */
    public static void onWebViewDidFinishLoad(final int handle, final int state) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("WebViewDidFinishLoad", "handle", handle);
                Dict.setInt("WebViewDidFinishLoad", "result", state);
                Sys.callLua("NativeEvent.onWebViewDidFinishLoad");
            }
        });
    }

    /**
     * Unlike most callbacks here, it passes the JSON as a direct argument to the Lua function
     * instead of through Dict.
     */
    public static void onWebViewCall(final String jsonData) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLuaWithArgs("NativeEvent.onWebViewCall", jsonData);
            }
        });
    }

    /**
     * A positive time, for example 30, is sent as the long 30 in a bundle with
     * HANDLER_START_NOTIFICATION_EXITAPP. Zero, a negative value or a missing field sends
     * HANDLER_CANCEL_NOTIFICATION_EXITAPP with a null bundle.
     */
    public static void ExitAppOnBackground() {
        int t = Dict.getInt("ExitAppOnBackground", "time", 0);
        if (t > 0) {
            Bundle bundle = new Bundle();
            bundle.putLong("time", t);
            sendMessage(HandMachine.HANDLER_START_NOTIFICATION_EXITAPP, bundle);
        } else {
            sendMessage(HandMachine.HANDLER_CANCEL_NOTIFICATION_EXITAPP, null);
        }
    }

    public static void DeviceShake() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.deviceShake();
            }
        });
    }

    /**
     * The analytics handlers all forward to Umen on the calling thread, using the event name Lua
     * left in the handler's table.
     */
    public static void FlurryEvent() {
        String event = Dict.getString("FlurryEvent", "eventName");
        Umen.event(event);
    }

    /**
     * Parses eventData as a JSON object, copies each key and value into a string map, and reports
     * it under eventName.
     */
    public static void FlurryEventMap() {
        String event = Dict.getString("FlurryEventMap", "eventName");
        String jsonStr = Dict.getString("FlurryEventMap", "eventData");
        try {
            Log.i(TAG, "LuaCallManager FlurryEventMap jsonStr:" + jsonStr);
            JSONObject jsonObj = new JSONObject(jsonStr);
            HashMap<String, String> mapData = new HashMap<String, String>();
            Iterator<String> it = jsonObj.keys();
            String key;
            while (it.hasNext()) {
                key = String.valueOf(it.next());
                // Each value must be a JSON string for this cast to succeed. Only JSONException is
                // caught below, so malformed JSON drops the event and logs the stack trace.
                mapData.put(key, (String) jsonObj.get(key));
            }
            Umen.eventMap(event, mapData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void FlurryPageEnd() {
        String event = Dict.getString("FlurryPageEnd", "eventName");
        Umen.onPageEnd(event);
    }

    public static void FlurryPageStart() {
        String event = Dict.getString("FlurryPageStart", "eventName");
        Umen.onPageStart(event);
    }

    public static void FlurryUser() {

    }

    public static void FlurryError() {
        String error = Dict.getString("FlurryError", "error");
        Umen.error(error);
    }

    /**
     * Synchronous: the battery value is already in Dict when invokeMethod returns.
     */
    public static void GetBatteryLevel() {
        Dict.setDouble("GetBatteryLevel", "GetBatteryLevel", Utility.instance.getBatteryInfo());
    }

    /**
     * On the UI thread, an exit delegate registered with LoginCenter takes priority; without one,
     * Utility performs the exit.
     */
    public static void ExitApp() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                if (LoginCenter.getInstance().hasExitAppDelegate()) {
                    LoginCenter.getInstance().exitApp();
                } else {
                    Utility.instance.exitApp();
                }
            }
        });
    }

    public static void killProcess() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.killProcess();
            }
        });
    }

    public static void addShortcut() {

    }

    /**
     * The id defaults to 1000 and the delay in ms to 1. ClearOSTimeout uses the same id default,
     * so a timeout set without an id can be cleared without one.
     */
    public static void SetOSTimeout() {
        AppGame.SetTimeout(Dict.getInt("OSTimeout", "id", 1000), Dict.getInt("OSTimeout", "ms", 1));
    }

    public static void ClearOSTimeout() {
        AppGame.ClearTimeout(Dict.getInt("OSTimeout", "id", 1000));
    }

    /**
     * Samples the current brightness on the UI thread and stores it in Utility.defaultBrightness.
     */
    public static void SetDefaultDeviceBrightness() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.defaultBrightness = Utility.instance.getBrightness();
            }
        });
    }

    public static void RebootApp() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.rebootApp();
            }
        });
    }

    /**
     * Title, content, both button labels and the close flag are read before posting; any nonzero
     * close becomes true.
     */
    public static void ShowAlert() {
        final String title = Dict.getString("ShowAlert", "title");
        final String content = Dict.getString("ShowAlert", "content");
        final String cancelBut = Dict.getString("ShowAlert", "cancelBut");
        final String okBut = Dict.getString("ShowAlert", "okBut");
        final int close = Dict.getInt("ShowAlert", "close", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.showAlert(title, content, cancelBut, okBut, close != 0);
            }
        });
    }

    public static void HitAlert() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.hitAlert();
            }
        });
    }

    /**
     * Passes the button index from Java to Lua in AlertButtonClick.butIndex.
     */
    public static void onAlertButtonClick(final int butIndex) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("AlertButtonClick", "butIndex", butIndex);
                Sys.callLua("NativeEvent.onAlertButtonClick");
            }
        });
    }

    /**
     * Captures the GL surface at the display's full real size on the calling thread. A worker
     * thread then writes it as MatchScreenShot.png in the image path, makes a copy, and notifies
     * Lua with the path of the original.
     */
    public static void screenShot() {
        DisplayMetrics outmetrics = new DisplayMetrics();
        AppActivity
                .getInstance()
                .getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(outmetrics);
        int x = 0;
        int y = 0;
        int width = outmetrics.widthPixels;
        int height = outmetrics.heightPixels;
        // The capture happens before the worker starts; only PNG encoding and file work move off
        // the calling thread.
        final Bitmap bmp = ScreenShot.createMatchBitmapFromGLSurface(x, y, width, height);
        new Thread() {
            public void run() {
                // A null bitmap ends the worker quietly: no file is written and Lua gets no
                // callback.
                if (bmp != null) {
                    final String filePath = AppGame.getInstance().mImagePath + "MatchScreenShot.png";
                    try {
                        final FileOutputStream fos = new FileOutputStream(filePath);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        // A second file, MatchScreenShot_copy.png, is written next to the PNG, but
                        // Lua is told only the original path.
                        copy_img(new File(filePath), new File(AppGame.getInstance().mImagePath + "MatchScreenShot_copy.png"));
                        AppActivity.getInstance().runOnLuaThread(new Runnable() {
                            public void run() {
                                Dict.setString("MacthScreenShot", "path", filePath);
                                Sys.callLua("NativeEvent.MacthScreenShotComplete");
                            }
                        });
                    } catch (FileNotFoundException e) {
                        // On a write or copy failure the stack trace is printed and Lua receives
                        // no completion event.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Copies the whole file in one FileChannel.transferTo call from position 0 for the source's
     * size. Errors while opening or copying propagate to the caller; the streams and channels are
     * closed in the finally block.
     */
    public static void copy_img(File scrimg, File disimg) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            fis = new FileInputStream(scrimg);
            fos = new FileOutputStream(disimg);
            in = fis.getChannel();
            out = fos.getChannel();
            in.transferTo(0, in.size(), out);
        } finally {
            // Close failures are printed rather than thrown, so they do not replace an exception
            // raised by the copy itself.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (in != null) {
                    in.close();
                }
                if (fos != null) {
                    fos.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks Utility on the UI thread to copy an asset and discards the returned path. getPathByType
     * calls the same method directly when it needs the path.
     */
    public static void copyAssetsFile(final String local, final String dst) {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.copyAssetsFile(local, dst);
            }
        });
    }

    /**
     * Uses setText on the older android.text.ClipboardManager. Any failure, including a missing
     * service, is printed and ignored.
     */
    public static void copyTextToClipBoard() {
        final String clipText = Dict.getString("copyTextToClipBoard", "clipText");
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(TAG, "LuaCallManager copyTextToClipBoard clipText:" + clipText);
                    ClipboardManager cmb = (ClipboardManager) AppActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(clipText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The message text serves as both the title and the comment. The rectangle x, y, w, h (each
     * defaulting to 0) goes to ShareUtil.creatShareBmp together with the bundle, under the name
     * QQSendFeed.
     */
    public static void SendFeedQQ() {
        String link = Dict.getString("SendFeedQQ", "link");
        String message = Dict.getString("SendFeedQQ", "message");
        int x = Dict.getInt("SendFeedQQ", "x", 0);
        int y = Dict.getInt("SendFeedQQ", "y", 0);
        int w = Dict.getInt("SendFeedQQ", "w", 0);
        int h = Dict.getInt("SendFeedQQ", "h", 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", message);
        bundle.putString("url", link);
        bundle.putString("comment", message);
        ShareUtil.creatShareBmp("QQSendFeed", bundle, x, y, w, h);
    }

    /**
     * Quotes url, appid and message into one JSON object and stores it in the isWxAvailable table
     * and key, because that is the key sendMessage forwards with HANDLER_WX_SHARE.
     */
    public static void SendFeedWx() {
        Dict.setString("isWxAvailable", "isWxAvailable",
                String.format(
                        "{\"url\":%s,\"appid\":%s,\"message\":%s}",
                        JSONObject.quote(Dict.getString("SendFeedWx", "url")),
                        JSONObject.quote(Dict.getString("SendFeedWx", "appid")),
                        JSONObject.quote(Dict.getString("SendFeedWx", "message"))
                ));
        sendMessage("isWxAvailable", HandMachine.HANDLER_WX_SHARE);
    }

    /**
     * Delivers the share result from Java to Lua in SendFeed.result.
     */
    public static void onSendFeed(final int result) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("SendFeed", "result", result);
                Sys.callLua("NativeEvent.onSendFeed");
            }
        });
    }

    public static void onSendFeedbackPicComplete(final int result, final String desc) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Dict.setInt("onSendFeedbackPicComplete","result",result);
                Dict.setString("onSendFeedbackPicComplete","desc",desc);
                Sys.callLua("NativeEvent.onSendFeedbackPicComplete");
            }
        });
    }

    /**
     * Only a force value of exactly 1 gives true; 0, 2 or a missing field all give false.
     */
    public static void UpdateApp() {
        final String url = Dict.getString("UpdateApp", "url");
        final int force = Dict.getInt("UpdateApp", "force", 0);
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.updateApp(url, force == 1);
            }
        });
    }

    public static void PopupErrorDialog() {
        final String msg = Dict.getString("PopupErrorDialog", "msg");
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.popupErrorDialog(msg);
            }
        });
    }

    /**
     * Always reports a count of 0.
     */
    public static void IAPGetProductCount() {
        Dict.setInt("IAPGetProductCount", "count", 0);
    }

    public static void IAPSetSiteMid() {

    }

    /**
     * Hashes sha1.input with UtilTool.encodeString, naming the SHA1 algorithm, and writes
     * sha1.output before returning.
     */
    public static void sha1() {
        Dict.setString("sha1", "output", UtilTool.encodeString("SHA1", Dict.getString("sha1", "input")));
    }

    public static void setFrameRate() {
        Dict.getInt("frame_rate_new", "fr", 0);
    }

    public static void OpenUrl() {
        final String url = Dict.getString("OpenUrl", "url");
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.openUrl(url);
            }
        });
    }

    /**
     * Starts a GetZFBUserTag task for the URL in ZFB.ZFBUserTagUrl. Nothing is written to Dict
     * here.
     */
    public static void GetZFBUserTag() {
        String url = Dict.getString("ZFB", "ZFBUserTagUrl");
        GetZFBUserTag tag = new GetZFBUserTag(url);
        tag.execute();
    }

    /**
     * The URL travels in Message.obj rather than in a Bundle, so whoever handles HANDLER_GETGZ
     * must read it from obj.
     */
    public static void GetContentFromGZURL() {
        String url = Dict.getString("GetContentFromGZURL", "url");
        Message msg = new Message();
        msg.what = HandMachine.HANDLER_GETGZ;
        msg.obj = url;
        AppGame.getAppGameHandler().sendMessage(msg);
    }

    public static void SetDeviceBrightness() {
        // Maps Lua's 0.0 to 1.0 range onto 25 to 255, then truncates: 0.0 gives 25, 0.5 gives 115
        // + 25 = 140, and 1.0 gives 255. The floor of 25 keeps the screen from going fully dark.
        int value = (int) (Dict.getDouble("SetDeviceBrightness", "value", 0.0) * 230) + 25;
        final int v = value;
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.setBrightness(v);
            }
        });
    }

    /**
     * Reverses SetDeviceBrightness: a raw 140 gives (140 - 25) / 230 = 0.5. The raw value is also
     * kept in mIntegerResult.
     */
    public static void GetDeviceBrightness() {
        mIntegerResult = Utility.instance.getBrightness();
        double value = 0.0;
        // Raw values of 25 or less report 0, so the bottom of the scale clamps to zero instead of
        // going negative.
        if (mIntegerResult > 25) {
            value = (double) (mIntegerResult - 25) / 230.0;
        }
        Dict.setDouble("GetDeviceBrightness", "value", value);
    }

    /**
     * Creates a Server on the requested port and writes its new handle to NewServer.handle. Every
     * server event is forwarded to NativeNet with that handle.
     */
    public static void NewServer() {
        int port = Dict.getInt("NewServer", "port", 0);

        // Port 0, which is also the value when Lua gave none, is refused with result 0 and no
        // handle.
        if (port == 0) {
            Dict.setInt("NewServer", "result", 0);
            return;
        }

        // The handle is taken before the Server exists and captured by the listener, so every
        // event from this server names it.
        mServerHandle++;
        final int handle = mServerHandle;

        Server s;

        s = new Server(port);

        s.setServerListener(new Server.ServerListener() {

            @Override
            public void onOpen() {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onServerOpen", "handle", handle);
                        Sys.callLua("NativeNet.onServerOpen");
                    }
                });
            }

            @Override
            public void onConnectFailed() {

            }

            @Override
            public void onAccept(Client client) {

                // Each accepted socket gets a handle from the shared client counter and the same
                // listener NewClient installs, so Lua can use ClientSend and DelClient on it.
                mClientHandle++;
                final int client_handle = mClientHandle;

                mClientMap.put(client_handle, client);
                SetClientListener(client, client_handle);

                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onServerAccept", "handle", handle);
                        Dict.setInt("onServerAccept", "client", client_handle);
                        Sys.callLua("NativeNet.onServerAccept");
                    }
                });
            }

            @Override
            public void onClose() {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onServerClose", "handle", handle);
                        Sys.callLua("NativeNet.onServerClose");
                    }
                });
            }
        });

        // The map entry and the Dict handle are both written before open is called, so the server
        // is registered before any event that names it.
        mServerMap.put(mServerHandle, s);

        Dict.setInt("NewServer", "handle", handle);

        s.open();
    }

    /**
     * A handle of 0 returns without writing result, and an unknown handle writes 0. A found server
     * is closed, removed from the map and reported as 1.
     */
    public static void DelServer() {
        int handle = Dict.getInt("DelServer", "handle", 0);

        if (handle == 0) return;

        Server s = mServerMap.get(handle);
        if (s == null) {
            Dict.setInt("DelServer", "result", 0);
            return;
        }

        s.close();
        mServerMap.remove(handle);

        Dict.setInt("DelServer", "result", 1);
    }

    /**
     * Creates a Client for the ip and port from the NewClient table. It registers the client under
     * a fresh handle, writes that handle to NewClient.handle, attaches the listener and opens the
     * connection.
     */
    public static void NewClient() {
        String ip = Dict.getString("NewClient", "ip");
        int port = Dict.getInt("NewClient", "port", 0);

        mClientHandle++;
        final int handle = mClientHandle;

        Client c;

        c = new Client(ip, port);
        mClientMap.put(handle, c);

        Dict.setInt("NewClient", "handle", handle);

        // The listener is attached before open, so every event raised from open already carries
        // this handle.
        SetClientListener(c, handle);

        c.open();
    }

    /**
     * Installs a listener that forwards open, connect, error, receive and close to the matching
     * NativeNet Lua function. Each event writes the client handle into its own Dict table first;
     * sends are not reported.
     */
    public static void SetClientListener(Client c, final int handle) {
        c.setSocketListener(new SocketBase.SocketListener() {
            @Override
            public void onOpen() {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onClientOpen", "handle", handle);
                        Sys.callLua("NativeNet.onClientOpen");
                    }
                });
            }

            @Override
            public void onConnect() {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onClientConnect", "handle", handle);
                        Sys.callLua("NativeNet.onClientConnect");
                    }
                });
            }

            @Override
            public void onError(final int err) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onClientError", "handle", handle);
                        Dict.setInt("onClientError", "error", err);
                        Sys.callLua("NativeNet.onClientError");
                    }
                });
            }

            @Override
            public void onSend(Packet p) {
            }

            @Override
            public void onRecv(Packet p) {
                // The packet is turned into trimmed text before the hop to the Lua thread, so the
                // runnable keeps only a string.
                final String pak = p.toString().trim();

                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onClientRecv", "handle", handle);
                        Dict.setString("onClientRecv", "packet", pak);
                        Sys.callLua("NativeNet.onClientRecv");
                    }
                });
            }

            @Override
            public void onClose() {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setInt("onClientClose", "handle", handle);
                        Sys.callLua("NativeNet.onClientClose");
                    }
                });
            }
        });
    }

    /**
     * Unknown handles, including a missing one read as 0, report result 0. A found client is
     * closed, removed and reported as 1.
     */
    public static void DelClient() {
        int handle = Dict.getInt("DelClient", "handle", 0);

        Client c = mClientMap.get(handle);
        if (c == null) {
            Dict.setInt("DelClient", "result", 0);
            return;
        }

        c.close();
        mClientMap.remove(handle);

        Dict.setInt("DelClient", "result", 1);
    }

    /**
     * Result 1 means only that the packet was passed to Client.send; an unknown handle gives 0 and
     * sends nothing.
     */
    public static void ClientSend() {
        int handle = Dict.getInt("ClientSend", "handle", 0);
        Client c = mClientMap.get(handle);
        if (c == null) {
            Dict.setInt("ClientSend", "result", 0);
            return;
        }
        String data = Dict.getString("ClientSend", "packet");
        Packet p = new Packet(data);
        c.send(p);
        Dict.setInt("ClientSend", "result", 1);
    }

    /**
     * Both ports default to 0 when missing. BroadCastHelper keeps the broadcast state, which is
     * why StopBroadcast takes no arguments.
     */
    public static void StartBroadcast() {
        int port = Dict.getInt("StartBroadcast", "port", 0);
        int cast_port = Dict.getInt("StartBroadcast", "cast_port", 0);
        BroadCastHelper.startBroadcast(port, cast_port);
    }

    public static void StopBroadcast() {
        BroadCastHelper.stopBroadcast();
    }

    /**
     * Each received packet is trimmed and passed to NativeNet.onRecvBroadcast through
     * onRecvBroadcast.packet. No handle is involved.
     */
    public static void StartRecvBroadcast() {
        int port = Dict.getInt("StartRecvBroadcast", "port", 0);

        Broadcast.startRecv(port, new Broadcast.BroadcastListener() {
            @Override
            public void receive(Packet p) {
                final String pak = p.toString().trim();

                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Dict.setString("onRecvBroadcast", "packet", pak);
                        Sys.callLua("NativeNet.onRecvBroadcast");
                    }
                });

            }
        });
    }

    public static void StopRecvBroadcast() {
        Broadcast.stopRecv();
    }

    public static void DecodeJsonUnicode() {
        String json = Dict.getString("DecodeJsonUnicode", "str");
        try {
            JSONObject jsonObj = new JSONObject(json);
            json = jsonObj.toString();
            Dict.setString("DecodeJsonUnicode", "result", json);
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                JSONArray jsonObj = new JSONArray(json);
                json = jsonObj.toString();
                Dict.setString("DecodeJsonUnicode", "result", json);
            } catch (JSONException e2) {
                e2.printStackTrace();
                Dict.setString("DecodeJsonUnicode", "result", json);
            }
        }
    }

    /**
     * result is 1 or 0 from isNetworkAvailable. The type and name are copied from Utility's static
     * fields, which are read after that call.
     */
    public static void CheckDeviceNetwork() {
        Dict.setInt("CheckDeviceNetwork", "result", Utility.instance.isNetworkAvailable() ? 1 : 0);
        Dict.setInt("CheckDeviceNetwork", "type", Utility.mNetworkType);
        Dict.setString("CheckDeviceNetwork", "name", Utility.mNetworkTypeName);
    }

    /**
     * These SIM and network queries answer synchronously, so Lua can read the value from Dict as
     * soon as the call returns.
     */
    public static void getPhoneNum() {
        Dict.setString("GetPhoneNum", "phoneNum", Utility.getPhoneNum());
    }

    /**
     * The SimSubscriberId.id slot is filled from SimUtil.getSimOperator.
     */
    public static void getSubscriberId() {
        Dict.setString("SimSubscriberId", "id", SimUtil.getSimOperator());
    }

    public static void getSimCardType() {
        Dict.setInt("SimCardType", "type", SimUtil.getSimType());
    }

    public static void getNetworkType() {
        Dict.setString("networkType", "type", APNUtil.getNetworkType());
    }

    /**
     * Reads the clipboard on the UI thread and hands the text to Lua later through
     * NativeEvent.iGotClipBoardText. Joining with an empty string turns a null clip into the text
     * null.
     */
    public static void getClipboardText() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) AppActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                final String text = "" + cmb.getText();
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("clipBoardText", "text", text);
                        Sys.callLua("NativeEvent.iGotClipBoardText");
                    }
                });
            }
        });
    }

    /**
     * Both the tag and the message come from Lua and are logged at verbose level.
     */
    public static void OutLog() {
        Log.v(Dict.getString("OutLog", "tag"), Dict.getString("OutLog", "msg"));
    }

    /**
     * A mid of 0, which is also the value when Lua gave none, sends nothing.
     */
    public static void onLoginSuccess() {
        int mid = Dict.getInt("onLoginSuccess", "mid", 0);
        if (mid != 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("mid", mid);
            sendMessage(HandMachine.HANDLER_ONLOGINSUCCESS, bundle);
        }
    }

    public static void UpDumpFile() {
        final String url = Dict.getString("UpDumpFile", "url");
        final String data = Dict.getString("UpDumpFile", "data");
        final String filepath = Dict.getString("UpDumpFile", "filepath");

        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.upDumpFile(url, data, filepath);
            }
        });
    }

    public static void onDumpFileUpload(final int result) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                Dict.setInt("onDumpFileUpload", "result", result);
                Sys.callLua("NativeEvent.onDumpFileUpload");
            }
        });
    }

    /**
     * Places the call directly with ACTION_CALL rather than opening the dialer. Without the
     * CALL_PHONE permission Android throws SecurityException, which the empty catch discards, so
     * Lua gets no signal either way. A null number does nothing.
     */
    public static void callPhone() {
        final String phoneNum = Dict.getString("callPhone", "phoneNum");
        if (phoneNum != null) {
            Log.i(TAG, "LuaCallManager callPhone phoneNum=" + phoneNum);
            runOnUIThread(false, new Runnable() {
                public void run() {
                    try {
                        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                        AppActivity.getInstance().startActivity(dialIntent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Starts a resumable download and forwards start, progress, finish, error and pause to
     * NativeEvent, each through its own Dict table keyed by URL.
     */
    public static void launchNewDownloadTask() {
        String url = Dict.getString("launchNewDownloadTask", "url");
        ResumableDownloadManager.DownloadEventListener listener = new ResumableDownloadManager.DownloadEventListener() {
            @Override
            public void onStart(final String url) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onDownloadStart", "url", url);
                        Sys.callLua("NativeEvent.onDownloadStart");
                    }
                });
            }

            @Override
            public void onProgressUpdate(final String url, final int progress) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onDownloadProgressUpdate", "url", url);
                        Dict.setInt("onDownloadProgressUpdate", "progress", progress);
                        Sys.callLua("NativeEvent.onDownloadProgressUpdate");
                    }
                });
            }

            @Override
            public void onFinish(final String url, final String fileName) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onDownloadFinish", "url", url);
                        Dict.setString("onDownloadFinish", "fileName", fileName);
                        Sys.callLua("NativeEvent.onDownloadFinish");
                    }
                });
            }

            @Override
            public void onError(final String url, final int errorCode) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onDownloadError", "url", url);
                        Dict.setInt("onDownloadError", "errorCode", errorCode);
                        Sys.callLua("NativeEvent.onDownloadError");
                    }
                });
            }

            @Override
            public void onPause(final String url) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onDownloadPause", "url", url);
                        Sys.callLua("NativeEvent.onDownloadPause");
                    }
                });
            }
        };
        // The listener is stored only after the launch call returns. resumeDownloadTask finds it
        // by the same URL string.
        ResumableDownloadManager.getInstance().launchNewDownloadTask(url, listener);
        sDownloadEventListenerMap.put(url, listener);
    }

    public static void pauseDownloadTask() {
        String url = Dict.getString("pauseDownloadTask", "url");
        ResumableDownloadManager.getInstance().pauseDownloadTask(url);
    }

    /**
     * Reuses the listener stored at launch. If there is none, for example for a URL that was never
     * launched in this process, it builds an equivalent listener, so Lua gets the same events
     * either way.
     */
    public static void resumeDownloadTask() {
        String url = Dict.getString("resumeDownloadTask", "url");
        ResumableDownloadManager.DownloadEventListener listener = sDownloadEventListenerMap.get(url);
        if (listener == null) {
            listener = new ResumableDownloadManager.DownloadEventListener() {
                @Override
                public void onStart(final String url) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onDownloadStart", "url", url);
                            Sys.callLua("NativeEvent.onDownloadStart");
                        }
                    });
                }

                @Override
                public void onProgressUpdate(final String url, final int progress) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onDownloadProgressUpdate", "url", url);
                            Dict.setInt("onDownloadProgressUpdate", "progress", progress);
                            Sys.callLua("NativeEvent.onDownloadProgressUpdate");
                        }
                    });
                }

                @Override
                public void onFinish(final String url, final String fileName) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onDownloadFinish", "url", url);
                            Dict.setString("onDownloadFinish", "fileName", fileName);
                            Sys.callLua("NativeEvent.onDownloadFinish");
                        }
                    });
                }

                @Override
                public void onError(final String url, final int errorCode) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onDownloadError", "url", url);
                            Dict.setInt("onDownloadError", "errorCode", errorCode);
                            Sys.callLua("NativeEvent.onDownloadError");
                        }
                    });
                }

                @Override
                public void onPause(final String url) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onDownloadPause", "url", url);
                            Sys.callLua("NativeEvent.onDownloadPause");
                        }
                    });
                }
            };
        }
        ResumableDownloadManager.getInstance().resumeDownloadTask(url, listener);
    }

    /**
     * Both queries answer synchronously with whatever value ResumableDownloadManager reports for
     * the URL.
     */
    public static void queryDownloadStatus() {
        String url = Dict.getString("queryDownloadStatus", "url");
        Dict.setInt("queryDownloadStatus", "status",
                ResumableDownloadManager.getInstance().queryDownloadStatus(url));
    }

    public static void queryDownloadProgress() {
        String url = Dict.getString("queryDownloadProgress", "url");
        Dict.setInt("queryDownloadProgress", "progress",
                ResumableDownloadManager.getInstance().queryDownloadProgress(url));
    }

    /**
     * ret is 1 when the manager reports the task deleted, otherwise 0.
     */
    public static void deleteDownloadTask() {
        String url = Dict.getString("deleteDownloadTask", "url");
        Dict.setInt("deleteDownloadTask", "ret",
                ResumableDownloadManager.getInstance().deleteDownloadTask(url) ? 1 : 0);
    }

    public static void deleteDownloadImage() {
        String imageName = Dict.getString("deleteDownloadImage", "imageName");
        Dict.setInt("deleteDownloadImage", "ret",
                ResumableDownloadManager.getInstance().deleteDownloadImage(imageName) ? 1 : 0);
    }

    public static void deleteRootFile() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.deleteRootFile();
            }
        });
    }

    /**
     * Checks the path with File.exists, so both a file and a directory give ret 1.
     */
    public static void isFileOrDirectoryExist() {
        String path = Dict.getString("isFileOrDirectoryExist", "path");
        File file = new File(path);
        boolean ret = file.exists();
        Log.i(TAG,"LuaCallManager isFileOrDirectoryExist path="+path+" ret="+ret);
        Dict.setInt("isFileOrDirectoryExist", "ret", ret ? 1 : 0);
    }

    /**
     * Resolves a share image path by type. Type 1 copies the asset images/<path> into the image
     * path as sns_share and returns the copied path if it is not empty. Type 2 returns the path
     * unchanged. Any other type, such as the -1 default, or an empty copy result, gives the image
     * path plus the name; for example, share.png becomes <imagePath>share.png.
     */
    public static String getPathByType(int type, String inPath) {
        String sharePath = inPath;
        if (type == 1) {
            String copiedPath = Utility.instance.copyAssetsFile("images/" + sharePath, AppGame.getInstance().mImagePath
                    + "sns_share");
            // An empty result from the copy falls through to the image-path form at the end.
            if (copiedPath.length() != 0) {
                return copiedPath;
            }
            Log.d(TAG, "LuaCallManager  shareToQQ sharepath is empty");
        } else if (type == 2) {
            return sharePath;
        }
        return AppGame.getInstance().mImagePath + sharePath;
    }

    /**
     * Lists the download directory and keeps only subdirectory names, each followed by a space;
     * folders a and b give "a b ", and plain files are skipped.
     */
    public static void getDownloadedInterExpList() {
        File[] files = new File(ResumableDownloadManager.getInstance().getDownloadDir())
                .listFiles();
        String names = "";
        for (File file : files) {
            if (file.isDirectory()) {
                names += file.getName() + " ";
            }
        }
        Dict.setString("getDownloadedInterExpList", "ret", names);
    }

    /**
     * Like launchNewDownloadTask, but through SourceDownloadManager. Each event also carries the
     * caller's key, so Lua can tell which request an event belongs to.
     */
    public static void launchSourceDownloadTask() {
        String url = Dict.getString("launchSourceDownloadTask", "url");
        String key = Dict.getString("launchSourceDownloadTask", "key");
        SourceDownloadManager.SourceDownloadEventListener listener = new SourceDownloadManager.SourceDownloadEventListener() {
            @Override
            public void onStart(final String url,final String key) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onSourceDownloadStart", "url", url);
                        Dict.setString("onSourceDownloadStart","key",key);
                        Sys.callLua("NativeEvent.onSourceDownloadStart");
                    }
                });
            }

            @Override
            public void onProgressUpdate(final String url, final int progress, final String key) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onSourceDownloadProgressUpdate", "url", url);
                        Dict.setInt("onSourceDownloadProgressUpdate", "progress", progress);
                        Dict.setString("onSourceDownloadProgressUpdate","key",key);
                        Sys.callLua("NativeEvent.onSourceDownloadProgressUpdate");
                    }
                });
            }

            @Override
            public void onFinish(final String url, final String fileName, final String key) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onSourceDownloadFinish", "url", url);
                        Dict.setString("onSourceDownloadFinish", "fileName", fileName);
                        Dict.setString("onSourceDownloadFinish","key",key);
                        Sys.callLua("NativeEvent.onSourceDownloadFinish");
                    }
                });
            }

            @Override
            public void onError(final String url, final int errorCode, final String key) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onSourceDownloadError", "url", url);
                        Dict.setInt("onSourceDownloadError", "errorCode", errorCode);
                        Dict.setString("onSourceDownloadError","key",key);
                        Sys.callLua("NativeEvent.onSourceDownloadError");
                    }
                });
            }

            @Override
            public void onPause(final String url, final String key) {
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        Dict.setString("onSourceDownloadPause", "url", url);
                        Dict.setString("onSourceDownloadPause","key",key);
                        Sys.callLua("NativeEvent.onSourceDownloadPause");
                    }
                });
            }
        };
        // The listener is stored by URL after launch, for resumeSourceDownloadTask to find.
        SourceDownloadManager.getInstance().launchNewDownloadTask(url, listener,key);
        SourceDownloadEventListenerMap.put(url, listener);
    }

    public static void pauseSourceDownloadTask() {
        String url = Dict.getString("pauseSourceDownloadTask", "url");
        SourceDownloadManager.getInstance().pauseDownloadTask(url);
    }

    /**
     * Takes the URL from its own table but the key from the launchSourceDownloadTask table. It
     * uses the listener stored for that URL, or builds an equivalent one if there is none.
     */
    public static void resumeSourceDownloadTask() {
        String url = Dict.getString("resumeSourceDownloadTask", "url");
        String key = Dict.getString("launchSourceDownloadTask", "key");
        SourceDownloadManager.SourceDownloadEventListener listener = SourceDownloadEventListenerMap.get(url);
        if (listener == null) {
            listener = new SourceDownloadManager.SourceDownloadEventListener() {
                @Override
                public void onStart(final String url, final String key) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onSourceDownloadStart", "url", url);
                            Dict.setString("onSourceDownloadStart","key",key);
                            Sys.callLua("NativeEvent.onSourceDownloadStart");
                        }
                    });
                }

                @Override
                public void onProgressUpdate(final String url, final int progress, final String key) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onSourceDownloadProgressUpdate", "url", url);
                            Dict.setInt("onSourceDownloadProgressUpdate", "progress", progress);
                            Dict.setString("onSourceDownloadProgressUpdate","key",key);
                            Sys.callLua("NativeEvent.onSourceDownloadProgressUpdate");
                        }
                    });
                }

                @Override
                public void onFinish(final String url, final String fileName, final String key) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onSourceDownloadFinish", "url", url);
                            Dict.setString("onSourceDownloadFinish", "fileName", fileName);
                            Dict.setString("onSourceDownloadFinish","key",key);
                            Sys.callLua("NativeEvent.onSourceDownloadFinish");
                        }
                    });
                }

                @Override
                public void onError(final String url, final int errorCode, final String key) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onSourceDownloadError", "url", url);
                            Dict.setInt("onSourceDownloadError", "errorCode", errorCode);
                            Dict.setString("onSourceDownloadError","key",key);
                            Sys.callLua("NativeEvent.onSourceDownloadError");
                        }
                    });
                }

                @Override
                public void onPause(final String url, final String key) {
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Dict.setString("onSourceDownloadPause", "url", url);
                            Dict.setString("onSourceDownloadPause","key",key);
                            Sys.callLua("NativeEvent.onSourceDownloadPause");
                        }
                    });
                }
            };
        }
        // Resumption goes through launchNewDownloadTask with the stored or rebuilt listener and
        // the key read above.
        SourceDownloadManager.getInstance().launchNewDownloadTask(url, listener,key);
    }

    //不可逆的操作
    public static void deleteSourceDownloadTask() {
        // The url comes from the deleteDownloadTask table, the same one deleteDownloadTask reads.
        // The outcome is written to deleteSourceDownloadTask.ret as 1 or 0.
        String url = Dict.getString("deleteDownloadTask", "url");
        Dict.setInt("deleteSourceDownloadTask", "ret",
                SourceDownloadManager.getInstance().deleteDownloadTask(url) ? 1 : 0);
    }

    public static void querySourceDownloadStatus() {
        // Input is read from the queryDownloadStatus table and output is written to
        // querySourceDownloadStatus; querySourceDownloadProgress below pairs its tables the same
        // way.
        String url = Dict.getString("queryDownloadStatus", "url");
        Dict.setInt("querySourceDownloadStatus", "status",
                SourceDownloadManager.getInstance().queryDownloadStatus(url));
    }

    public static void querySourceDownloadProgress() {
        String url = Dict.getString("queryDownloadProgress", "url");
        Dict.setInt("querySourceDownloadProgress", "progress",
                SourceDownloadManager.getInstance().queryDownloadProgress(url));
    }

    public static void onShareResult(final int result) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setInt("onShareResult", "result", result);
                Sys.callLua("NativeEvent.onShareResult");
            }
        });
    }

    public static void playerBankInfo() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            public void run() {
                Sys.callLua("NativeEvent.playerBankInfo");
            }
        });
    }

    public static void GetIPAddress() {
        String ipaddress = Utility.GetIPAddress();
        if (null == ipaddress) {
            ipaddress = "0.0.0.0";
        }
        Dict.setString("GetIPAddress", "ipaddress", ipaddress);
    }

    /**
     * Reads the match name, level (default 1) and left time (default 300), then sets the
     * MatchNotify alarm on the UI thread.
     */
    public static void notifyMatchTip() {
        final String matchName = Dict.getString("match", "kMatchName");
        final int matchLevel = Dict.getInt("match", "kMatchLevel", DEFAULT_MATCH_LEVEL);
        final int matchLeftTime = Dict.getInt("match", "kMatchLeftTime", DEFAULT_MATCH_LEFT_TIME);
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                MatchNotify.getInstance().setAlarmMgr(matchLeftTime, matchLevel, matchName);
            }
        });
    }

    /**
     * Removes the notification for the given level on the UI thread; the level defaults to 1.
     */
    public static void deleteMatchNotify() {
        final int matchLevel = Dict.getInt("match", "kMatchDeleteLevel",
                DEFAULT_DELETE_MATCH_LEVEL);
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                MatchNotify.getInstance().deleteNotify(matchLevel);
            }
        });
    }

    /**
     * Writes AppGame's channel to newChannelTxt.text before returning.
     */
    public static void getChannelId() {
        AppGame.getInstance();
        Dict.setString("newChannelTxt", "text", AppGame.getChannel());
    }


    /**
     * Values are read as url, method, path, data but passed to Utility as url, method, data, path.
     */
    public static void sendFeedbackPicture() {
        final String url = Dict.getString("sendFeedbackPicture", "url");
        final String method = Dict.getString("sendFeedbackPicture", "method");
        final String filePath = Dict.getString("sendFeedbackPicture", "path");
        final String data = Dict.getString("sendFeedbackPicture", "data");
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.sendFeedbackPicture(url, method, data, filePath);
            }
        });
    }

    public static void choosePicture() {
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.choosePicture();
            }
        });
    }

    /**
     * Passes the picker result and path from Java to Lua in onChoosePictureComplete.
     */
    public static void onChoosePictureComplete(int result, String filePath) {
        final int re = result;
        final String path = filePath;
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setInt("onChoosePictureComplete", "result", re);
                Dict.setString("onChoosePictureComplete", "path", path);
                Sys.callLua("NativeEvent.onChoosePictureComplete");
            }
        });
    }

    public static void onImageUploadComplete(final int result,final String path,final String resultData){
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setInt("ImageUploadComplete", "result", result);
                Dict.setString("ImageUploadComplete","path",path);
                Dict.setString("ImageUploadComplete","jsonData",resultData);
                Sys.callLua("NativeEvent.onImageUploadComplete");
            }
        });
    }

    /**
     * Unlike the other callbacks, this one writes Dict and calls Lua on the calling thread without
     * runOnLuaThread. A null result is sent as an empty string.
     */
    public static void onKeyDown(final String key, String result) {
        String r = "";
        if (null != result) {
            r = result;
        }
        Dict.setString("KeyDown", "key", key);
        Dict.setString("KeyDown", "result", r);
        Sys.callLua("NativeEvent.onKeyDown");
    }

    public static void onSaveInstanceState() {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {

            @Override
            public void run() {
                Sys.callLua("NativeEvent.onSaveInstanceState");
            }
        });

    }

    public static void PatchUpdateDir() {
        PatchUpdateDir.createDir();
    }

    /**
     * Starts installing the APK whose path Lua left in patchUpdate.newApkPath.
     */
    public static void PatchApkInstall() {
        String apkPath = Dict.getString("patchUpdate", "newApkPath");
        ApkInstall install = new ApkInstall();
        install.startInstall(apkPath);
    }

    /**
     * Both values are read before posting the check to Utility on the UI thread; nothing is
     * written to Dict here.
     */
    public static void isPackageInstalled() {
        final String packageName = Dict.getString("isPackageInstalled", "packageName");
        final String startVersion = Dict.getString("isPackageInstalled", "startVersion");
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.isPackageInstalled(packageName, startVersion);
            }
        });
    }

    /**
     * shareType defaults to 1 and isLocalResPath to -1. The default makes getPathByType prefix the
     * image name with the app image path before the share is posted to the UI thread.
     */
    public static void shareToQQ() {
        int shareType = Dict.getInt("shareToQQ", "shareType", 1);
        String title = Dict.getString("shareToQQ", "title");
        String summary = Dict.getString("shareToQQ", "summary");
        String targetUrl = Dict.getString("shareToQQ", "targetUrl");
        int isLocalResPath = Dict.getInt("shareToQQ", "isLocalResPath", -1);
        String imageLocalUrl = Dict.getString("shareToQQ", "imgLocalUrl");

        imageLocalUrl = getPathByType(isLocalResPath, imageLocalUrl);
        Log.d(TAG, "LuaCallManager  shareToQQ title = " + title);
        Log.d(TAG, "LuaCallManager  shareToQQ summary = " + summary);
        Log.d(TAG, "LuaCallManager  shareToQQ targetUrl = " + targetUrl);
        Log.d(TAG, "LuaCallManager  shareToQQ imageLocalUrl = " + imageLocalUrl);
        final String mtitle = title;
        final String mtargetUrl = targetUrl;
        final int mshareType = shareType;
        final String mimageLocalUrl = imageLocalUrl;
        final String msummary = summary;
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.shareToQQ(mshareType, mtitle, msummary, mtargetUrl, mimageLocalUrl);
            }
        });
    }

    /**
     * Resolves the image the same way shareToQQ does, then shares only the title and the resolved
     * path.
     */
    public static void shareToQzone() {
        String title = Dict.getString("shareToQzone", "title");
        int isLocalResPath = Dict.getInt("shareToQzone", "isLocalResPath", -1);
        String imageLocalUrl = Dict.getString("shareToQzone", "imgLocalUrl");
        imageLocalUrl = getPathByType(isLocalResPath, imageLocalUrl);
        final String mTitle = title;
        final String mUrl = imageLocalUrl;
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.shareToQzone(mTitle, mUrl);
            }
        });

    }

    /**
     * The head picture path is always relative to the app image path. rank (default 1) and reward
     * are added to the bundle only for type 1; other types pass an empty bundle.
     */
    public static void composeSharePic() {
        final int type = Dict.getInt("composeSharePic", "type", 1);
        String headPicPath = Dict.getString("composeSharePic", "headPicPath");
        headPicPath = AppGame.getInstance().mImagePath + headPicPath;
        final String path = headPicPath;
        final Bundle bundle = new Bundle();
        if (type == 1) {
            int rank = Dict.getInt("composeSharePic", "rank", 1);
            String reward = Dict.getString("composeSharePic", "reward");
            bundle.putInt("rank", rank);
            bundle.putString("reward", reward);
        }
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.composeSharePic(type, path, bundle);
            }
        });
    }

    public static void onComposeSharePicComplete(final String filePath) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setString("onComposeSharePicComplete", "filePath", filePath);
                Sys.callLua("NativeEvent.onComposeSharePicComplete");
            }
        });
    }

    /**
     * Resolves the image with getPathByType (default type -1). Only a shareFriend of exactly 1
     * becomes true. All values are read before the share is posted to the UI thread.
     */
    public static void shareToWeixin() {
        String appid = Dict.getString("shareToWeixin", "appid");
        int shareType = Dict.getInt("shareToWeixin", "shareType", 0);
        String title = Dict.getString("shareToWeixin", "title");
        String desc = Dict.getString("shareToWeixin", "desc");
        String webpageUrl = Dict.getString("shareToWeixin", "webUrl");
        int imagePathType = Dict.getInt("shareToWeixin", "imagePathType", -1);
        String imgPath = Dict.getString("shareToWeixin", "imgUrl");
        imgPath = getPathByType(imagePathType, imgPath);
        int shareFriend = Dict.getInt("shareToWeixin", "shareFriend", 0);
        boolean isShareFriendBoolean = false;
        if(shareFriend == 1){
            isShareFriendBoolean = true;
        }
        final String mappid = appid;
        final String mtitle = title;
        final int mtype = shareType;
        final String mdesc = desc;
        final String mpath = imgPath;
        final String mUrl = webpageUrl;
        final boolean misShareFriend = isShareFriendBoolean;
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.shareToWeixin(mappid, mtype, mtitle, mdesc, mpath, mUrl, misShareFriend);
            }
        });
    }

    /**
     * The image path is always joined onto the app image path; no path type applies here.
     */
    public static void shareToWeibo() {
        String text = Dict.getString("shareToWeibo", "text");
        String imgPath = Dict.getString("shareToWeibo", "imgPath");
        imgPath = AppGame.getInstance().mImagePath + imgPath;
        final String mText = text;
        final String mImgPath = imgPath;
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.shareToWeibo(mText, mImgPath);
            }
        });
    }

    public static void onIsPackageInstalled(final boolean isInstalled) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setInt("onIsPackageInstalled", "installed", isInstalled ? 1 : 0);
                Sys.callLua("NativeEvent.onIsPackageInstalled");
            }
        });
    }

    public static void onIsInastalledPhoneQQ(final boolean isInstalled) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setInt("onIsInstalledPhoneQQ", "installed", isInstalled ? 1 : 0);
                Log.d(TAG, "LuaCallManager  onIsInastalledPhoneQQ=" + (isInstalled ? 1 : 0));
                Sys.callLua("NativeEvent.onIsInstalledPhoneQQ");
            }
        });
    }

    public static void isCheckZFBInstalled() {
        final String packageName = Dict.getString("isCheckZFBInstalled", "packageName");
        final String startVersion = Dict.getString("isCheckZFBInstalled", "startVersion");
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.isCheckZFBInstalled(packageName, startVersion);
            }
        });
    }

    public static void onIsCheckZFBInstalled(final boolean isInstalled) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setInt("onIsCheckZFBInstalled", "installed", isInstalled ? 1 : 0);
                Sys.callLua("NativeEvent.onIsCheckZFBInstalled");
            }
        });
    }

    public static void gotoZFBSign() {
        final String url = Dict.getString("gotoZFBSign", "url");
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.gotoZFBSign(url);
            }
        });
    }


    /**
     * The key is passed to Utility along with both paths. onUnzipFileComplete reports a key next
     * to srcPath and result.
     */
    public static void unzipFile() {
        final String srcPath = Dict.getString("unzipFile", "srcPath");
        final String destPath = Dict.getString("unzipFile", "destPath");
        final String key = Dict.getString("unzipFile", "key");
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.unzipFile(srcPath, destPath, key);
            }
        });
    }

    public static void onUnzipFileComplete(final String srcPath, final int result, final String key) {
        AppActivity.getInstance().runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                Dict.setString("onUnzipFileComplete", "srcPath", srcPath);
                Dict.setInt("onUnzipFileComplete", "result", result);
                Dict.setString("onUnzipFileComplete", "key", key);
                Sys.callLua("NativeEvent.onUnzipFileComplete");
            }
        });
    }

    /**
     * Reads the BGDP_CHANNEL entry from the application metadata. Any failure, including an app
     * with no metadata, is printed and leaves channelid as the empty string.
     */
    public static void GetBGDPChannel() {
        String channelId = "";
        try {
            ApplicationInfo appInfo = AppActivity.getInstance().getPackageManager()
                    .getApplicationInfo(AppActivity.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);
            channelId = appInfo.metaData.getString("BGDP_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Dict.setString("GetBGDPChannel", "channelid", channelId);
    }

    /**
     * Read-and-reset: it returns the stored ruleid, defaulting to 0, and immediately stores 0, so
     * a second call returns 0 until the value is set again.
     */
    public static void GetRuleId() {
        SharedPreferences sharedPreferences = AppActivity.getInstance().getSharedPreferences(
                "GetuiPush", Context.MODE_PRIVATE);
        int ruleid = sharedPreferences.getInt("ruleid", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ruleid", 0);
        editor.commit();
        Dict.setInt("GetuiPush", "ruleid", ruleid);
    }

    public static void webviewPayResponseCallback() {
        final int wechatPay_handle = Dict.getInt("webviewPayResponseCallback", "handle", 0);
        final String wechatPay_result = Dict.getString("webviewPayResponseCallback", "result");
        final String wechatPay_orderid = Dict.getString("webviewPayResponseCallback", "orderid");
        final String wechatPay_msg = Dict.getString("webviewPayResponseCallback", "msg");
        runOnUIThread(false, new Runnable() {

            @Override
            public void run() {
                Utility.instance.webviewPayResponseCallback(wechatPay_handle, wechatPay_result, wechatPay_orderid, wechatPay_msg);
            }
        });
    }

    public static void goBackToAlipayApp() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Utility.instance.goBackToAlipayApp();
            }
        });

    }

    /**
     * A private instance method, reached only through invokeMethod on an instance. It starts the
     * VIEW activity for the given URL on the calling thread.
     */
    private void gotoMobileBrowser() {
        String url = Dict.getString("gotoMobileBrowser", "MobileBrowser");
        Uri uri = Uri.parse(url);
        Log.d(TAG, "--js--LuaCallManager -url: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AppActivity.getInstance().startActivity(intent);
    }

    /**
     * Uses Activity.runOnUiThread rather than runOnUIThread, so it leaves mLuaThread and
     * mThreadWait untouched.
     */
    public static void showToast() {
        final String text = Dict.getString("ShowToast", "text");
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UtilTool.showToast(text);
            }
        });
    }

    public static void getInternalUpdatePathForLua() {
        SystemInfo.getInternalUpdatePathForLua(AppActivity.getInstance());
    }

    /**
     * noSdcard is 1 for any storage state other than MEDIA_MOUNTED, including a read-only mount,
     * and 0 only when the card is mounted.
     */
    public static void isSdcardCanWrite() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Dict.setInt("sdcard", "noSdcard", 1);
        } else {
            Dict.setInt("sdcard", "noSdcard", 0);
        }

    }

    public static void getAppId() {
        Dict.setString("parsechannel", "appid", AppGame.getInstance().getAppID());
    }

    public static void getAppKey() {
        Dict.setString("parsechannel", "appkey", AppGame.getInstance().getAppKEY());
    }

    public static void updateReplaceVersion() {
        String replaceUri = Dict.getString("replaceVersion", "replaceUri");
        Log.d(TAG, "LuaCallManager updateReplaceVersion uri is:" + replaceUri);
        Utility.updateReplaceVersion(AppActivity.getInstance(), replaceUri);
    }

    public static void VerifyMD5() {
        MD5Util.startVerify();
    }

    /**
     * Copies on the calling thread and reports copyResult as 1 or 0 from Utility.copyFile.
     */
    public static void CopyFile() {
        String srcPath = Dict.getString("copyFile", "srcPath");
        String destPath = Dict.getString("copyFile", "destPath");
        boolean copyResult = Utility.instance.copyFile(srcPath, destPath);
        Dict.setInt("copyFile", "copyResult", copyResult?1:0);
    }

    //拷贝文件夹
    public static void CopyFileFolder() {
        // Copies on the calling thread; Lua reads copyFolder.copyResult right after, 1 when
        // Utility.copyFolder returned true.
        String srcPath = Dict.getString("copyFolder", "srcPath");
        String destPath = Dict.getString("copyFolder", "destPath");
        if(Utility.instance.copyFolder(srcPath,destPath)) {
            Dict.setInt("copyFolder", "copyResult", 1);
        } else {
            Dict.setInt("copyFolder", "copyResult", 0);
        }
    }

    /**
     * Deletes the folder recursively through deleteFile and writes deleteResult as 1 or 0.
     */
    public static void deleteFolder() {
        String path = Dict.getString("deleteFolder", "folderPath");
        Log.i(TAG ,"LuaCallManager deleteFolder path:"+path);
        boolean result = deleteFile(new File(path));
        if(result) {
            Dict.setInt("deleteFolder", "deleteResult",1);
        }
        else {
            Dict.setInt("deleteFolder", "deleteResult",0);
        }
    }

    /**
     * Removes a file or a directory tree depth-first. Only an empty directory's answer checks
     * whether the deletion worked. A plain file, a non-empty directory or a path that does not
     * exist returns true without checking, and an exception returns false.
     */
    public static boolean deleteFile(File file) {
        try {
            if (file.isFile()) {
                // 删除这个文件
                file.delete();
            }
            // 如果是文件夹
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // 声明目录下所有的文件 files[];

                if (files == null || files.length == 0) {
                    file.delete();//如果文件夹为空时，则删除文件夹
                    return !file.exists();
                }
                for (int i = 0; i < files.length; i++) {
                    // 遍历目录下所有的文件
                    deleteFile(files[i]);// 把每个文件用这个方法进行迭代
                }
                file.delete();// 删除文件夹
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void addPatch() {
        String patchurl = Dict.getString("addPatch","fileName");
        Utility.instance.addPatch(patchurl);
    }

    /**
     * Clears the entire MODULE_VERSION preferences file before writing, so only the pair saved
     * last is kept.
     */
    public static void saveModuleVerDataOnRom() {
        String key = Dict.getString("MODULE_VERSION", "key");
        String value = Dict.getString("MODULE_VERSION", "value");
        deleteModuleVerDataOnRom();
        SharedPreferences.Editor editor = AppActivity.getInstance().getSharedPreferences(
                "MODULE_VERSION", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A key that was never saved, or was cleared by a later save, reads as an empty string.
     */
    public static void getModuleVerDataOnRom() {
        Dict.setString("MODULE_VERSION", "value",
                AppActivity.getInstance().getSharedPreferences("MODULE_VERSION", Context.MODE_PRIVATE)
                        .getString(Dict.getString("MODULE_VERSION", "key"), ""));
    }

    public static void deleteModuleVerDataOnRom() {
        AppActivity.getInstance().getSharedPreferences("MODULE_VERSION", Context.MODE_PRIVATE)
                .edit().clear().commit();
    }

    /**
     * Does nothing when the package manager has no launch intent for the package; Lua gets no
     * result either way.
     */
    public static void openThirdApp() {
        String packageName = Dict.getString("openThirdApp", "packageName");
        Intent launchIntent = AppActivity.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            AppActivity.getInstance().startActivity(launchIntent);
        }
    }

    /**
     * Posted to the AppGame handler: copies the dict folder from the outer storage path into the
     * app's external files directory, each path under a dot-prefixed package folder.
     */
    public void backupInfo() {
        AppGame.getAppGameHandler().post(new Runnable() {
            @Override
            public void run() {
                String srcPath = com.lanveria.engine.made.SystemInfo.getOuterStoragePath() + "."
                        + AppActivity.getInstance().getPackageName() + File.separator + "dict";
                String destPath = AppActivity.getInstance().getApplication().getExternalFilesDir("").getAbsolutePath()
                        + File.separator + "." + AppActivity.getInstance().getPackageName() + File.separator
                        + "dict";
                Log.d("backupInfo","srcPath="+srcPath);
                Log.d("backupInfo","destPath="+destPath);
                // Skipped when both paths are the same text, which would otherwise copy the folder
                // onto itself.
                if(!srcPath.equals(destPath)){
                    boolean ret = Utility.instance.copyFolder(srcPath,destPath);
                    Log.d("backupInfo","copyResult="+ret);
                }
            }
        });
    }


    /**
     * The pay parameters and mode are read on the calling thread; the SDK request itself runs on
     * the UI thread.
     */
    public static void requestGodSDKPay() {
        final String pay_param = Dict.getString("lanveria_godsdk", "pay_params");
        final String pmode = Dict.getString("lanveria_godsdk", "pay_pmode");
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                GodSDKHelper.getInstance().requestGodSDKPay(pay_param, pmode);
            }
        });
    }

    public static void realNameRegister() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                GodSDKHelper.getInstance().realNameRegister();
            }
        });
    }

    public static void requestGodSDKQuit() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                GodSDKHelper.getInstance().requestGodSDKQuit();
            }
        });
    }

    /**
     * Reports "1" below API 23, or when no permission name was given, because runtime checks apply
     * only from API 23. Otherwise the answer is "1" only if ContextCompat reports the permission
     * granted. The result is stored as text, not as an int.
     */
    public static void checkPermission() {
        String permission = Dict.getString("checkPermission", "permission");
        Log.d("checkPermission", "permission=" + permission);
        boolean flag = true;
        if (android.os.Build.VERSION.SDK_INT >= 23
                && permission != null
                && !permission.equals("")) {
            if (ContextCompat.checkSelfPermission(
                    Game.getInstance(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                flag = false;
            }
        }
        String permission_result = flag ? "1" : "0";
        Dict.setString("checkPermission", "permission_result", permission_result);
    }

    public static void initKefuSystem() {
        String vipLevel = Dict.getString("kefuSystem", "init");
        KefuFeedbackSys.getInstance().init(vipLevel);
    }

    public static void enterKefuSystem() {
        String channel = Dict.getString("kefuSystem", "enter");
        KefuFeedbackSys.getInstance().onEnterKefuSys(channel);
    }

    public static void startGodSdkLogin() {
        Log.i("acme", "-----------------LuaEvent:startGodSdkLogin-------------------");
        LoginStrategyHandler.getInstance().startGodSdkLogin();
    }

    public static void startThirdPartySwitchAccount() {
        LoginStrategyHandler.getInstance().startGodSdkSwitchAccount();
    }

    /**
     * 统一登录方法
     */
    public static void startLogin() {
        // An is_change_account value of 1 routes to changeAccount and any other value to login;
        // both receive the same method name and a null second argument.
        Log.i("acme", "-----------------LuaEvent:startLogin-------------------");
        String method = Dict.getString("LoginCenter", "login_method");
        int isChangeAccount = Dict.getInt("LoginCenter","is_change_account",0);
        Log.i("acme", "-----------------LuaEvent:startLogin----method=" + method + "       change="+isChangeAccount);
        if (isChangeAccount == 1) {
            LoginCenter.getInstance().changeAccount(method, null);
        } else {
            LoginCenter.getInstance().login(method, null);
        }
    }

    /**
     * 统一登出方法
     */
    public static void startLogout() {
        String method = Dict.getString("LoginCenter", "login_method");
        LoginCenter.getInstance().logout(method);
    }

    /**
     * 统一切换账号方法
     */
    public static void startChangeAccount() {
        String method = Dict.getString("LoginCenter", "login_method");
        LoginCenter.getInstance().changeAccount(method, null);
    }

    /**
     * 显示码 游戏内浮层
     */
    public static void showFlowWindow() {
        LoginCenter.getInstance().showFlowWindow();
    }

    /**
     * 隐藏码 游戏内浮层
     */
    public static void hideFlowWindow() {
        LoginCenter.getInstance().hideFlowWindow();
    }

    /**
     * 跳转微信公众号，支付
     */
    public static void startToWeChatPay() {
        // Opens payUrl as a browsable VIEW intent from the AppGame context on the calling thread.
        String url = Dict.getString("toWeChatPay", "payUrl");
        String address = url;
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(address);
        intent.setData(content_url);
        AppGame.getInstance().startActivity(intent);
    }

	
	
	/**
	 * Chooses a station id and passes it to GodSDKCService as the byCService environment. Any
	 * exception only writes a log line.
	 */
	public static void initNewFeedBack() {
        Log.d("initNewFeedBack__js__000", "进入设置客服环境");

        // 没有stationId时使用随机值
		String stationId = Dict.getString("StartNewFeedBack", "stationId");
		// Fallback order for the station id: StartNewFeedBack.stationId, then
		// NewFeedBackStationId.stationId, then a random value.
		if("".equals(stationId)) {
			stationId = Dict.getString("NewFeedBackStationId", "stationId");
			if("".equals(stationId)) {
				// The last resort is the text of a random double between 0 and 1, so each call
				// without a stored id gets a different station id.
				String s = "" + Math.random();
				stationId = s;
			}
		}
        Log.d("initNewFeedBack__js__stationId:", stationId);

        JSONObject js_json = new JSONObject();
        try {
            js_json.put("stationId", stationId);

            GodSDKCService.getInstance().setEnvParams(AppActivity.getInstance(), js_json.toString(), "byCService");

            Log.d("initNewFeedBack__js__", "客服设置环境完成--" + js_json);
        } catch (Exception e) {
            Log.d("initNewFeedBack__js__", "客服设置环境异常");
        }
    }

    public static void initNewFeedBackTip() {

        Log.d("initNewFeedBackTip__js__end", "999999999");

    }

    /**
     * 配置客服相关信息
     */
    public static void StartNewFeedBack() {
        // The fields Lua set are collected into one JSON object for GodSDKCService.enterChat.
        String nickName = Dict.getString("StartNewFeedBack", "nickName");
        String accountType = Dict.getString("StartNewFeedBack", "accountType");
        String client = Dict.getString("StartNewFeedBack", "client");
        String role = Dict.getString("StartNewFeedBack", "role");
        String vipLevel = Dict.getString("StartNewFeedBack", "vipLevel");
        String stationId = Dict.getString("StartNewFeedBack", "stationId");
        Dict.getString("StartNewFeedBack", "debug");
        String avatarUri = Dict.getString("StartNewFeedBack", "avatarUri");
        String appId = Dict.getString("StartNewFeedBack", "appid");

        try {
            JSONObject js_json = new JSONObject();
            js_json.put("stationId", stationId);
            js_json.put("nickname", nickName);
            js_json.put("accountType", accountType);
            js_json.put("client", client);
            js_json.put("role", role);
            js_json.put("vipLevel", vipLevel);
            js_json.put("avatarUri", avatarUri);
            js_json.put("appId",appId);

            Log.d("LuaCallManager__StartNewFeedBack__js_json:", js_json.toString());


            // Before entering chat, it sets the unread count to -1 and tells Lua to remove its
            // tip; both happen on the calling thread.
            Dict.setInt("NewFeedBackMessage", "messageNum", -1);
            Sys.callLua("NativeEvent.deleteNewFeedBackTip");


            String channel = GodSDKCService.getInstance().getDefaultChatChannel();
            Log.d("initNewFeedBack__js__defaultChatChannel:",channel);

            // Chat opens only when the default channel is byCService; otherwise only a log line is
            // written.
            if ("byCService".equals(channel)) {
                GodSDKCService.getInstance().enterChat(AppActivity.getInstance(), js_json.toString(), "byCService");

            } else {
                Log.d("StartNewFeedBack————js--", "后台配置错误，在线客服不是Acme客服！！");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



	/**
	 * Opens the system settings page for this app, using a package: URI, from the UI thread.
	 */
	public void showPermissionsSettings() {
        runOnUIThread(false, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + AppGame.getInstance().getPackageName()));
                AppGame.getInstance().startActivity(intent);
            }
        });
    }

    /**
     * A null event name is ignored; params may be null and is passed on as it is.
     */
    public static void dispatchEvent() {
        String event = Dict.getString("DispatchEvent", "event");
        String params = Dict.getString("DispatchEvent", "param");
        if (null != event) {
            EventCenter.getInstance().dispatchEvent(event, params);
        }
    }

    /**
     * On the UI thread, inserts the file at path into MediaStore images with the given name and an
     * empty description; failures are printed.
     */
    public static void copyImageToSystemAlbum() {
        final String path = Dict.getString("DDZASina", "CopyImagePath");
        final String name = Dict.getString("DDZASina", "CopyImageName");
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaStore.Images.Media.insertImage(AppActivity.getInstance().getContentResolver(),
                            path, name, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
