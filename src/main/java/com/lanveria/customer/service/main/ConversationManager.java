/*
 * Runs one customer-service conversation over MQTT. The constructor reads the launching Activity's
 * intent extras into a ClientConfig. connect then builds the server URI, an optional TLS socket
 * factory and a logout will message, and registers an MqttConnection before connecting. Topics are
 * derived from the game/site/station ids (own prefix) and from the service-side ids (destination
 * fid). buildMessage turns a CallbackPayload source into a topic plus protobuf payload, which
 * sendMessage publishes through the connection found by clientHandle. A static singleton bound to
 * a BaseActivity holds this state, and release tears it down and finishes that Activity.
 */
package com.lanveria.customer.service.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.model.ConnectionInfo;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.service.MqttAndroidClient;
import com.lanveria.customer.service.utils.ConfigPrefs;
import com.lanveria.customer.service.utils.DeviceIds;
import com.lanveria.customer.service.utils.DeviceUtils;
import com.lanveria.customer.service.utils.EmotionPanel;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.lanveria.customer.service.utils.PermissionUtils;
import com.lanveria.customer.service.utils.PhoneInfo;

import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * 管理客服会话的MQTT连接、登录与消息发送
 */
public class ConversationManager {

    /**
     * Guards state, paused, sequence and the two ready flags in their setters and in getState,
     * markConnected and isConnected.
     */
    private final Object stateLock = new Object();
    /**
     * Held around client.connect in connect and around each publish in publish and sendMessage, so
     * on this manager a publish call never runs alongside the connect call.
     */
    private final Object publishLock = new Object();
    /**
     * Replaced by getInstance(Context) when a different BaseActivity is passed, and set to null by
     * clearInstance, which release calls.
     */
    private static ConversationManager instance;

    /**
     * Slot 0 is set by markConnected(true) and slot 1 by markConnected(false); isConnected reports
     * true only after both have been set.
     */
    private boolean[] connectedFlags = new boolean[2];
    private boolean paused = false;
    /**
     * Read when a disconnect completes: if the state captured at disconnect time was FINSHED and
     * this is false, release is skipped.
     */
    private boolean enabled = true;
    /**
     * Starts as DISCONNECTED; publish and sendMessage drop their message while the state is
     * DISCONNECTED.
     */
    private ConnectionState state;
    private boolean commentEnabled = false;

    /**
     * 连接池中的句柄
     */
    private String clientHandle;
    /**
     * 请求地址URI
     */
    private String serverUri;
    /**
     * 用来标识指定的用户
     */
    private BoyimProto.Header header;
    /**
     * Assigned in connect by casting the MqttCallback argument; release calls its release method
     * when it is set.
     */
    private MqttCallbackHandler callback;
    private Context context;
    private ClientConfig config;
    private int sequence;
    /**
     * Holds the destination fid copied by rememberFid; a SHIFT request falls back to it when no
     * destination fid can be built.
     */
    private String preferredFid = "";
    /**
     * Set before a SHIFT request and reset to empty once buildMessage has put it into that
     * request, so one shift target is used by a single request.
     */
    private String shiftDestFid;
    /**
     * Recreated on every connect call and handed to the MqttConnection, so options never carry
     * over between connects.
     */
    private MqttConnectOptions connectOptions;
    /**
     * Built in connect and installed as the MQTT will on the logout topic, so the broker publishes
     * it if the client drops without a clean disconnect.
     */
    private BoyimProto.LogoutMessage logoutMessage;
    /**
     * Set in initFromIntent only when the role extra equals "3".
     */
    private boolean isAgent = false;
    /**
     * Written by generateClientInfo when it fails, so a caller that receives an empty or partial
     * result can read the reason.
     */
    private String lastError = "";
    /**
     * Taken from the intent extras; it goes into both the config and the "extend" field of the
     * client info JSON.
     */
    private String extend = "";

    /**
     * 从intent 中初始化一些配置
     *
     * @param context
     */
    private ConversationManager(Context context) {
        // The state is set before initFromIntent runs; if that call throws for a non-Activity
        // context, the constructor fails and no instance is stored.
        state = ConnectionState.DISCONNECTED;
        initFromIntent(context);
    }

    /**
     * 清除单例对象instance
     */
    public static void clearInstance() {
        // Not synchronized; the next getInstance call builds a new manager from the current
        // Activity.
        instance = null;
    }

    /**
     * 通过单例模式得到ConversationManager对象
     *
     * @return 会话管理器 instance
     */
    public static synchronized ConversationManager getInstance() {
        // Lazily created from BaseActivity.current; when no current Activity exists, this returns
        // null and keeps returning null until one does.
        if (instance == null) {
            if (BaseActivity.current != null)
                instance = new ConversationManager(BaseActivity.current);
        }
        return instance;
    }

    /**
     * 通过单例模式得到ConversationManager对象，传入的界面与当前不同时重新创建
     *
     * @return 会话管理器 instance，context 不是 BaseActivity 且尚无实例时为 null
     */
    public static synchronized ConversationManager getInstance(Context context) {
        // Example: the instance is bound to Activity A and this is called with BaseActivity B; the
        // old instance is dropped and a new manager reads B's intent. A call with a null or
        // non-BaseActivity context keeps the existing instance.
        ConversationManager current = instance;
        if (current == null) {
            if (context == null || !(context instanceof BaseActivity)) {
                return null;
            }
            instance = new ConversationManager(context);
        } else {
            Context currentContext = current.getContext();
            // Contexts are compared by reference, so passing the same Activity again keeps the
            // current manager and its connection state.
            if (context instanceof BaseActivity && currentContext != context) {
                instance = null;
            }
            if (instance == null) {
                instance = new ConversationManager(context);
            }
        }
        return instance;
    }

    private boolean isEnabled() {
        return enabled;
    }


    /**
     * 配置连接参数并连接到MQTT服务器
     */
    public void connect(final MqttCallback callback,
                        final IMqttActionListener listener,
                        final PropertyChangeListener propertyChangeListener
    ) {
        // The callback must be an MqttCallbackHandler; any other implementation throws
        // ClassCastException here, before anything is connected.
        this.callback = (MqttCallbackHandler) callback;
        connectOptions = new MqttConnectOptions();
        Log.d("LanveriaConversation", "connectToServer: go connectAction");
        String host = config.getHost();
        String port = config.getPort();
        // The port string from the intent must parse as an int, otherwise NumberFormatException
        // escapes connect.
        int portAsInt = Integer.parseInt(port);
        // Holds the topic prefix "gid/siteId/stationId", which is passed both to createClient and
        // to the MqttConnection below.
        String url = getTopicPrefix();
        boolean cleanSession = config.isCleanSession();
        boolean ssl = config.isSsl();

        if (PermissionUtils.isLegacyMode()) {
            ssl = false;
        }
        // Besides returning the URI, buildServerUri stores it in serverUri, which
        // buildClientHandle reads a few lines later.
        String uri = buildServerUri(host, portAsInt, ssl);
        // Create the client
        MqttAndroidClient client = ConnectionManager.getInstance(context).
                createClient(context, uri, url);
        // Builds a trust store from the BKS keystore in the raw resource named "boyim", then
        // creates a TLS context from its trust managers and sets that context's socket factory on
        // the options. Each listed exception is only logged, and connect goes on without the
        // custom socket factory.
        if (ssl) {
            try {
                KeyStore ts = KeyStore.getInstance("BKS");
                int identifier = context.getResources().getIdentifier("boyim", "raw", context.getPackageName());
                InputStream keyStream = context.getResources().openRawResource(identifier);
                try {
                    // The finally block closes the resource stream whether or not the keystore
                    // loads.
                    ts.load(keyStream, "YOUR_KEYSTORE_PASSWORD".toCharArray());
                } finally {
                    keyStream.close();
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init(ts);
                TrustManager[] tm = tmf.getTrustManagers();
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, tm, null);
                SSLSocketFactory socketFactory = sc.getSocketFactory();
                connectOptions.setSocketFactory(socketFactory);
            } catch (FileNotFoundException fe) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured: SSL Key file not found", fe);
            } catch (IOException ioe) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured: IOException", ioe);
            } catch (KeyStoreException kse) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured: KeyStoreException", kse);
            } catch (NoSuchAlgorithmException nsae) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured: NoSuchAlgorithmException", nsae);
            } catch (CertificateException ce) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured: CertificateException", ce);
            } catch (KeyManagementException ke) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured: KeyManagementException", ke);
            }
        }
        Log.d("LanveriaConversation", "--------clientHandle=" + clientHandle);
        if (TextUtils.isEmpty(clientHandle)) {
            String h = buildClientHandle();
            setClientHandle(h);
        }
        Integer qos = config.getQos();
        Boolean retain = config.getRetain();
        BoyimProto.Header header = getHeader();
        if (header == null) {
            header = BoyimProto.Header.newBuilder().setGid(config.getGameId())
                    .setSiteId(config.getSiteId()).setStationId(config.getStationId())
                    .setRole(config.getRole()).build();
            setHeader(header);
        }
        // The will payload is fixed here, so its clock is the time of this connect call, not the
        // time the broker publishes it.
        logoutMessage = BoyimProto.LogoutMessage.newBuilder().setHeader(header).setClock(System.currentTimeMillis()).setEndType(2).build();
        String userName = config.getUserName();
        String userPassword = config.getUserPassword();
        int connectionTimeout = config.getConnectionTimeout();
        int keepAliveInterval = config.getKeepAlive();
        // Stays false if setWill throws; the connection is still registered below, but
        // client.connect is not called.
        boolean canConnect = false;
        // create a new Connection object
        MqttConnection connection = new MqttConnection(clientHandle, url, host, portAsInt, context, client, ssl);
        connection.addListener(propertyChangeListener);
        connection.setStatus(MqttConnection.ConnectionStatus.CONNECTING);
        connectOptions.setCleanSession(cleanSession);
        connectOptions.setConnectionTimeout(connectionTimeout);
        connectOptions.setKeepAliveInterval(keepAliveInterval);
        // A config value equal to Constant.NO_VALUE leaves the user name or password unset on the
        // connection.
        if (!userName.equals(Constant.NO_VALUE)) {
            connectOptions.setUserName(userName);
        }
        if (!userPassword.equals(Constant.NO_VALUE)) {
            connectOptions.setPassword(userPassword.toCharArray());
        }
        try {
            // qos and retain are boxed values from the config and are unboxed here, so a null in
            // either throws inside this try and is reported to the listener with a null token.
            connectOptions.setWill(getLogoutTopic(), logoutMessage.toByteArray(), qos, retain);
            canConnect = true;
        } catch (Exception ex) {
            Log.e("LanveriaConversation", "connectToServer: Exception Occured", ex);
            listener.onFailure(null, ex);
        }
        // Callback and trace callback are attached before connect, so they are already in place
        // once the connection can deliver anything.
        client.setCallback(callback);
        client.setTraceCallback(new LogCallbackImpl());
        connection.setConnectOptions(connectOptions);
        // The connection is registered before connecting, so later lookups by clientHandle in
        // subscribe, publish and sendMessage can find it.
        ConnectionManager.getInstance(context).addConnection(connection);
        if (canConnect) {
            try {
                Log.d("LanveriaConversation", "connectToServer: connect to MQTT server");
                synchronized (publishLock) {
                    // The connect is asynchronous; its outcome reaches the listener's onSuccess or
                    // onFailure.
                    client.connect(connectOptions, null, listener);
                }
            } catch (MqttException e) {
                Log.e("LanveriaConversation", "connectToServer: MqttException Occured", e);
                // A synchronous connect failure is reported through the same listener, with a null
                // token.
                listener.onFailure(null, e);
            }
        }
    }


    /**
     * 该方法用来订阅主题Topic1,以便接受服务端发来的所有与登陆用户相关的信息
     */
    public void subscribe(IMqttActionListener listener) {
        // Subscribes to "prefix/msg/+" at the config qos; the single-level wildcard covers every
        // topic one level below msg for this user. This needs the connection that connect
        // registered under clientHandle.
        try {
            ConnectionManager.getInstance(context).getConnection(clientHandle).getClient().subscribe(
                    getSubscribeTopic(),
                    config.getQos(), null, listener);
        } catch (MqttSecurityException e) {
            Log.e("LanveriaConversation",
                    "subscribeToServer :Failed to subscribe to" + getSubscribeTopic() + " the client with the handle "
                            + clientHandle, e);
            // Every exception is logged and, when a listener is given, passed to it with a null
            // token.
            if (listener != null) {
                listener.onFailure(null, e);
            }
        } catch (Exception e) {
            Log.e("LanveriaConversation",
                    "subscribeToServer :Failed to subscribe to" + getSubscribeTopic() + " the client with the handle "
                            + clientHandle, e);
            if (listener != null) {
                listener.onFailure(null, e);
            }
        }
    }

    /**
     * 该方法用来向主题 Topic1 进行publish发送请求
     */
    public void publish(Context context, String handle, String topic, MqttMessage message, ClientActionListener actionListener) {
        // Uses the caller's handle rather than clientHandle. While the handle is null or the state
        // is DISCONNECTED, nothing is sent and the listener is not called.
        try {
            Log.e("LanveriaConversation", "sendMessage:  handle=" + handle + ";topic=" + topic + ";conversationStatus=" + state);
            if (handle != null && state != ConnectionState.DISCONNECTED) {
                synchronized (publishLock) {
                    if (handle != null)
                        ConnectionManager.getInstance(context).getConnection(handle).getClient()
                                .publish(topic, message, null, actionListener);
                }
            }
        } catch (MqttSecurityException e) {
            // MqttSecurityException is caught before its parent MqttException, so it is only
            // logged and the listener is not told.
            Log.e("LanveriaConversation", "sendMessage: Failed to publish a messged from the client with the handle "
                    + handle, e);
        } catch (MqttException e) {
            Log.e("LanveriaConversation", "sendMessage: Failed to publish a messged from the client with the handle "
                    + handle, e);
            if (actionListener != null) {
                actionListener.onFailure(null, e);
            }
        } catch (Exception e) {
            // Any other exception is logged without its stack trace and is not reported to the
            // listener.
            Log.e("LanveriaConversation", "sendMessage: Failed to publish a messged from the client with the handle "
                    + handle);
        }
    }

    /**
     * 获取sdk的版本号
     *
     * @param context
     * @return
     */
    private String getSdkVersion(Context context) {
        // Falls back to "1.0.0" both when the sdk_version meta-data key is absent and when the
        // package lookup fails.
        String versionName = "1.0.0";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String sdk_version = info.metaData.getString("sdk_version", versionName);
            return sdk_version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 此方法来得到注册设备用户信息
     *
     * @param context
     */
    public String generateClientInfo(String avatarUri, Context context) {
        // Each field prefers the value in the params JSON from LanveriaCustomerServiceManager and
        // otherwise uses a device-derived default. Example: params {"nickname":"a"} gives vipLevel
        // "0", deviceType "Android" and browser "other". avatarUri, sdkVersion, lang and extend
        // always come from this method.
        if (context == null) {
            lastError = "generateClientInfo error,cause Context=null";
            return "";
        }
        JSONObject result = null;
        try {
            // result exists before anything can throw, so after a failure the method still returns
            // the keys put so far, with lastError set.
            result = new JSONObject();
            String infoStr = LanveriaCustomerServiceManager.getInstance().getParams();
            JSONObject info = new JSONObject(infoStr);
            result.put("nickname", info.optString("nickname"));
            result.put("avatarUri", avatarUri);
            result.put("vipLevel", info.optString("vipLevel","0"));
            result.put("gameName", info.optString("gameName", DeviceUtils.getAppName(context)));
            result.put("accountType", info.optString("accountType", context.getResources().getString(R.string.lanveria_kefy_casual_user)));
            result.put("client", info.optString("client", ""));
            // userID falls back to the params' stationId field, not to the config's station id.
            result.put("userID", info.optString("userID", info.optString("stationId")));
            result.put("deviceType", info.optString("deviceType", "Android"));
            result.put("connectivity", info.optString("connectivity", NetworkUtils.getNetworkType(context)));
            result.put("gameVersion", info.optString("gameVersion", DeviceUtils.getVersionName(context)));
            result.put("mac", info.optString("mac", NetworkUtils.getMacAddress(context)));
            result.put("ip", info.optString("ip", NetworkUtils.getIpAddress()));
            result.put("browser", info.optString("browser", "other"));
            result.put("sdkVersion", getSdkVersion(context));
            result.put("appId", info.optString("appId", ""));
            result.put("deviceDetail", info.optString("deviceDetail", DeviceUtils.getBrand() + " " + DeviceUtils.getModel()));
            // context must be an Activity for this cast; otherwise the ClassCastException is
            // caught and recorded in lastError.
            result.put("screen", info.optString("screen", DeviceUtils.getScreenSize((Activity) context)));
            result.put("OSVersion", info.optString("OSVersion", DeviceUtils.getOsVersion()));
            result.put("jailbreak", info.optBoolean("jailbreak", DeviceUtils.isRooted()));
            result.put("operator", info.optString("operator", PhoneInfo.getInstance(context).operatorName + "" ));
            result.put("lang", DeviceUtils.getLanguage());//当前语言
            result.put("extend", extend);//个性化扩展字段
            // Requests READ_PHONE_STATE only after all fields have been gathered, and only outside
            // legacy mode.
            if (!PermissionUtils.isLegacyMode()) {
                PermissionUtils.requestPermission(context, "android.permission.READ_PHONE_STATE", 0, true);
            }
        } catch (Exception e) {
            lastError = "generateClientInfo error,cause: " + e.getMessage();
            e.printStackTrace();
        }
        String userClientInfo = result.toString();
        Log.d("LanveriaConversation", "generateClientInfo userClientInfo=" + userClientInfo);
        return userClientInfo;
    }

    /**
     * disconnect the conversation manager
     */
    public void disconnect() {
        // The state is captured before it changes, so the completion handlers below still see the
        // value from before this disconnect.
        MqttConnection conn = ConnectionManager.getInstance(context).getConnection(clientHandle);
        final ConnectionState currentState = getState();
        Log.d("LanveriaConversation", "disConnectToServer ：go in isConnected=" + conn.isConnected() + ";status=" + currentState);
        // Moving to DISCONNECTED makes publish and sendMessage drop further messages; a FINSHED
        // state is kept as it is.
        if (currentState != ConnectionState.FINSHED) {
            setState(ConnectionState.DISCONNECTED);
        }
        // When the client is already disconnected, the method returns without calling release.
        if (!conn.isConnected()) {
            return;
        }
        ClientActionListener logoutActionListener = new ClientActionListener(
                context,
                ClientActionListener.ActionType.DISCONNECT,
                clientHandle) {
            @Override
            public void onDisconnectSuccess() {
                Log.d("LanveriaConversation", "disConnectToServer ：logout disconnect message status=" + currentState);
                // Release runs after the broker disconnect unless the session had finished and the
                // manager was disabled.
                if (currentState == ConnectionState.FINSHED && !ConversationManager.this.isEnabled()) {
                } else {
                    ConversationManager.this.release();
                }
            }
        };
        try {
            conn.getClient().disconnect(null, logoutActionListener);
            // The status changes to DISCONNECTING only after the asynchronous disconnect has been
            // issued without throwing.
            conn.setStatus(MqttConnection.ConnectionStatus.DISCONNECTING);
        } catch (MqttException e) {
            Log.e(getClass().getCanonicalName(),
                    "Failed to disconnect the client with the handle " + clientHandle, e);
            conn.logMessage("Client failed to disconnect");
            // A failed disconnect follows the same rule as a successful one when deciding whether
            // to release.
            if (currentState == ConnectionState.FINSHED && !isEnabled()) {
            } else {
                release();
            }
        }
    }

    /**
     * Get infomrations of connection from intent to initialize the
     * ConnectionManager
     *
     * @param context
     */
    public void initFromIntent(Context context) {
        // Requires an Activity whose intent carries a bundle under "lanveria_im_infos"; without
        // that bundle the reads below throw NullPointerException.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("context is not Activity instance");
        }
        this.context = context;
        Bundle extras = ((Activity) context).getIntent().getBundleExtra("lanveria_im_infos");
        String host = extras.getString("host");
        String port = extras.getString("port");
        String gameId = extras.getString("gameId");
        String siteId = extras.getString("siteId");
        String stationId = extras.getString("stationId");
        String role = extras.getString("role");
        extend = extras.getString("extend");
        if ("3".equals(role)) {
            isAgent = true;
        }
        // Defaults when extras are absent: qos 1, cleanSession true, keepalive 60, timeout 1000,
        // retain false and ssl false.
        int qos = extras.getInt("qos", 1);
        boolean cleanSession = extras.getBoolean("cleanSession", true);
        int keepAlive = extras.getInt("keepalive", 60);
        int connectionTimeout = extras.getInt("timeout", 1000);
        boolean retain = extras.getBoolean("retain", false);
        boolean ssl = extras.getBoolean("ssl", false);
        String sslKey = extras.getString("sslKey");
        String userName = extras.getString("userName");
        String userPwd = extras.getString("userPwd");
        String nickName = extras.getString("nickName");
        String avatarUri = extras.getString("avatarUri");
        String commentShow = extras.getString("commentShow");
        boolean timeOrder = extras.getBoolean("timeOrder");
        boolean appear = extras.getBoolean("apppear");
        boolean inform = extras.getBoolean("inform");
        boolean comment = extras.getBoolean("comment");
        boolean contactMode = extras.getBoolean("contactMode");
        // The session id starts empty here; PREPARE_CHAT and ACT_SERVER messages send whatever
        // session id the config holds.
        config = new ClientConfig.Builder(host, port)
                .gameId(gameId).siteId(siteId).stationId(stationId).role(role)
                .qos(qos).cleanSession(cleanSession).keepAlive(keepAlive)
                .timeout(connectionTimeout).retain(retain)
                .ssl(ssl).sslKey(sslKey).userName(userName).userPwd(userPwd).nickName(nickName).avatarUri(avatarUri)
                .appear(appear).inform(inform).comment(comment)
                .sessionId("")
                .commentShow(commentShow).timeOrder(timeOrder)
                .contactMode(contactMode).extend(extend).token(extras.getString("token")).build();
        Log.d("LanveriaConversation", "LanveriaConversation userConfig :" + config);
    }

    public boolean isDefaultRole() {
        // The default role means the service-side site id equals "0"; markConnected only records
        // flags in that role.
        return "0".equals(config.getServiceSiteId());
    }

    public boolean isZeroCode(String code) {
        return "0".equals(code);
    }

    /**
     * 默认角色下记录两个就绪标记
     */
    public void markConnected(boolean login) {
        // Outside the default role both calls are ignored, so isConnected stays false. Example: in
        // the default role, markConnected(true) then markConnected(false) makes isConnected true.
        synchronized (stateLock) {
            if (!isDefaultRole()) {
                return;
            }
            if (login) {
                connectedFlags[0] = true;
            } else {
                connectedFlags[1] = true;
            }
        }
    }

    public ClientConfig getConfig() {
        return config;
    }

    public boolean isConnected() {
        synchronized (stateLock) {
            return connectedFlags[0] && connectedFlags[1];
        }
    }

    public ConnectionState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public String getChatTopic() {
        return getDestFid() + "/msg/chat";
    }

    public String getClientHandle() {
        // Built lazily in the same way as in connect, so both paths yield the same handle for the
        // same URI and prefix.
        if (TextUtils.isEmpty(clientHandle)) {
            String handle = buildClientHandle();
            setClientHandle(handle);
        }
        return clientHandle;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getPreferredFid() {
        return preferredFid;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * 由 gid，siteID 和 stationID 组成
     *
     * @return 用户信息的唯一标示key值
     */
    public synchronized String getHandleKey() {
        // The ids are joined without separators; example: "g", "s", "st" gives "gsst".
        StringBuilder builder = new StringBuilder();
        builder.append(config.getGameId()).append(config.getSiteId()).append(config.getStationId());
        return builder.toString();
    }

    public BoyimProto.Header getHeader() {
        if (header == null) {
            BoyimProto.Header h = BoyimProto.Header.newBuilder().setGid(config.getGameId())
                    .setSiteId(config.getSiteId()).setStationId(config.getStationId())
                    .setRole(config.getRole()).build();
            setHeader(h);
        }
        return header;
    }

    public String getLoginTopic() {
        return getTopicPrefix() + "/act/login";
    }

    public String getLogoutTopic() {
        return getTopicPrefix() + "/act/logout";
    }

    public String getAckTopic() {
        return getTopicPrefix() + "/act/chatack";
    }

    public String getShiftDestFid() {
        return shiftDestFid;
    }

    public synchronized String getStoredFid() {
        // Reads the fid that persistFid stored in preferences, so it outlives this manager
        // instance; LOGIN sends it as the preferred service fid.
        return ConfigPrefs.getServiceFidTag(context);
    }

    public String getChatReadyTopic() {
        return getDestFid() + "/msg/chatready";
    }

    /**
     * 由gid，siteID 和 stationID 组成
     *
     * @return 返回topicpre fix
     */
    public synchronized String getTopicPrefix() {
        // Example: gid "10", siteId "2", stationId "3" gives "10/2/3", which is the base of the
        // login, logout, ack and subscribe topics.
        StringBuilder builder = new StringBuilder();
        builder.append(config.getGameId());
        builder.append("/");
        builder.append(config.getSiteId());
        builder.append("/");
        builder.append(config.getStationId());
        return builder.toString();
    }

    /**
     * 请求地址URI
     *
     * @return
     */
    public String getServerUri() {
        if (TextUtils.isEmpty(serverUri)) {
            // Called for its side effect of setting serverUri; the returned value is not needed
            // because the field now holds it.
            buildServerUri(config.getHost(), Integer.parseInt(config.getPort()), config.isSsl());
        }
        return serverUri;
    }

    /**
     * lanveria im sdk version
     *
     * @return
     */
    public String getLanveriaSdkVersion() {
        // Returns "1.0" when the lookup throws, and null when the meta-data lacks the
        // LANVERIA_SDK_VESION key.
        String lanveriaSdkVesionName = "1.0";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            lanveriaSdkVesionName = info.metaData.getString("LANVERIA_SDK_VESION");
        } catch (Exception e) {
            Log.d("LanveriaConversation", "---------getSDKVersion exception:" + e.getMessage());
        }
        return lanveriaSdkVesionName;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 数据主题
     *
     * @return
     */
    public String getSubscribeTopic() {
        StringBuilder builder = new StringBuilder();
        // The "+" wildcard matches any single topic level below msg.
        builder.append(getTopicPrefix()).append("/msg/+");
        return builder.toString();
    }

    public synchronized String getDestFid() {
        // Returns null while no service station id is set; otherwise
        // "serviceGameId/serviceSiteId/serviceStationId", which the chat and chatready topics use
        // as their base.
        if (TextUtils.isEmpty(config.getServiceStationId())) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(config.getServiceGameId());
        builder.append("/");
        builder.append(config.getServiceSiteId());
        builder.append("/");
        builder.append(config.getServiceStationId());
        return builder.toString();
    }

    /**
     * 根据头像地址查找本地保存的头像地址
     */
    public String encodeAvatarUri(String avatarUri) {
        String localUri = "";
        // The stored uri is looked up only when the config has an avatar uri. The preference key
        // is the hash of the argument, not of the config value, and the result is empty when
        // nothing is stored.
        if (!TextUtils.isEmpty(config.getAvatarUri())) {
            String avatarKey = DeviceIds.hash(avatarUri);
            localUri = ConfigPrefs.getConfig(context, avatarKey);
        }
        return localUri;
    }

    /**
     * 保存当前登录fid
     */
    public void persistFid() {
        // Stores the current destination fid, which later LOGIN requests read back through
        // getStoredFid as the preferred fid.
        ConfigPrefs.setServiceFidTag(context, getDestFid());
    }

    public void rememberFid() {
        // Keeps an in-memory copy for SHIFT requests made when no destination fid is available.
        preferredFid = getDestFid();
    }

    /**
     * 封装成一个简单地请求地址URI
     *
     * @param server
     * @param port
     * @param ssl
     * @return
     */
    public String buildServerUri(String server, int port, boolean ssl) {

        StringBuilder serverName = new StringBuilder();

        if (ssl) {
            Log.d("LanveriaConversation", "connectToServer: Doing an SSL Connect");
            serverName.append("ssl://");
        } else {
            serverName.append("tcp://");
        }

        serverName.append(server).append(":").append(port);
        String url = serverName.toString();
        setServerUri(url);
        return url;
    }

    /**
     * 构建连接池中的 clienthandle
     *
     * @return
     */
    public String buildClientHandle() {
        StringBuilder clientHandle = new StringBuilder();
        // Combines the server URI and the topic prefix, so one handle maps to one server and user
        // pair in the connection pool.
        clientHandle.append(getServerUri()).append(getTopicPrefix());
        return clientHandle.toString();
    }

    /**
     * Publish the requested payload of the mqtt message. The request is not sent
     * while the conversation is disconnected.
     *
     * @param callbackPayload
     * @param listener
     */
    public void sendMessage(CallbackPayload callbackPayload, ClientActionListener listener) {
        Log.e("LanveriaConversation", "sendMessage 2:  handle=" + clientHandle + ";conversationStatus=" + state);
        // The message is built even when it will not be sent, so the side effects of buildMessage
        // still happen: SHIFT consumes the shift target, and PREPARE_CHAT can request a
        // permission.
        Pair<String, MqttMessage> pair = buildMessage(callbackPayload);
        String topic = pair.first;
        MqttMessage message = pair.second;
        try {
            // Unlike publish, this catches only MQTT exceptions, so runtime exceptions from the
            // lookup or the client reach the caller.
            if (clientHandle != null && state != ConnectionState.DISCONNECTED) {
                synchronized (publishLock) {
                    if (clientHandle != null)
                        ConnectionManager.getInstance(context).getConnection(getClientHandle()).getClient()
                                .publish(topic, message, null, listener);
                }
            }
        } catch (MqttSecurityException e) {
            Log.e("LanveriaConversation", "sendMessage: Failed to publish a messged from the client with the handle "
                    + clientHandle, e);
        } catch (MqttException e) {
            Log.e("LanveriaConversation", "sendMessage: Failed to publish a messged from the client with the handle "
                    + clientHandle, e);
            if (listener != null) {
                listener.onFailure(null, e);
            }
        }
    }

    /**
     * 设置服务器URL标识
     *
     * @param serverUri 服务器地址URL
     */
    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * set header
     */
    public void setHeader(BoyimProto.Header header) {
        this.header = header;
    }

    /**
     * 设置为申请转接对象对象的fid。
     *
     * @param shiftDestFid 申请转接坐席的fid。
     */
    public void setShiftDestFid(String shiftDestFid) {
        this.shiftDestFid = shiftDestFid;
    }

    /**
     * Set the client handle used.
     *
     * @param clientHandle 句柄
     */
    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    /**
     * 设置对象状态
     *
     * @param state
     */
    public void setState(ConnectionState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }

    public void setPaused(boolean paused) {
        synchronized (stateLock) {
            this.paused = paused;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 释放会话并关闭当前界面
     */
    public void release() {
        // DISCONNECTED is set first, so publishes issued during teardown are dropped. The method
        // then submits statistics, clears the singleton, releases the emotion panel and the
        // callback, and finishes the Activity, which requires context to be a BaseActivity.
        setState(ConnectionState.DISCONNECTED);
        ((BaseActivity) context).getFeedbackApi().submitStatisticsInfo((ConnectionInfo) null, (StringCallback) null);
        clearInstance();
        EmotionPanel.release();
        if (callback != null) {
            callback.release();
        }
        Log.d("LanveriaConversation", "LanveriaConversation release context=" + context + ";basic context=" + BaseActivity.current);
        ((BaseActivity) context).finish();
    }


    /**
     * Construct the topic and message from the payload.
     *
     * @param callbackPayload
     * @return
     */
    private Pair<String, MqttMessage> buildMessage(CallbackPayload callbackPayload) {
        String topic = null;
        MqttMessage message = new MqttMessage();
        // Each source picks a topic and protobuf payload. A source without a case here, such as
        // CHAT, returns a null topic with an empty message.
        switch (callbackPayload.getSource()) {

            case RELOGIN:
                topic = getLoginTopic();
                // A relogin sends only the current destination fid, with no preferred fid.
                String currentDestFid = getDestFid();
                Log.d("LanveriaConversation", "ready to relogin s_fid=" + currentDestFid);
                BoyimProto.LoginRequest.Builder builder = BoyimProto.LoginRequest.newBuilder().setHeader(header);
                if (!TextUtils.isEmpty(currentDestFid))
                    builder.setDestServiceFid(currentDestFid);
                message.setPayload(builder.build().toByteArray());
                break;
            case LOGIN:
                topic = getLoginTopic();
                // A login sends the persisted fid as preferred and the current destination fid as
                // destination, each only when it is non-empty.
                String preferredFid = getStoredFid();
                String destFid = getDestFid();
                Log.d("LanveriaConversation", "ready to login s_fid=" + preferredFid +
                        ";s_dest_fid=" + destFid);
                BoyimProto.LoginRequest.Builder builder2 = BoyimProto.LoginRequest.newBuilder().setHeader(header);
                if (!TextUtils.isEmpty(preferredFid))
                    builder2.setPreferredServiceFid(preferredFid);
                if (!TextUtils.isEmpty(destFid))
                    builder2.setDestServiceFid(destFid);
                message.setPayload(builder2.build().toByteArray());
                break;
            case SHIFT:
                topic = getLoginTopic();
                String s_fid = getDestFid();
                String ss_dest_fid = getShiftDestFid();
                Log.d("LanveriaConversation", "ready to shift login s_fid=" + s_fid +
                        ";ss_dest_fid=" + ss_dest_fid +
                        ";topic=" + topic);
                BoyimProto.LoginRequest.Builder builder3 = BoyimProto.LoginRequest.newBuilder().setHeader(header);
                // Goes through the singleton: with no destination fid, the remembered fid becomes
                // the from fid; otherwise the current fid is remembered for a later shift.
                // Example: destination "g/s/9" is sent as the from fid and also becomes
                // preferredFid.
                if (s_fid == null) {
                    s_fid = ConversationManager.getInstance().getPreferredFid();
                } else {
                    ConversationManager.getInstance().rememberFid();
                }
                builder3.setFromServiceFid(s_fid);
                // The shift target is sent once and then cleared, so a repeated SHIFT without a
                // new target carries no destination.
                if (!TextUtils.isEmpty(ss_dest_fid)) {
                    builder3.setDestServiceFid(ss_dest_fid);
                    setShiftDestFid("");
                }
                message.setPayload(builder3.build().toByteArray());
                break;
            case LOGOUT:
                topic = getLogoutTopic();
                Bundle extras = callbackPayload.getExtras();
                // Bundle.getInt returns 0 when end_type is missing, and that becomes the logout
                // end type.
                int end_type = extras.getInt("end_type");
                BoyimProto.LogoutMessage logout = BoyimProto.LogoutMessage.newBuilder().setHeader(getHeader())
                        .setClock(System.currentTimeMillis()).setEndType(end_type).build();
                message.setPayload(logout.toByteArray());
                break;
            case PREPARE_CHAT:
                topic = getChatReadyTopic();
                // Builds the client info with an empty avatar uri, so this can also set lastError
                // or request a permission.
                BoyimProto.ChatReadyRequest chatReady = BoyimProto.ChatReadyRequest.newBuilder()
                        .setHeader(getHeader())
                        .setClientInfo(generateClientInfo("", context))
                        .setSessionId(config.getSessionId()).build();
                message.setPayload(chatReady.toByteArray());
                break;
            case ACT_SERVER:
                topic = getAckTopic();
                Bundle bundle = callbackPayload.getExtras();
                // seq_id defaults to 0 when it is missing; each ack confirms exactly one sequence
                // id.
                int seq_id = bundle.getInt("seq_id");
                BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(header)
                        .setSessionId(config.getSessionId()).addSeqIds(seq_id).build();
                message.setPayload(ack.toByteArray());
                break;
        }
        return Pair.create(topic, message);
    }

    /**
     * getCode returns 0 to 6 in declaration order, the same values as ordinal().
     */
    public enum ConnectionState {
        /**
         * 已断开
         */
        DISCONNECTED {
            @Override
            public int getCode() {
                return 0;
            }
        },
        /**
         * 正在连接...
         */
        CONNECTING {
            @Override
            public int getCode() {
                return 1;
            }
        },
        /*
        * 已连接
        * */
        CONNECTED {
            @Override
            public int getCode() {
                return 2;
            }
        },
        /**
         * 已登录
         */
        LOGINED {
            @Override
            public int getCode() {
                return 3;
            }
        },
        /**
         * 已转接
         */
        SHIFTED {
            @Override
            public int getCode() {
                return 4;
            }
        },
        /**
         * 会话开始
         */
        SESSION {
            @Override
            public int getCode() {
                return 5;
            }
        },
        /**
         * 会话结束
         */
        FINSHED {
            @Override
            public int getCode() {
                return 6;
            }
        };

        /**
         *
         * @return 会话状态码
         */
        public abstract int getCode();
    }

    /**
     * the message type.
     */
    public enum MessageType {
        /**
         * 调用登陆请求的消息类型
         */
        LOGIN,
        /**
         * 调用转接的消息类型
         */
        SHIFT,
        /**
         * 注销请求的消息类型
         */
        LOGOUT,

        /**
         * 准备开始聊天的消息类型
         */
        PREPARE_CHAT,
        /**
         * 聊天消息确认的消息类型
         */
        ACT_SERVER,
        /**
         * 聊天的消息类型
         */
        CHAT,
        /**
         * buildMessage has a case for each constant except CHAT.
         */
        RELOGIN;
    }

    /**
     * @return 坐席身份标识
     */
    public boolean isAgent() {
        return isAgent;
    }

    public void setCommentEnabled(boolean commentEnabled) {
        this.commentEnabled = commentEnabled;
    }

    public boolean isCommentEnabled() {
        return commentEnabled;
    }

    /**
     *
     * @return 上一次错误信息
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Written under stateLock, the same lock that guards the connection state.
     */
    public void setSequence(int seq) {
        synchronized (stateLock) {
            sequence = seq;
        }
    }

    public void setPreferredFid(String fid) {
        // Overrides the fid that a SHIFT request falls back to when no destination fid is
        // available.
        preferredFid = fid;
    }
}
