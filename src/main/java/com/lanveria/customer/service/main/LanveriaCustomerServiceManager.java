/*
 * A process-wide singleton that connects a host app to a customer-service chat screen.
 * setEnvParams stores the game, site and station ids, the SSL flag and a host/port pair. In SSL
 * mode it then requests an auth token, whose reply triggers a fetch of the dynamic tab config.
 * enterChat parses the caller's JSON options and chooses which entry tabs to show, taking them
 * from that fetched config, from saved preferences or from the JSON itself. It packs everything
 * into a Bundle and starts one of two chat activities. setEnvParams(Context, String) must run
 * first, because enterChat and the offline-count calls reject empty ids with error code 1. The
 * offline-count queries report results and errors through LanveriaCustomerServiceCallBack.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanveria.customer.service.activity.NormalChatActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.EnvUtils;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.ConfigPrefs;

import java.util.Arrays;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable state that all callers share through getInstance: the environment ids, the
 * host/port pair, the token, the fetched tab config and whether that fetch succeeded.
 */
public class LanveriaCustomerServiceManager {

    private static final String TAG = LanveriaCustomerServiceManager.class
            .getSimpleName();

    /**
     * callback from chat client
     **/
    private LanveriaCustomerServiceCallBack mLanveriaCustomerServiceCallBack;
    /**  筛选前端入口动态tab配置 **/
    private DynamicTabConfig infoConfig = null;
    /**  是否请求后台获取动态配置成功 **/
    private boolean getDynamicInfoSuccess = false;
    /**  环境配置 **/
    private Pair<String, String> pair = null;
    /**
     * Starts true and is overwritten by either setEnvParams. A JSON failure in
     * setEnvParams(Context, String) resets it to true. enterChat copies it into the bundle as
     * "ssl".
     */
    private boolean isSsl = true;
    /** sdk版本号 **/
    private String SDK_VERSION = "2.0";
    /**  gameID **/
    private String gid = "";
    /**  siteID **/
    private String siteId = "";
    /**  stationID **/
    private String stationId = "";
    /**  安全token **/
    private String accessToken = "";

    /**  context **/
    private Context mContext;
    /**  接入参数 **/
    private volatile String params;


    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a partly constructed instance.
     */
    private static volatile LanveriaCustomerServiceManager mManager;

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private LanveriaCustomerServiceManager() {
    }

    /**
     * 验证游戏、站点、渠道id
     *
     * @param game
     * @param site
     * @param station
     * @return
     */
    private boolean checkArgValidate(String game, String site, String station) {
        // TextUtils.isEmpty is true for null or "". Before setEnvParams(Context, String) runs, all
        // three ids are "", so this returns false and callers report error code 1.
        if (TextUtils.isEmpty(game) || TextUtils.isEmpty(site)
                || TextUtils.isEmpty(station)) {
            return false;
        }
        return true;
    }

    public static LanveriaCustomerServiceManager getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (mManager == null) {
            synchronized (LanveriaCustomerServiceManager.class) {
                if (mManager == null) {
                    mManager = new LanveriaCustomerServiceManager();
                }
            }
        }
        return mManager;
    }


    /**
     * Called only from setEnvParams(Context, String) in SSL mode. The request is asynchronous, so
     * accessToken stays "" until onResponse stores a token.
     */
    private void getSecurityToken() {
        IMFileUploadHelper.requestAuthToken(gid, siteId, stationId, new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getSecretToken onResponse");
                try {
                    JSONObject jsObj = new JSONObject(response);
                    // optString returns "" when "token" is missing, so a reply without a token
                    // takes the failure branch and nothing is retried.
                    final String token = jsObj.optString("token", "");
                    Log.d(TAG, "getSecretToken onResponse token received:" + !"".equals(token));
                    if (!"".equals(token)) {
                        Log.d(TAG, "getSecretToken success");
                        accessToken = token;
                        Constant.setSecurityAccessToken(token);
                        // The dynamic-info request is chained here so that it goes out only after
                        // a token exists and carries that token.
                        getDynamicInfo(accessToken);
                    } else {
                        Log.d(TAG, "getSecretToken failed");
                    }
                } catch (Exception e) {
                    // A malformed reply is only logged; accessToken and the tab state keep their
                    // previous values.
                    Log.d(TAG, "getSecretToken onResponse exception:" + e.getMessage());
                }
            }
            @Override
            public void onError(Call call, Exception e) {
                // Network errors are only logged; a chat opened afterwards carries an empty token.
                Log.d(TAG, "getSecretToken onError:" + e);
            }
        });
    }

    /**
     * 启动聊天界面，建立连接
     *
     * @param context      context
     * @param params 参数信息
     */
    public synchronized void enterChat(final Context context, String params) {
        Log.d(TAG, "enterChat params=" + params);
        try {
            // The raw string is stored before parsing, so getParams returns it even when the JSON
            // is malformed. A parse failure throws JSONException, which the catch block reports as
            // onError(-1, ...).
            this.params = params;
            JSONObject jsonObject = new JSONObject(params);
            // 角色
            String role = jsonObject.optString("role", "2");
            String avatarUri = jsonObject.optString("avatarUri");
            // 用户昵称
            String nickName = jsonObject.optString("nickname");
            //是否是测试模式
            boolean isDebug = jsonObject.optBoolean("debug", false);
            //留言展示方式
            String commentShow = jsonObject.optString("commentShow", "email");
            // 消息是否按时间排序
            boolean timeOrder = jsonObject.optBoolean("timeOrder", true);
            String appId = jsonObject.optString("appId", "");
            //是否开启客服联系方式弹窗
            boolean contactMode = jsonObject.optBoolean("contactMode", true);
            //是否开启语言配置
            Constant.LAN_CONFIG = jsonObject.optBoolean("languageConfig", false);
            //是否开启log
            boolean log = jsonObject.optBoolean("log", true);
            //是否开启录音模式
            boolean record = jsonObject.optBoolean("record", false);
            String extend = jsonObject.optString("extend", "");
            String contant = jsonObject.optString("contant", "");
            // Also a global that the next enterChat overwrites.
            Constant.isPermissionControl = jsonObject.optBoolean("permissionControl", false);

            String language = "";
            if (Constant.LAN_CONFIG) {
                // 语言
                language = jsonObject.optString("language", "");
            }

            // The ids come from setEnvParams(Context, String), not from params. The
            // setEnvParams(String, boolean, boolean) overload never sets them.
            if (checkArgValidate(gid, siteId, stationId)) {
                boolean appealTab = false;
                boolean isReport = false;
                boolean isAdvise = false;
                // Tabs come from the first source available: a successful network fetch in this
                // process, then saved preferences when loadTabs returns true, then the flags in
                // params. loadTabs runs only when no network fetch has succeeded.
                if (getDynamicInfoSuccess || DynamicTabConfig.loadTabs(context)) {
                    if (!getDynamicInfoSuccess) {
                        Log.d(TAG, "getDynamicInfo from network failed,try load from sp.");
                        // With no config in memory, the result of updateTabs(true) becomes
                        // infoConfig. Otherwise updateTabs(false) is called, its return value is
                        // ignored and the existing infoConfig is kept.
                        if (infoConfig == null) {
                            infoConfig = DynamicTabConfig.updateTabs(true);
                        } else {
                            DynamicTabConfig.updateTabs(false);
                        }
                    }
                    appealTab = infoConfig.isAppeal();
                    isReport = infoConfig.isReport();
                    isAdvise = infoConfig.isAdvise();
                } else {
                    // With no config available, games "1" and "2" show the appeal entry by default
                    // and other games hide it. An explicit "apppear" value in params wins in both
                    // cases.
                    if("1".equals(gid) || "2".equals(gid)){
                        appealTab = jsonObject.optBoolean("apppear", true);
                    }else{
                        appealTab = jsonObject.optBoolean("apppear", false);
                    }
                    isReport = jsonObject.optBoolean("inform", false);
                    isAdvise = jsonObject.optBoolean("comment", true);
                }

                // accessToken is read when the bundle is built. Because the token request is
                // asynchronous, a chat opened before the reply arrives carries "".
                final Bundle bundle = new Bundle();
                // pair is null when setEnvParams was never called or its JSON failed; the fixed
                // default host is used then.
                bundle.putString("host", pair == null ? "cs-cn.chat.example" : pair.first);
                // In non-SSL mode both variants always use port "3333", whatever pair holds.
                if (EnvUtils.isNonSslMode()) {
                    bundle.putString("port", "3333");
                } else {
                    // In SSL mode the port is pair.second, or "3334" when pair is null. For
                    // example, with pair null the bundle gets the default host with port "3334".
                    bundle.putString("port", pair == null ? "3334" : pair.second);
                }
                bundle.putString("gameId", gid);
                bundle.putString("siteId", siteId);
                bundle.putString("role", role);
                // 渠道号
                bundle.putString("stationId", stationId);
                bundle.putString("avatarUri", avatarUri);
                // qos
                bundle.putInt("qos", 1);
                // 是否清除session
                bundle.putBoolean("cleanSession", true);
                // 心跳检测时间间隔
                bundle.putInt("keepalive", 60);
                // 网络连接超时时间
                bundle.putInt("timeout", 1000);
                // 是否保存服务端消息
                bundle.putBoolean("retain", false);
                // ssl加密方式
                bundle.putBoolean("ssl", isSsl);
                // The SSL key, user name and password are always sent as empty strings.
                bundle.putString("sslKey", "");
                // 用户名
                bundle.putString("userName", "");
                // 密码
                bundle.putString("userPwd", "");
                // 测试或上线
                bundle.putBoolean("debug", isDebug);
                // 用户昵称
                bundle.putString("nickName", nickName);
                //留言展示方式
                bundle.putString("commentShow", commentShow);
                // 消息展示排序方式
                bundle.putBoolean("timeOrder", timeOrder);
                // 安全token
                bundle.putString("token", accessToken);
                bundle.putString("appId", appId);
                // 显示申诉入口
                bundle.putBoolean("apppear", appealTab);
                // 显示举报入口
                bundle.putBoolean("inform", isReport);
                // The "comment" key carries the advice-entry flag chosen above.
                bundle.putBoolean("comment", isAdvise);
                //联系方式配置
                bundle.putBoolean("contactMode", contactMode);
                //log配置
                bundle.putBoolean("log", log);
                //录音模式
                bundle.putBoolean("record", record);
                // When language config is off, the "language" key is absent from the bundle rather
                // than empty.
                if (Constant.LAN_CONFIG) {
                    bundle.putString("language", language);
                }
                // optString without a default gives "" when "chatTitle" is absent.
                bundle.putString("chatTitle", jsonObject.optString("chatTitle"));
                bundle.putString("extend", extend);
                bundle.putString("contant", contant);

                Log.d(TAG, "current host: " + bundle.getString("host"));
                Log.d(TAG, "current port: " + bundle.getString("port"));
                Log.d(TAG, "current url: " + Constant.HTTP_URL_PREFIX);
                Intent intent;
                // Role "3" opens the VIP screen; any other value, including the default "2", opens
                // the normal one.
                if ("3".equals(role)) {
                    // v角色页面
                    intent = new Intent(context, VipChatActivity.class);
                } else {
                    // 其他角色页面
                    intent = new Intent(context, NormalChatActivity.class);
                }
                // All settings travel as one nested Bundle under the "lanveria_im_infos" extra,
                // which the chat activities read.
                intent.putExtra("lanveria_im_infos", bundle);
                // Any exception up to and including this start lands in the catch block and is
                // reported with code -1.
                context.startActivity(intent);
            } else {
                // Code 1 means missing ids; nothing is reported when no callback is stored.
                if (mLanveriaCustomerServiceCallBack != null) {
                    mLanveriaCustomerServiceCallBack.onError(1, "kefusdk arguments is invalidate");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Code -1 covers every exception, with its message appended.
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(-1, "program appear exception:" + e.getMessage());
            }
        }
    }

    /**
     * 启动聊天界面，建立连接
     *
     * @param context 上下文信息
     * @param params  接入参数
     * @param callBack 回调函数
     */
    public synchronized void enterChat(final Context context, String params, LanveriaCustomerServiceCallBack callBack) {
        // Same flow as the first enterChat, with these differences: errors go to the given
        // callback, the connection timeout is 300 instead of 1000, and language defaults to "en".
        Log.d("kefu_sdk", "enterChat params=" + params);
        // The callBack argument is used only for errors here and is not stored. Dynamic-info and
        // offline-count notifications still go to mLanveriaCustomerServiceCallBack.
        try {
            this.params = params;
            JSONObject jsonObject = new JSONObject(params);
            // 角色
            String role = jsonObject.optString("role", "2");
            // 头像
            String avatarUri = jsonObject.optString("avatarUri");
            // 用户昵称
            String nickName = jsonObject.optString("nickname");
            //是否是测试模式
            boolean isDebug = jsonObject.optBoolean("debug", false);
            //留言展示方式
            String commentShow = jsonObject.optString("commentShow", "email");
            // 消息是否按时间排序
            boolean timeOrder = jsonObject.optBoolean("timeOrder", true);
            String appId = jsonObject.optString("appId", "");
            //是否开启客服联系方式弹窗
            boolean contactMode = jsonObject.optBoolean("contactMode", true);
            //是否开启语言配置
            Constant.LAN_CONFIG = jsonObject.optBoolean("languageConfig", false);
            //是否开启log
            boolean log = jsonObject.optBoolean("log", true);
            // Recording mode, forwarded unchanged as "record".
            boolean record = jsonObject.optBoolean("record", false);
            String extend = jsonObject.optString("extend", "");
            String contant = jsonObject.optString("contant", "");
            Constant.isPermissionControl = jsonObject.optBoolean("permissionControl", false);

            String language = "";
            if (Constant.LAN_CONFIG) {
                // 语言
                language = jsonObject.optString("language", "en");
            }

            // The same id check as the first overload, again using the stored ids.
            if (checkArgValidate(gid, siteId, stationId)) {
                boolean appealTab = false;
                boolean isReport = false;
                boolean isAdvise = false;
                // The same three-source tab selection as the first overload.
                if (getDynamicInfoSuccess || DynamicTabConfig.loadTabs(context)) {
                    if (!getDynamicInfoSuccess) {
                        Log.d(TAG, "getDynamicInfo from network failed,try load from sp.");
                        if (infoConfig == null) {
                            infoConfig = DynamicTabConfig.updateTabs(true);
                        } else {
                            DynamicTabConfig.updateTabs(false);
                        }
                    }
                    appealTab = infoConfig.isAppeal();
                    isReport = infoConfig.isReport();
                    isAdvise = infoConfig.isAdvise();
                } else {
                    if("1".equals(gid) || "2".equals(gid)){
                        appealTab = jsonObject.optBoolean("apppear", true);
                    }else{
                        appealTab = jsonObject.optBoolean("apppear", false);
                    }
                    isReport = jsonObject.optBoolean("inform", false);
                    isAdvise = jsonObject.optBoolean("comment", true);
                }

                final Bundle bundle = new Bundle();
                bundle.putString("host", pair == null ? "cs-cn.chat.example" : pair.first);
                // The nested ternary gives "3333" in non-SSL mode, otherwise "3334" when pair is
                // null, otherwise pair.second.
                bundle.putString("port", EnvUtils.isNonSslMode() ? "3333" : pair == null ? "3334" : pair.second);
                bundle.putString("gameId", gid);
                bundle.putString("siteId", siteId);
                bundle.putString("role", role);
                // 渠道号
                bundle.putString("stationId", stationId);
                bundle.putString("avatarUri", avatarUri);
                // qos
                bundle.putInt("qos", 1);
                // 是否清除session
                bundle.putBoolean("cleanSession", true);
                // 心跳检测时间间隔
                bundle.putInt("keepalive", 60);
                // 网络连接超时时间
                bundle.putInt("timeout", 300);
                // 是否保存服务端消息
                bundle.putBoolean("retain", false);
                // ssl加密方式
                bundle.putBoolean("ssl", isSsl);
                bundle.putString("sslKey", "");
                // 用户名
                bundle.putString("userName", "");
                // 密码
                bundle.putString("userPwd", "");
                // 测试或上线
                bundle.putBoolean("debug", isDebug);
                // 用户昵称
                bundle.putString("nickName", nickName);
                //留言展示方式
                bundle.putString("commentShow", commentShow);
                // 消息展示排序方式
                bundle.putBoolean("timeOrder", timeOrder);
                // 安全token
                bundle.putString("token", accessToken);
                bundle.putString("appId", appId);
                // 显示申诉入口
                bundle.putBoolean("apppear", appealTab);
                // 显示举报入口
                bundle.putBoolean("inform", isReport);
                // 显示建议入口
                bundle.putBoolean("comment", isAdvise);
                //联系方式配置
                bundle.putBoolean("contactMode", contactMode);
                //Log配置
                bundle.putBoolean("log", log);
                //录音模式
                bundle.putBoolean("record", record);
                // Keys in a Bundle are looked up by name, so putting chatTitle before language
                // here has no effect on the receiver.
                bundle.putString("chatTitle", jsonObject.optString("chatTitle"));
                if (Constant.LAN_CONFIG) {
                    bundle.putString("language", language);
                }
                bundle.putString("extend", extend);
                bundle.putString("contant", contant);

                Log.d(TAG, "current host: " + bundle.getString("host"));
                Log.d(TAG, "current port: " + bundle.getString("port"));
                Log.d(TAG, "current url: " + Constant.HTTP_URL_PREFIX);
                Intent intent;
                if ("3".equals(role)) {
                    // v角色页面
                    intent = new Intent(context, VipChatActivity.class);
                } else {
                    // 其他角色页面
                    intent = new Intent(context, NormalChatActivity.class);
                }
                intent.putExtra("lanveria_im_infos", bundle);
                context.startActivity(intent);
            } else {
                // When callBack is null, invalid ids and exceptions pass silently.
                if (callBack != null) {
                    callBack.onError(1, "kefusdk arguments is invalidate");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onError(-1, "program appear exception:" + e.getMessage());
            }
        }
    }


    /**
     * Returns the callback set by either setter, or null if none was set.
     */
    public LanveriaCustomerServiceCallBack getLanveriaCustomerServiceCallBack() {
        return mLanveriaCustomerServiceCallBack;
    }

    /**
     * 主动获取后台动态控制tab显示策略
     *
     * @param context 上下文
     * @param gameId 游戏id
     * @param siteId 站点id
     * @param stationId 渠道id
     */
    public synchronized void getDynamicInfo(final Context context, String gameId, String siteId, String stationId) {
        Log.d(TAG, "getDynamicInfo gid=" + gameId + ",sid=" + siteId + ",stationId=" + stationId);
        IMFileUploadHelper.getDynamicInfo(gameId, siteId, stationId, new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDynamicInfo onResponse:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Defaulting to -1 makes a reply without "code" count as a failure; only code
                    // 0 updates any state.
                    int code = jsonObject.optInt("code", -1);
                    String desc = jsonObject.optString("desc");
                    Log.d(TAG, "getDynamicInfo onResponse desc:" + desc);
                    if (code == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // The tab modules are nested under "data" and then "modules".
                        JSONObject modules = data.optJSONObject("modules");
                        // 建议反馈
                        int advise = modules.optInt("advise");
                        // 申诉
                        int appeal = modules.optInt("appeal");
                        // 举报模块
                        int report = modules.optInt("report");
                        // 聊天
                        int chat = modules.optInt("chat");
                        // 机器人服务
                        int bot = modules.optInt("bot");

                        // The stored callback receives the raw modules JSON before the config
                        // object is built.
                        if (mLanveriaCustomerServiceCallBack != null) {
                            mLanveriaCustomerServiceCallBack.onGetDynamicInfo(modules.toString());
                        }
                        // Once this flag is true, enterChat uses infoConfig and skips saved
                        // preferences. Nothing shown ever sets it back to false.
                        infoConfig = new DynamicTabConfig.Builder().setAppeal(appeal).setAdvise(advise).setReport(report).setChat(chat).setBot(bot).build();
                        getDynamicInfoSuccess = true;
                        // Saved so that a later launch whose network fetch fails can still find
                        // tabs through DynamicTabConfig.loadTabs.
                        ConfigPrefs.setDynamicTabsHistory(context, infoConfig.getTabValues());
                    }
                } catch (Exception e) {
                    // Parse errors are swallowed, so getDynamicInfoSuccess and infoConfig keep
                    // their earlier values.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getDynamicInfo onError:" + e);
            }
        });
    }

    /**
     * 内部方法
     * @param accessToken accessToken
     */
    public synchronized void getDynamicInfo(String accessToken){
        Log.d(TAG, "getDynamicInfo gid=" + gid + ",sid=" + siteId + ",stationId=" + stationId);
        IMFileUploadHelper.getDynamicInfoWithToken(gid, siteId, stationId, accessToken, new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "getDynamicInfo onResponse:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code", -1);
                    String desc = jsonObject.optString("desc");
                    Log.d(TAG, "getDynamicInfo onResponse desc:" + desc);
                    // The same handling as the public overload, except that the result is saved
                    // through mContext.
                    if (code == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONObject modules = data.optJSONObject("modules");
                        // 建议反馈
                        int advise = modules.optInt("advise");
                        // 申诉
                        int appeal = modules.optInt("appeal");
                        // 举报模块
                        int report = modules.optInt("report");
                        // 聊天
                        int chat = modules.optInt("chat");
                        // 机器人服务
                        int bot = modules.optInt("bot");

                        if (mLanveriaCustomerServiceCallBack != null) {
                            mLanveriaCustomerServiceCallBack.onGetDynamicInfo(modules.toString());
                        }
                        infoConfig = new DynamicTabConfig.Builder().setAppeal(appeal).setAdvise(advise).setReport(report).setChat(chat).setBot(bot).build();
                        getDynamicInfoSuccess = true;
                        // mContext is the context last passed to setEnvParams(Context, String).
                        ConfigPrefs.setDynamicTabsHistory(mContext, infoConfig.getTabValues());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getDynamicInfo onError:" + e);
            }
        });
    }


    /**
     * h5页面调用
     */
    public void getH5Token(final String gid, final String sid, final String station, final String host, final boolean ssl, final String port, final String token) {
        // Only forwards the arguments; nothing is stored in the manager and nothing is returned.
        IMFileUploadHelper.sendTestH5Login(gid, sid, station, host, ssl, port, token);
    }

    /**
     * 获取离线消息数量，通过回调callback方式通知，需要实现BoyaaCustomerServiceCallBack接口的onGetUnreadMsgNum方法
     */
    public void getOfflineMsgNum() {
        // Without a stored callback the result would have nowhere to go, so the request is not
        // sent.
        if (mLanveriaCustomerServiceCallBack == null) {
            Log.d(TAG, "manager getOfflineMsgNum callback is null,please " +
                    "call setCallback() or setLanveriaCustomerServiceCallBack() method");
            return;
        }
        // Uses the stored ids, so setEnvParams(Context, String) must have run.
        if (checkArgValidate(gid, siteId, stationId)) {
            // 获取离线消息数量
            getOfflineMsgs(gid, siteId, stationId, mLanveriaCustomerServiceCallBack);
        } else {
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(1, "kefusdk arguments is invalidate in obtain offline messages");
            }
        }
    }

    /**
     * 获取离线消息数量，通过回调callback方式通知，需要实现BoyaaCustomerServiceCallBack接口的onGetUnreadMsgNum方法
     *
     * @param callBack 回调函数
     */
    public void getOfflineMsgNum(LanveriaCustomerServiceCallBack callBack) {
        // This overload uses the given callback and ignores the stored one.
        if (callBack == null) {
            Log.d(TAG, "manager getOfflineMsgNum callback is null");
            return;
        }
        if (checkArgValidate(gid, siteId, stationId)) {
            // 获取离线消息数量
            getOfflineMsgs(gid, siteId, stationId, callBack);
        } else {
            // Invalid stored ids are reported to the given callback with code 1.
            callBack.onError(1, "kefusdk arguments is invalidate in obtain offline messages");
        }
    }

    /**
     * 获取离线消息数量，通过回调callback方式通知，需要实现BoyaaCustomerServiceCallBack接口的onGetUnreadMsgNum方法
     *
     * @param game    游戏id
     * @param site    站点id
     * @param station 渠道id
     */
    public void getOfflineMsgNum(String game, String site, String station) {
        // Needs a stored callback but checks the ids passed in, not the stored ones.
        if (mLanveriaCustomerServiceCallBack == null) {
            Log.d(TAG, "manager getOfflineMsgNum callback is null,please " +
                    "call setCallback() or setLanveriaCustomerServiceCallBack() method");
            return;
        }
        // Lets a caller query another game, site or station than the one set in setEnvParams.
        if (checkArgValidate(game, site, station)) {
            // 获取离线消息数量
            getOfflineMsgs(game, site, station, mLanveriaCustomerServiceCallBack);
        } else {
            if (mLanveriaCustomerServiceCallBack != null) {
                mLanveriaCustomerServiceCallBack.onError(1, "kefusdk arguments is invalidate in obtain offline messages");
            }
        }
    }

    /**
     * 内部方法
     *
     * @param game          游戏Id
     * @param site          站点Id
     * @param station       渠道Id
     * @param callBack 回调对象
     */
    public void getOfflineMsgs(String game, String site, String station, final LanveriaCustomerServiceCallBack callBack) {
        // Callers check that callBack is non-null before reaching here. Each response arrives
        // asynchronously through the StringCallback.
        IMFileUploadHelper.getOfflineMsgNum(game, site, station, new StringCallback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "manager getOfflineMsgNum onResponse:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code", -1);
                    String desc = jsonObject.optString("desc");
                    Log.d(TAG, "manager getOfflineMsgNum onResponse desc:" + desc);
                    // Only code 0 calls onGetUnreadMsgNum. Any other code, or a parse exception,
                    // calls neither callback method.
                    if (code == 0) {
                        // A successful reply without "num" reports 0 unread messages.
                        int offlineMsgNum = jsonObject.optInt("num", 0);
                        Log.d(TAG, "manager getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
                        callBack.onGetUnreadMsgNum(offlineMsgNum);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "getOfflineMsgNum onError:" + e);
                // Network failures use the same code 1 as invalid ids; only the message text tells
                // them apart.
                callBack.onError(1, "getOfflineMsgNum onError:" + e);
            }
        });
    }

    /**
     * Returns the last string given to enterChat or setParams, or null before either is called.
     */
    protected String getParams() {
        return params;
    }

    /**
     * Always "2.0"; nothing in the class changes it.
     */
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * 获取游戏平台未读评论数量
     *
     * @param game    游戏id
     * @param site    站点id
     * @param station 渠道id
     */
    public void getUnreadCommentsNum(String game, String site, String station, StringCallback callback) {
        // The caller's callback receives the raw response. The ids are not checked and the reply
        // is not parsed.
        IMFileUploadHelper.getUnreadMessageNum(game, site, station, callback);
    }

    /**
     * set callback from Service
     */
    public void setLanveriaCustomerServiceCallBack(
            LanveriaCustomerServiceCallBack lanveriaCustomerServiceCallBack) {
        // Writes the same field as setCallback; the later call wins.
        this.mLanveriaCustomerServiceCallBack = lanveriaCustomerServiceCallBack;
    }

    /**
     * set callback from Service
     * @deprecated
     */
    @Deprecated
    public void setCallback(LanveriaCustomerServiceCallBack callback) {
        this.mLanveriaCustomerServiceCallBack = callback;
    }

    /**
     * 设置环境参数，需要调用此方法设置环境参数
     */
    public void setEnvParams(Context context, String headerJson) {
        // Stored before parsing, so it is set even when the JSON fails; getDynamicInfo(String)
        // later saves preferences through it.
        this.mContext = context;
        try {
            JSONObject json = new JSONObject(headerJson);
            // getBoolean and getString throw JSONException for a missing key. Because fields are
            // assigned in order, a missing "stationId" still leaves the global flags, gid and
            // siteId updated before the catch block runs.
            boolean ssl = json.getBoolean("ssl");
            boolean abroad = json.getBoolean("abroad");
            Constant.isAbroad = abroad;
            Constant.isHttps = ssl;
            String model = json.getString("model");
            gid = json.getString("gameId");
            siteId = json.getString("siteId");
            stationId = json.getString("stationId");

            String[] str = new String[]{"6601", "6603", "7501", "7053"};

            // gid "1" with siteId "13" sets reply type 2, and gid "10" with a siteId from the list
            // sets 1. For example, gid "10" with siteId "7501" gives 1. Other combinations leave
            // the previous value.
            if (gid.equals("1") && siteId.equals("13")) {
                Constant.DEFAULT_KEFU_REPLY_TYPE = 2;
            } else if (gid.equals("10") && Arrays.asList(str).contains(siteId)) {
                Constant.DEFAULT_KEFU_REPLY_TYPE = 1;
            }
            isSsl = ssl;
            // The SSL path takes pair from setSecurityAccess and requests a token, which then
            // chains the dynamic-info fetch. The non-SSL path builds pair from TriggerCall's
            // address and asks for dynamic info directly with a null token.
            if (isSsl) {
                pair = Constant.setSecurityAccess(model, abroad);
                getSecurityToken();
            } else {
                final String ip = Constant
                        .TriggerCall(model, abroad);
                final String port = "pre".equals(model) ? "3333" : "3333";
                pair = new Pair<>(ip, port);
                getDynamicInfo(null);
            }
        } catch (JSONException e) {
            // On parse failure enterChat falls back to the default host and ports; pair is null
            // and isSsl is back to true.
            pair = null;
            isSsl = true;
            Log.d(TAG, "setEnvParams error: " + e.getMessage());
        }
    }

    /**
     * 设置环境参数，需要调用此方法设置环境参数
     */
    public void setEnvParams(String model, boolean ssl, boolean abroad) {
        // isSsl keeps the caller's value before the non-SSL override below. With ssl=true in
        // non-SSL mode, the bundle therefore gets "ssl"=true while Constant.isHttps is false and
        // pair comes from TriggerCall.
        isSsl = ssl;
        if (EnvUtils.isNonSslMode()) {
            ssl = false;
        }
        Constant.isAbroad = abroad;
        Constant.isHttps = ssl;
        // Unlike the other overload, this one sets no ids or context and requests neither a token
        // nor dynamic info.
        if (ssl) {
            pair = Constant.setSecurityAccess(model, abroad);
        } else {
            final String ip = Constant
                    .TriggerCall(model, abroad);
            final String port = "pre".equals(model) ? "3333" : "3333";
            pair = new Pair<>(ip, port);
        }
    }

    protected void setParams(String params) {
        // Replaces the string returned by getParams without touching any other state.
        this.params = params;
    }
}
