/*
 * Keeps a push connection open through a shared PushConnectionManager, decodes the protobuf
 * messages it delivers, and forwards each one to the matching app package by starting a service in
 * that package. initialize puts the service in the foreground, attaches the event listener, loads
 * the client id, schedules a keep-alive (an alarm or a job) that restarts this service with action
 * 107, and registers the network and screen-on receivers; release undoes these steps. Commands
 * arrive as an int "startServiceAction" extra, and whenever the session is not active
 * dealWithCommand opens a connection. Notification acknowledgements that arrive while disconnected
 * wait in pendingIntents until a successful login response replays them, and connection status
 * events reach this app's own package through the same dispatch path as pushed messages.
 */
package com.lanveria.android.push.main;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanveria.android.push.bean.LanveriaPushMessage;
import com.lanveria.android.push.bean.LanveriaPushProto;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto;
import com.lanveria.android.push.dao.AppInfo;
import com.lanveria.android.push.dao.PushStorage;
import com.lanveria.android.push.mina.MinaEventListener;
import com.lanveria.android.push.mina.PushConnectionManager;
import com.lanveria.android.push.utils.ConnectivityUtils;
import com.lanveria.android.push.utils.DeviceInfo;
import com.lanveria.android.push.utils.PrefsStore;
import com.lanveria.android.push.utils.PushConfig;
import com.lanveria.android.push.utils.PushLog;
import com.lanveria.android.push.utils.ResourceLookup;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class LanveriaPushService extends Service {

    /**
     * Shared connection manager taken from getInstance in initialize; release sets it to null,
     * isConnected then reports false, and onStartCommand initializes again.
     */
    private PushConnectionManager pushClient;
    private BackgroundDataReceiver backgroundDataReceiver;
    private NetworkReceiver networkReceiver;
    private ScreenOnReceiver screenOnReceiver;

    /**
     * Created once in connect and not reference counted, so repeated acquire calls need only one
     * release; it is released on connect failure, after any parsed login response, and in release.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Loaded from PushStorage in initialize and loaded again on a successful login if still empty;
     * sent with every ack and read receipt.
     */
    private String clientId;

    /**
     * Click, show and forbidden intents received while disconnected; each is added at the front,
     * so after login they are replayed newest first.
     */
    private LinkedList<Intent> pendingIntents = new LinkedList<Intent>();
    /**
     * Maintained only below API 14, where BackgroundDataReceiver is registered; only a change from
     * false to true triggers a reconnect.
     */
    private boolean backgroundDataAllowed = true;
    /**
     * Fixed id of the periodic keep-alive job; startKeepAlive schedules under it and stopKeepAlive
     * cancels by it, so scheduling again replaces the earlier job instead of adding a second one.
     */
    private int jobId = 2;

    /**
     * Reconnects only on the change from disallowed to allowed; further "allowed" broadcasts while
     * the flag is already true do nothing.
     */
    private class BackgroundDataReceiver extends BroadcastReceiver {

        private final String tag = BackgroundDataReceiver.class.getSimpleName() + "";

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Generally, if you rely on being able to connect in the
            // background, you should register a new
            // receiver that listens for ACTION_BACKGROUND_DATA_SETTING_CHANGED and
            // re-register all the data to determine if you can connect
            // for each changed state.
            PushLog.debug(tag + " Reconnect since BackgroundDataPreferenceReceiver BroadcastReceiver.");
            if (connectivityManager.getBackgroundDataSetting()) {
                if (!backgroundDataAllowed) {
                    backgroundDataAllowed = true;
                    reconnect(false);
                }
            } else {
                backgroundDataAllowed = false;
            }
        }

    }

    /**
     * On screen-on, starts a connection if a client exists but its session is not active, after a
     * network check whose form depends on which package owns the top task.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ActivityManager activityManager = (ActivityManager) LanveriaPushService.this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            // An empty or null task list gives "", which never equals this package, so that case
            // takes the delayed branch.
            String packageName = (tasks == null || tasks.isEmpty()) ? "" : tasks.get(0).topActivity.getPackageName();
            PushLog.debug("LanveriaAndroidPush$ScreenOnReceiver",
                    "action = " + action + "--isConnected() = " + isConnected() + ",topPackageName = " + packageName);
            if (!isConnected() && pushClient != null) {
                // With this package in front the online check runs at once; otherwise the receiver
                // thread sleeps 500 ms before checking isNetworkAvailable.
                if (packageName.equals(getPackageName())) {
                    if (!ConnectivityUtils.isOnline(context)) {
                        return;
                    }
                } else {
                    SystemClock.sleep(500);
                    boolean isNetWorkAvailable = ConnectivityUtils.isNetworkAvailable(context);
                    if (!isNetWorkAvailable) {
                        return;
                    }
                }
                // Passes the same false argument that reconnect(false) passes.
                pushClient.startConnect(false);
            }
        }
    }

    //检查消息中心的网络连接状态，断开重连
    private class NetworkReceiver extends BroadcastReceiver {

        private final String tag = NetworkReceiver.class.getSimpleName() + "";

        /**
         * Acts only while disconnected; a connectivity change while a session is active is
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            PushLog.debug(tag + " Internal network status receive.");
            if (isConnected()) {
                // Already connected, nothing to do
            } else {
                PowerManager pm = (PowerManager) LanveriaPushService.this.getSystemService(Context.POWER_SERVICE);
                // A separate lock is made for each broadcast, held around the online check and the
                // reconnect, then released; it is apart from the wakeLock field that connect
                // holds.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MinaConnect");
                wl.acquire();

                boolean hasConnectivity = ConnectivityUtils.isOnline(context);
                // we should attempt to connect here only when we think we are in a
                // disconnected state
                PushLog.debug(tag, "Reconnect for Network recovery.");
                PushLog.debug(tag, "-----------NetworkConnectionIntentReceiver isOnline=" + hasConnectivity);
                if (hasConnectivity) {
                    PushLog.TaggedLogger.debug(tag, new String[]{});
                    // reconnect checks isNetworkAvailable again and returns quietly if that fails
                    // or no client exists.
                    reconnect(false);
                }
                wl.release();
            }
        }
    }

    /**
     * Of its callbacks, only connect failure and message arrival act. A failure releases the wake
     * lock taken in connect and sends statusConnectFailed to this app's own package.
     */
    private MinaEventListener eventListener = new MinaEventListener() {
        @Override
        public void onConnectFailed() {
            PushLog.debug("LanveriaMinaPushEventListener onConnectFailed");
            releaseWakeLock();
            sendStatusMessage(PushConfig.statusConnectFailed);
        }

        @Override
        public void onConnectSucceed() {
            PushLog.debug("LanveriaMinaPushEventListener onConnectSucceed");
        }

        @Override
        public void onReadIdle() {
        }

        @Override
        public void onSessionClosed() {
        }

        @Override
        public void onSessionCreated() {
        }

        @Override
        public void onMessageReceived(Object obj) {
            LanveriaPushService.this.onMessageReceived(obj);
        }

        @Override
        public void onMessageSent() {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The debug flag is read from preferences before the first log call, so that call already
        // uses the stored setting.
        PushLog.setDebug(PrefsStore.getBoolean(LanveriaPushService.this, "debugMode", false));
        PushLog.debug("LanveriaPushService OnCreate");
        initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is driven only through start intents.
        return null;
    }

    private void onMessageReceived(Object msg) {
        // The cast expects a protobuf PushMessage; any other object throws ClassCastException
        // here.
        LanveriaPushProto.PushMessage message = (LanveriaPushProto.PushMessage) msg;
        LanveriaPushProto.ClientMsgType msgType = message.getMessageHead().getType();
        PushLog.debug("onMessageReceived", "pushMessage = " + message);
        // Only login responses and pushed messages are handled; every other head type is logged
        // and ignored.
        if (msgType.equals(LanveriaPushProto.ClientMsgType.CMT_LOGIN_RESP)) {//登录返回处理
            handleLoginResponse(message);
        } else if (msgType.equals(LanveriaPushProto.ClientMsgType.CMT_PUSH_MSG)) {//消息推送
            handlePushMessage(message);
        }
    }

    /**
     * Parses the body as SvrPushMessage and decodes its msg bytes as UTF-8 JSON. An empty payload
     * gets a RESULT_FAIL ack. appid, type, title, content and time are required: if any is
     * missing, getString or getInt throws JSONException and the message is logged and dropped with
     * no ack. action and link default to "". A body that fails protobuf parsing is also logged and
     * dropped.
     */
    private void handlePushMessage(LanveriaPushProto.PushMessage message) {
        PushLog.debug("onPushMessageArrived CMT_PUSH_MSG 推送消息到达");
        try {
            LanveriaPushProto.SvrPushMessage svrPushMessage = LanveriaPushProto.SvrPushMessage
                    .parseFrom(message.getMessageBody());
            String msgJson = svrPushMessage.getMsg().toStringUtf8();
            long msgid = svrPushMessage.getMsgid();
            if (TextUtils.isEmpty(msgJson)) {
                reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_FAIL);
            } else {
                PushLog.debug(msgJson + "");
                LanveriaPushMessage pushMsg = null;
                try {
                    JSONObject jObject = new JSONObject(msgJson);
                    pushMsg = new LanveriaPushMessage(msgid,
                            jObject.getString("appid"),//String appid
                            jObject.getInt("type"), //int type
                            jObject.getString("title"),//String title
                            jObject.getString("content"),//String content
                            jObject.has("action") ? jObject.getString("action") : "",//String action
                            jObject.has("link") ? jObject.getString("link") : "",//String link
                            jObject.getString("time"),//String time
                            jObject.has("") ? jObject.getString("") : ""
                    );
                    // isFirst true allows dispatchMessage one register broadcast and one retry if
                    // no package is known for the appid.
                    dispatchMessage(pushMsg, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    PushLog.error("onPushMessageArrived CMT_PUSH_MSG 消息到达后json解析出错 e = " + e.toString());
                }
            }
        } catch (InvalidProtocolBufferException e) {
            PushLog.debug("onPushMessageArrived CMT_PUSH_MSG Exception:" + e.toString());
        }
    }

    /**
     * Only RESULT_SUCCESS counts as success. The wake lock is released after success and failure
     * alike, but not when the body fails to parse, since the exception skips that step.
     */
    private void handleLoginResponse(LanveriaPushProto.PushMessage message) {
        try {

            LanveriaPushProto.LoginResponse loginReponse = LanveriaPushProto.LoginResponse
                    .parseFrom(message.getMessageBody());
            if (loginReponse.getResult().equals(LanveriaPushResultCodeProto.ResultCode.RESULT_SUCCESS)) {
                PushLog.debug("onLoginResponse CMT_LOGIN_RESP succeed");
                if (TextUtils.isEmpty(clientId)) {
                    clientId = PushStorage.getClientId(LanveriaPushService.this);
                }
                // Tells this app's own package that login succeeded, through the same path as
                // pushed messages.
                sendStatusMessage(PushConfig.statusLoginSucceed);
                List<AppInfo> appInfos = PushStorage.loadAllAppInfo(LanveriaPushService.this);
                PushLog.debug("onLoginResponse mClientId = " + clientId);
                PushLog.debug("onLoginResponse appInfos.sizo = " + appInfos.size());
                // With no stored app registrations, broadcasts registPackage;
                // FLAG_INCLUDE_STOPPED_PACKAGES lets apps in the stopped state receive it from API
                // 12.
                if (appInfos == null || (appInfos != null && appInfos.isEmpty())) {
                    Intent i = new Intent("com.lanveria.android.push.registPackage");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    LanveriaPushService.this.sendBroadcast(i);
                }
                // Each queued intent is replayed with isConnected true, so its ack or receipt is
                // sent at once and dealWithCommand does not start another connect.
                while (pendingIntents.size() != 0) {
                    dealWithCommand(pendingIntents.pollFirst(), true);
                }
            } else {
                PushLog.debug("onLoginResponse CMT_LOGIN_RESP failed");
            }
            releaseWakeLock();
        } catch (InvalidProtocolBufferException e) {
            PushLog.debug("onLoginResponse CMT_LOGIN_RESP Exception:" + e.toString());
        }
    }

    private void reportResult(long msgid, LanveriaPushResultCodeProto.ResultCode result) {
        // Uses the current clientId, which may still be empty if storage has none.
        pushClient.sendPushAck(clientId, msgid, result);
    }

    /**
     * Resolves a package and appId pair. Status messages always go to this package, with the appId
     * looked up by package name; app messages look up the package by appid. Example: an app
     * message with an unknown appid and isFirst true broadcasts registPackage, waits 500 ms, then
     * retries once with isFirst false. If still unknown, it is acked RESULT_UNLOADED. Messages of
     * any other type never get a package and end the same way.
     */
    private void dispatchMessage(LanveriaPushMessage message, boolean isFirst) {
        String pkgName = "";
        String tmpAppId = "";
        if (message.getType() == PushConfig.typeStatus) {
            pkgName = getPackageName();
            AppInfo appInfoTmp = new AppInfo();
            appInfoTmp.setPackageName(pkgName);
            AppInfo appInfo = PushStorage.getAppInfo(LanveriaPushService.this, appInfoTmp);
            if (appInfo != null) {
                tmpAppId = appInfo.getAppId();
            }
        } else if (message.getType() == PushConfig.typeAppMessage) {
            tmpAppId = message.getAppid();
            AppInfo appInfoTmp = new AppInfo();
            appInfoTmp.setAppId(tmpAppId);
            AppInfo appInfo = PushStorage.getAppInfo(LanveriaPushService.this, appInfoTmp);
            if (appInfo != null) {
                pkgName = appInfo.getPackageName();
            }
        }
        if (!TextUtils.isEmpty(pkgName)) {
            PushLog.debug("LanveriaPushService sendBroadCastBackClient,appName = " + pkgName
                    + ",appId = " + tmpAppId
                    + ",msg = " + message.toString());
            try {
                // A successful start returns with no ack here; the shown, clicked or forbidden
                // result comes back later as command 112, 109 or 113.
                Intent intent = new Intent("com.lanveria.android.push.pushMessage");
                intent.putExtra("msg", message);
                intent.setPackage(pkgName);
                LanveriaPushService.this.startService(intent);
                return;
            } catch (Exception e) {
                // If the start throws, the stored pair is deleted; app messages then fall through
                // to the RESULT_UNLOADED ack, while status messages end here.
                PushLog.debug("LanveriaPushService StartMessageService Exception = " + e.toString());
                AppInfo appInfoTmp = new AppInfo();
                appInfoTmp.setPackageName(pkgName);
                appInfoTmp.setAppId(tmpAppId);
                PushStorage.deleteAppInfo(LanveriaPushService.this, appInfoTmp);
                if (message.getType() == PushConfig.typeStatus) {
                    return;
                }
            }
        } else if (isFirst) {
            Intent i = new Intent("com.lanveria.android.push.registPackage");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            LanveriaPushService.this.sendBroadcast(i);
            // The 500 ms sleep blocks the calling thread to give receivers of the broadcast time
            // to register before the single retry; isFirst false stops further recursion.
            SystemClock.sleep(500);
            dispatchMessage(message, false);
            return;
        } else {
            // A status message with no package is dropped without an ack; every other message type
            // falls through to RESULT_UNLOADED.
            if (message.getType() == PushConfig.typeStatus) {
                return;
            }
        }
        reportResult(message.getMsgid(), LanveriaPushResultCodeProto.ResultCode.RESULT_UNLOADED);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        PushLog.debug("LanveriaPushService" + " onTaskRemoved");
        handleTaskRemoved();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null intent is an explicit command. The connection state is sampled before any
        // initialize, so a service with no client always counts as disconnected and
        // dealWithCommand connects.
        if (intent != null) {
            boolean isConnected = isConnected();
            PushLog.debug("LanveriaPushService onStartCommnd isConnect = " + isConnected);
            if (pushClient == null) {
                initialize();
            }
            dealWithCommand(intent, isConnected);
        } else {
            // A null intent means the system recreated the service under START_STICKY.
            PushLog.setDebug(PrefsStore.getBoolean(LanveriaPushService.this, "debugMode", false));
            boolean isOnline = ConnectivityUtils.isOnline(this);
            PushLog.debug("intent = null,create from low memory destroy, isOnline = " + isOnline);
            if (isOnline) {
                initialize();
                pushClient.startConnect(false);
            } else {
                // Stopping and unregistering first clears the receiver fields, so the calls that
                // follow schedule the keep-alive again and register fresh receivers instead of
                // being skipped by their null checks. No connection is attempted while offline.
                stopKeepAlive();
                unregisterReceivers();
                startForegroundNotification();
                startKeepAlive();
                registerReceivers();
            }
        }
        // START_STICKY asks the system to recreate the service after a kill, delivering a null
        // intent to the branch above.
        return START_STICKY;
    }

    private void handleTaskRemoved() {
        release();
        startSelf();
    }

    /**
     * Goes to the foreground only up to API 24; on newer versions this does nothing. The icon is
     * searched in order: drawable then mipmap of lanveria_push_icon, then drawable then mipmap of
     * ic_launcher, where -1 means not found. If all four fail, only an error is logged and the
     * notification has no small icon. From API 18 it also starts the start-foreground service
     * class.
     */
    private void startForegroundNotification() {
        PushLog.debug("LanveriaPushServicce startForeground");
        if (Build.VERSION.SDK_INT <= 24) {
            if (Build.VERSION.SDK_INT >= 18) {
                Notification.Builder builder = new Notification.Builder(this);
                int drawable = ResourceLookup.getInstance(this).getDrawableId("lanveria_push_icon");
                if (drawable == -1) {
                    drawable = ResourceLookup.getInstance(this).getMipmapId("lanveria_push_icon");
                }
                if (drawable == -1) {
                    drawable = ResourceLookup.getInstance(this).getDrawableId("ic_launcher");
                }
				if (drawable == -1) {
					drawable = ResourceLookup.getInstance(this).getMipmapId("ic_launcher");
				}
				if (drawable == -1) {
                    PushLog.error("LanveriaPushService startForeground showNormalNotification,drawable==-1,请配置名称为boyaa_push_icon或者ic_launcher的资源图片");
                } else {
                    builder.setSmallIcon(drawable);
                }
                startForeground(250, builder.build());
                Intent innerIntent = new Intent(this, LanveriaPushStartForegroundService.class);
                startService(innerIntent);
            } else {
                startForeground(250, new Notification());
            }
        }
    }

    /**
     * One release is enough because the lock is not reference counted; clearing the field makes
     * the next connect create a new lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private boolean isConnected() {
        // A released or never-created client counts as disconnected.
        return pushClient != null ? pushClient.isSessionActive() : false;
    }

    /**
     * Action codes: 111 resume, which only waits 500 ms when offline; 101 register; 109 click; 113
     * forbidden; 112 shown; 107 keep-alive tick; 108 restart. Unknown codes skip the switch.
     * Whatever the action, a false isConnected ends in connect(action).
     */
    private void dealWithCommand(Intent intent, boolean isConnected) {
        // 101 is both the default action and the registration action
        int action = intent.getIntExtra("startServiceAction", 101);
        PushLog.debug("LanveriaPushService dealWithCommand action = " + action);
        switch (action) {
            case 111:
                PushLog.debug("LanveriaPushService OnResume,isConnected = " + isConnected + ",isOnline = " + ConnectivityUtils.isOnline(this));
                if (!isConnected) {
                    if (!ConnectivityUtils.isOnline(this)) {
                        SystemClock.sleep(500);
                    }
                }
                break;
            case 101:
                registerApp(intent);
                break;
            case 109:
                handleNotificationClick(intent, isConnected);
                break;
            case 113:
                handleNotificationForbidden(intent, isConnected);
                break;
            case 112:
                handleNotificationShow(intent, isConnected);
                break;
            case 107:
                // On KitKat the keep-alive is a one-shot exact alarm, so each tick schedules the
                // next one; other versions use a repeating alarm or a periodic job.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    startKeepAlive();
                }
                break;
            case 108:
                if (!isConnected) {
                    // A restart while disconnected sets up the client, keep-alive and receivers
                    // again before the connect below.
                    initialize();
                }
                break;
        }
        if (!isConnected) {
            connect(action);
        }
    }

    /**
     * Needs a startServiceBundle extra holding a long msgid, which getLong reads as 0 if the key
     * is absent. With an active session it sends a read receipt; otherwise the intent is queued
     * for replay after login.
     */
    private void handleNotificationClick(Intent intent, boolean isConnected) {
        if (isConnected) {
            Bundle bundle = intent.getBundleExtra("startServiceBundle");
            long msgid = bundle.getLong("msgid");
            PushLog.info("LanveriaPushService onNotificationClick ,msgid = " + msgid);
            pushClient.sendReadReceipt(clientId, msgid);
        } else {
            pendingIntents.offerFirst(intent);
        }
    }

    /**
     * Same pattern as a click, but the connected path acks the message as RESULT_FORBIDDEN.
     */
    private void handleNotificationForbidden(Intent intent, boolean isConnected) {
        if (isConnected) {
            Bundle bundle = intent.getBundleExtra("startServiceBundle");
            long msgid = bundle.getLong("msgid");
            PushLog.info("LanveriaPushService onNotificationForbidden ,msgid = " + msgid);
            reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_FORBIDDEN);
        } else {
            pendingIntents.offerFirst(intent);
        }
    }

    /**
     * Same pattern as a click, but the connected path acks the message as RESULT_SUCCESS, marking
     * it as shown.
     */
    private void handleNotificationShow(Intent intent, boolean isConnected) {
        if (isConnected) {
            Bundle bundle = intent.getBundleExtra("startServiceBundle");
            long msgid = bundle.getLong("msgid");
            PushLog.info("LanveriaPushService onNotificationShow ,msgid = " + msgid);
            reportResult(msgid, LanveriaPushResultCodeProto.ResultCode.RESULT_SUCCESS);
        } else {
            pendingIntents.offerFirst(intent);
        }
    }

    /**
     * Stores the appId and packageName pair from the nested startServiceBundle, which
     * dispatchMessage later uses to route messages; nothing happens if either bundle is missing,
     * and a missing string is stored as null.
     */
    private void registerApp(Intent intent) {
        Bundle outterBundle = intent.getExtras();
        if (outterBundle != null) {
            Bundle bundle = outterBundle.getBundle("startServiceBundle");
            if (bundle != null) {
                String appId = bundle.getString("appId");
                String packageName = bundle.getString("packageName");
                AppInfo appInfo = new AppInfo();
                appInfo.setAppId(appId);
                appInfo.setPackageName(packageName);
                PushLog.debug("LanveriaPushService regist ,appInfo = " + appInfo);
                PushStorage.insertOrUpdateAppInfo(LanveriaPushService.this, appInfo);
            }
        }
    }

    /**
     * The status code is carried as a decimal string in ext, for example status 7 becomes "7", and
     * sent to this app's own package.
     */
    private void sendStatusMessage(int status) {
        LanveriaPushMessage pushMsg = new LanveriaPushMessage();
        pushMsg.setType(PushConfig.typeStatus);
        pushMsg.setExt(status +"");
        dispatchMessage(pushMsg, true);
    }

    /**
     * Called from onCreate, from onStartCommand, and for action 108, so it must cope with repeats:
     * the client is reused if present, receivers are guarded by null checks, and the job is
     * rescheduled under the same id. contextRef is set before init and cleared in release.
     */
    private void initialize() {
        startForegroundNotification();
        if (this.pushClient == null) {
            pushClient = PushConnectionManager.getInstance();
        }
        PushConfig.contextRef = new WeakReference<Context>(LanveriaPushService.this.getApplicationContext());
        pushClient.init();
        pushClient.setCallback(eventListener);
        DeviceInfo.init(LanveriaPushService.this.getApplicationContext());
        clientId = PushStorage.getClientId(LanveriaPushService.this);
        startKeepAlive();//开启唤醒机制
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PushLog.debug("LanveriaPushService onDestroy");
        release();
    }

    /**
     * Order matters: receivers go first, so a connectivity or screen-on broadcast cannot start a
     * connection on a client that is being torn down. The callback is detached before the
     * reference is dropped.
     */
    private void release() {
        PushLog.debug("LanveriaPushService release 释放资源");
        unregisterReceivers();

        if (pushClient != null) {
            pushClient.disconnect();
            pushClient.setCallback(null);
            pushClient = null;
        }
        releaseWakeLock();
        stopKeepAlive();
        PushConfig.contextRef = null;
    }

    /**
     * Holds the wake lock until onConnectFailed or a login response releases it. A keep-alive
     * tick, 107, starts with false; every other action starts with true.
     */
    private void connect(int action) {
        PushLog.debug("LanveriaPushService connect isOnline = " + ConnectivityUtils.isOnline(this));
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MinaConnect");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        if (action == 107) {
            pushClient.startConnect(false);
        } else {
            pushClient.startConnect(true);
        }
    }

    private void startSelf() {
        PushLog.debug("LanveriaPushService startSelf 服务被移除自己后重新开启自己");
        Intent intent = new Intent();
        // From API 26 no restart is attempted here.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            intent.putExtra("startServiceAction", 108);
            intent.setClass(this, LanveriaPushService.class);
            LanveriaPushService.this.startService(intent);
        }
    }

    @SuppressWarnings("deprecation")
    private void registerReceivers() {
        PushLog.debug("LanveriaPushServicce registerBroadcastReceivers");
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
            this.registerReceiver(networkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        //注册接收系统后台数据传输状态变化
        if (Build.VERSION.SDK_INT < 14) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Check if we should assume the background data is ok
            backgroundDataAllowed = connectivityManager.getBackgroundDataSetting();
            if (backgroundDataReceiver == null) {
                this.backgroundDataReceiver = new BackgroundDataReceiver();
                this.registerReceiver(backgroundDataReceiver,
                        new IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
            }
        }

        //注册接收屏幕是否亮屏广播，亮屏后如果Gateway没有连接，强制建立一次新的连接
        if (screenOnReceiver == null) {
            screenOnReceiver = new ScreenOnReceiver();
            LanveriaPushService.this.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

    /**
     * Clears the network and screen-on fields after unregistering, so that a later
     * registerReceivers creates them again.
     */
    private void unregisterReceivers() {
        PushLog.debug("LanveriaPushServicce unregisterBroadcastReceivers");
        if (networkReceiver != null) {
            this.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (Build.VERSION.SDK_INT < 14 && backgroundDataReceiver != null) {
            this.unregisterReceiver(backgroundDataReceiver);
        }
        if (screenOnReceiver != null) {
            LanveriaPushService.this.unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
    }

    /**
     * Below KitKat, a repeating RTC_WAKEUP alarm fires every 60000 ms, starting one minute from
     * now. On KitKat, one exact alarm fires after one minute, and the 107 handler schedules the
     * next. From Lollipop, a persisted periodic job on the push job service is used, with a 60 s
     * period; from N it uses the platform minimum period and flex instead. The alarms restart this
     * service with action 107.
     */
    private void startKeepAlive() {
        PushLog.debug("LanveriaPushServicce startKeepAlive");
        Intent intent = new Intent();
        intent.setClass(this, LanveriaPushService.class);
        intent.putExtra("startServiceAction", 107);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1 * 60 * 1000, 1 * 60 * 1000, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1 * 60 * 1000, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobInfo.Builder builder = new JobInfo.Builder(jobId,
                    new ComponentName(this, LanveriaPushJobService.class));
            builder.setPeriodic(60 * 1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
            }
            builder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Builds a PendingIntent for the same service, request code and action as startKeepAlive so
     * the alarm cancel finds it; from Lollipop it cancels the job by jobId.
     */
    private void stopKeepAlive() {
        PushLog.debug("LanveriaPushServicce stopKeepAlive");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setClass(this, LanveriaPushService.class);
            intent.putExtra("startServiceAction", 107);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(jobId);
        }
    }

    /**
     * Public entry used by the receivers. It does nothing without network or a client, and unlike
     * connect it takes no wake lock.
     */
    public void reconnect(boolean isImmediately) {
        boolean hasConnectivity = ConnectivityUtils.isNetworkAvailable(getApplicationContext());
        if (!hasConnectivity) {
            PushLog.debug("check network , network is not ok ,just retrun");
            return;
        }
        if (pushClient != null) {
            pushClient.startConnect(isImmediately);
        }
    }


}
